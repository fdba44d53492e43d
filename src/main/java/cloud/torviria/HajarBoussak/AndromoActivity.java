package cloud.torviria.HajarBoussak;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: each sets its own content view, gets R.id.toolbar as its action bar
 * and an up button that finishes it when its parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before R.id.toolbar is looked up. A layout without it leaves
        // toolbar null, and no support action bar is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The up arrow appears only when isParentReachable is true, and here it is false
                // unless a screen overrides it.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The swatch is reported once the subclass's onCreate has built its views, as those are the
     * views it colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour. A gradient, an image or no
            // background gives -1.
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            // -1 for the tint lets the screen take it from its toolbar theme
            onToolbarSwatchReady(color, -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen rather than starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Ends a screen's onCreateOptionsMenu: show tells whether the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Returns show unchanged. The inflater and menu are not used here.
        return show;
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Called with the toolbar's colour and a text tint, each -1 when unknown. */
    protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf gives "null" when the title is null.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Ads are not served in this build (see ActivityHelper). */
    public void onDelayedAdLoad() {
    }

    /** Tells whether the app's theme is of a kind, by a word in its name. */
    public static class ThemeChecker {

        public boolean isTheme(Context context, String name) {
            // 0 means the manifest sets no application theme.
            int theme = context.getApplicationInfo().theme;
            if (theme == 0) {
                return false;
            }
            try {
                String themeName = context.getResources().getResourceEntryName(theme);
                // This is a case-insensitive substring test, e.g. "light" matches a theme entry
                // named AppTheme.Light.NoActionBar.
                return themeName.toLowerCase().contains(name.toLowerCase());
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }
}
