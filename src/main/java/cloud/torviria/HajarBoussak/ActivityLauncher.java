/*
 * Pairs an activity with the intent it will start, so the start can be handed around and run later
 * by calling launch.
 */
package cloud.torviria.HajarBoussak;

import android.app.Activity;
import android.content.Intent;

/** An activity start, handed to ActivityHelper.launch. */
public class ActivityLauncher {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void launch() {
        activity.startActivity(intent);
    }
}
