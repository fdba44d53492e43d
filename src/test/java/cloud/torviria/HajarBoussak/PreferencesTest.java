/*
 * Exercises PodcastPreferences as reached from the list screen's toolbar menu. The test captures
 * the started intent, builds the settings screen from it, opens the first preference's choice
 * dialog and picks its second entry. It then checks the summary, the stored PlayMode, a fresh
 * screen built from the same intent, and the up button. Summaries, the dialog and its result
 * appear only after the main looper runs, so each read goes through idle. A second test checks
 * that STREAM is the default when nothing is stored.
 */
package cloud.torviria.HajarBoussak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen: opened from the list screen's menu, it stores the default play mode. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void settingsStoreTheChosenPlayMode() {
        try (DeviceHost host = new DeviceHost()) {
            Activity list = Robolectric.buildActivity(Podcast26507.class).setup().get();
            host.pump();
            Toolbar listBar = list.findViewById(R.id.toolbar);
            assertTrue(listBar.getMenu().performIdentifierAction(R.id.preferences, 0));
            // Robolectric records the started activity instead of launching it, so the intent is
            // taken from the list screen and built by hand.
            Intent settings = shadowOf(list).getNextStartedActivity();
            assertEquals(PodcastPreferences.class.getName(), settings.getComponent().getClassName());

            Activity prefs = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
            host.pump();
            Toolbar bar = prefs.findViewById(R.id.toolbar);
            assertEquals(prefs.getString(R.string.options_menu_preferences), bar.getTitle().toString());
            // Before any choice the play mode summary shows Stream.
            assertEquals("Stream", summary(prefs));

            ListView rows = prefs.findViewById(android.R.id.list);
            // Row 0 is the play mode preference; clicking it opens its choice dialog.
            rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView entries = dialog.getListView();
            // Entry 1 of the dialog is Download; picking it closes the dialog and stores the
            // choice.
            View download = entries.getChildAt(1);
            assertEquals("Download", ((TextView) download.findViewById(android.R.id.text1)).getText().toString());
            entries.performItemClick(download, 1, entries.getItemIdAtPosition(1));
            idle();
            assertFalse(dialog.isShowing());
            assertEquals("Download", summary(prefs));
            assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(prefs));

            // on return to a new screen the stored choice is the summary again
            prefs.finish();
            // A new screen from the same intent must read the stored choice back into its summary.
            Activity again = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
            host.pump();
            assertEquals("Download", summary(again));

            // the up button closes the screen
            upButton(again.findViewById(R.id.toolbar)).performClick();
            assertTrue(again.isFinishing());
        }
    }

    @Test
    public void playModeIsStreamWhenNothingIsStored() {
        // Nothing has been stored in this test's application, so the default applies.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
    }

    private static String summary(Activity prefs) {
        idle();
        ListView rows = prefs.findViewById(android.R.id.list);
        // Reads the summary of row 0, the play mode preference, after idling the looper.
        return ((TextView) rows.getChildAt(0).findViewById(android.R.id.summary)).getText().toString();
    }

    private static View upButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The up button is taken to be the first ImageButton child of the toolbar.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no up button");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
