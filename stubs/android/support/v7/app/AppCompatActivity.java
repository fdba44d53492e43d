// Stand-in for the support library's AppCompatActivity: holds only the members this project calls,
// handing them to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    // The app theme has no framework action bar, so the toolbar can take its place.
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    // null when the activity has no action bar
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public FragmentManager getSupportFragmentManager() {
        // Returns the framework FragmentManager, whereas the support library returns its own
        // FragmentManager class.
        return getFragmentManager();
    }

    // Called when the activity is recreated for a configuration change, as the support library does.
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
