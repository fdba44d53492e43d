// Stand-in for the support library's PreferenceManager: holds only the members this project calls,
// handing the work to the framework android.preference.PreferenceManager.
package android.support.v7.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    // the screen the fragment shows
    public PreferenceScreen mPreferenceScreen;

    private final Activity activity;
    private final android.preference.PreferenceManager manager;

    PreferenceManager(Activity activity) {
        this.activity = activity;
        // 100 is the first request code for preferences that start activities, as PreferenceFragment uses.
        manager = new android.preference.PreferenceManager(activity, 100);
    }

    // Inflates the preferences XML into root (a new screen when root is null). The preferences
    // store their values in the default SharedPreferences; their dialogs need the activity.
    public PreferenceScreen inflateFromResource(int xmlRes, PreferenceScreen root) {
        android.preference.PreferenceScreen screen =
                manager.inflateFromResource(activity, xmlRes, root == null ? null : root.screen);
        return root != null ? root : new PreferenceScreen(screen);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
