package cloud.torviria.HajarBoussak;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the ads (and analytics) of the original app come from a service this project does not
 * rebuild. loadAd, refreshAds and onActivityStop do nothing and no ad is shown.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * Runs the launcher's start at once. The activity argument is not read, so any activity may be
     * passed.
     */
    public static void launch(Activity activity, ActivityLauncher launcher) {
        launcher.launch();
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refreshAds() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
