/*
 * Robolectric tests for the episode list screen, each started fresh by launch(). launch() makes a
 * DeviceHost and registers every resource track with MediaPlayer. It then opens the screen and
 * waits until all rows are drawn and the screen's cache lookup has been recorded, so no load can
 * change rows mid-test. Tests act through row clicks, long-press context menus, which Robolectric
 * exposes as AlertDialogs, and the toolbar's menu. Between actions they wait on host.waitFor until
 * the services' broadcasts redraw the rows or move the player. Rows are addressed by child index
 * of the list, and row i shows files[i]. close() shuts the host after each test.
 */
package cloud.torviria.HajarBoussak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The episode list screen: its rows, a tap, the rows' context menu and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch() and shared by the test methods and helpers below.
     */
    private DeviceHost host;
    private ActivityController<Podcast26507> controller;
    private Podcast26507 activity;
    private ListView list;
    private AudioService audio;
    /**
     * Track file URIs from the app's resources, in row order.
     */
    private String[] files;

    @Before
    public void launch() {
        // The cache registry is static: start from no loaded cache, as a fresh process does.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast26507_cache.dat", null);
        host = new DeviceHost();
        files = app.getResources().getStringArray(R.array.Podcast26507_track_files);
        for (String file : files) {
            // Ten minutes each, 600,000 ms.
            host.addMedia(file, 600_000);
        }
        controller = Robolectric.buildActivity(Podcast26507.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        // The one running AudioService, created by the host if the screen's binding has not
        // already done so.
        audio = host.service(AudioService.class);
        // Shown, and the screen's own cache file looked for (there is none) so no load is pending.
        SharedPreferences cachePrefs = app.getSharedPreferences("AudioCacheService", 0);
        // Up to 30 s for both: every row drawn and the not-found marker for the screen's cache
        // file written.
        host.waitFor(() -> list.getChildCount() == files.length
                && cachePrefs.contains("notfound_Podcast26507_cache.dat"), 30_000);
    }

    /**
     * Runs even after a failed test, so the host's servers are stopped each time.
     */
    @After
    public void close() {
        host.close();
    }

    @Test
    public void rowsShowEpisodesAndTapMenusAct() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Podcast26507_activity_title), toolbar.getTitle().toString());
        String[] titles = app.getResources().getStringArray(R.array.Podcast26507_track_titles);
        for (int i = 0; i < files.length; i++) {
            assertEquals(titles[i], text(i, R.id.title_text));
            // No row has a status before anything plays or downloads.
            assertEquals("", text(i, R.id.status_text));
        }
        // The cache's STATUS_CHANGE redraws the row
        host.service(AudioCacheService.class).setStatus(files[2], CacheItem.CacheStatus.CANCELLED);
        waitForStatus(2, R.string.status_cancelled);

        // performClick is true only if a listener handled the tap.
        assertTrue(list.getChildAt(1).performClick());
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, Podcast26507_Episode.class), episode.getComponent());
        // The extra carries the row index; the -1 default would show it missing.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        // Same object, not equal: the screen hands its own playlist to the service.
        assertSame(audio.getPlaylist(), Podcast26507_PlaylistManager.getCurrentPlaylist());

        choose(0, R.string.audio_context_menu_stream);
        // Peeked, not taken, so the host's pump still hands the Intent to the service.
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals(new ComponentName(app, AudioService.class), play.getComponent());
        assertEquals(audio.getPlayAction(), play.getAction());
        assertEquals(0, play.getIntExtra("cloud.torviria.HajarBoussak.extra.TRACK_INDEX", -1));
        // The player's STATE_CHANGED redraws the row, and the stream it keeps in the cache is not offered again
        waitForStatus(0, R.string.status_streaming);
        assertFalse(entries(0).contains(activity.getString(R.string.audio_context_menu_stream)));

        // The toolbar's stop item is run directly; true means it was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.stop, 0));
        // Waits for both the player and row 0's label, which clears when the stop is broadcast.
        host.waitFor(() -> audio.isStopped() && text(0, R.id.status_text).isEmpty(), 5_000);
    }

    @Test
    public void optionsMenuActs() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Hidden while nothing plays, yet still runnable: it then shows a toast and opens nothing.
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(menu.performIdentifierAction(R.id.preferences, 0));
        assertEquals(new ComponentName(activity, PodcastPreferences.class),
                shadowOf(activity).getNextStartedActivity().getComponent());

        SharedPreferences prefs = app.getSharedPreferences("cloud.torviria.HajarBoussak.SoundBoardActivity", 0);
        // ids and modes are parallel; each choice is saved under REPEAT_MODE and applied to the
        // service's playlist. The last one, ALL_TRACKS, is checked again after the restart.
        int[] ids = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(menu.performIdentifierAction(ids[i], 0));
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
        }

        // Back on the list while episode 3 plays, Go to current track opens it
        choose(2, R.string.audio_context_menu_stream);
        host.waitFor(audio::isPlaying, 5_000);
        Playlist before = audio.getPlaylist();
        // A full leave-and-return lifecycle, as when the user comes back to the list.
        controller.pause().stop().restart().start().resume();
        // The restart loads the saved playlist again as a new object
        host.waitFor(() -> Podcast26507_PlaylistManager.getCurrentPlaylist() != before, 5_000);
        // Lets the reloaded playlist reach the service before its repeat mode is read.
        host.pump();
        // The reloaded playlist keeps the repeat mode last chosen
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // Fetched again: the item's visibility is read after the return.
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, Podcast26507_Episode.class), episode.getComponent());
        // Row 2 was streamed, so the current track is index 2.
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void contextMenuEntriesFollowTheCache() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Row 1 becomes a finished download, row 2 has a saved position, and row 0 is untouched.
        download(files[1]);
        cache.setPosition(files[2], 5_000);

        assertEquals(menu(R.string.audio_context_menu_stream), entries(0));
        assertEquals(menu(R.string.audio_context_menu_play, R.string.audio_context_menu_delete), entries(1));
        // A saved position of 5,000 ms adds Rewind next to Stream.
        assertEquals(menu(R.string.audio_context_menu_stream, R.string.audio_context_menu_rewind), entries(2));

        choose(2, R.string.audio_context_menu_rewind);
        // Rewind on a row that is not playing resets the cache's stored position.
        assertEquals(0, cache.getPosition(files[2]));
        assertEquals(menu(R.string.audio_context_menu_stream), entries(2));
    }

    @Test
    public void contextMenuOfThePlayingTrack() throws Exception {
        download(files[1]);
        choose(1, R.string.audio_context_menu_play);
        // At least a second in, so the later pause and rewind act on a non-zero position.
        host.waitFor(() -> audio.isPlaying() && audio.getCurrentPosition() >= 1000, 5_000);
        // Playing from the downloaded copy, not the URL.
        assertTrue(audio.isPlayingCached());
        assertEquals(menu(R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete), entries(1));
        // Another row's menu is unchanged by the playing track.
        assertEquals(menu(R.string.audio_context_menu_stream), entries(0));

        choose(1, R.string.audio_context_menu_pause);
        waitForStatus(1, R.string.status_paused);
        assertEquals(menu(R.string.audio_context_menu_play, R.string.audio_context_menu_stop,
                R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete), entries(1));
        // Play goes on from the paused position that the player kept in the cache
        int kept = audio.getCurrentPosition();
        choose(1, R.string.audio_context_menu_play);
        host.waitFor(audio::isPlaying, 5_000);
        assertTrue("resumed at " + audio.getCurrentPosition() + ", kept " + kept, audio.getCurrentPosition() >= kept);
        // Paused again so the rewind below acts on a paused track.
        choose(1, R.string.audio_context_menu_pause);

        choose(1, R.string.audio_context_menu_rewind);
        host.waitFor(() -> audio.getCurrentPosition() == 0, 5_000);

        // Stopped, the row falls back to the downloaded entries.
        choose(1, R.string.audio_context_menu_stop);
        host.waitFor(audio::isStopped, 5_000);
        assertEquals(menu(R.string.audio_context_menu_play, R.string.audio_context_menu_delete), entries(1));
    }

    /** Leaves the episode as a finished download does: its file in the cache folder, marked downloaded. */
    private void download(String uri) throws Exception {
        // The shared cache file, the same one launch() reset.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setFileName(uri, cache.createFileName(uri));
        File file = new File(cache.getFilePath(uri));
        // The cache folder may not exist yet on the mounted storage.
        file.getParentFile().mkdirs();
        // One byte is enough for the file to exist in the cache.
        Files.write(file.toPath(), new byte[] {1});
        cache.setDownloaded(uri, true);
        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        // MediaPlayer also gets the local path, at ten minutes, should a play open the file.
        host.addMedia(file.getPath(), 600_000);
        // Delivers any broadcasts from the cache changes before the test reads the rows.
        host.pump();
    }

    /** Long-presses the row and returns the context menu shown for it. */
    private AlertDialog contextMenu(int row) {
        // True only if the row handled the long press.
        assertTrue(list.getChildAt(row).performLongClick());
        // The row's context menu is shown as a list dialog, the latest one opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Each adapter item of the dialog's list is a MenuItem.
     */
    private static List<String> titles(AlertDialog menu) {
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** The titles of the row's context menu, which is then closed. */
    private List<String> entries(int row) {
        AlertDialog menu = contextMenu(row);
        List<String> titles = titles(menu);
        // Dismissed so menus don't stay open between checks.
        menu.dismiss();
        return titles;
    }

    /**
     * Fails if the row's menu has no entry with that title; otherwise taps it, which also closes
     * the dialog.
     */
    private void choose(int row, int title) {
        AlertDialog menu = contextMenu(row);
        int position = titles(menu).indexOf(activity.getString(title));
        assertTrue(position >= 0);
        shadowOf(menu).clickOnItem(position);
    }

    /**
     * The expected titles, in the order given.
     */
    private List<String> menu(int... titles) {
        return Arrays.stream(titles).mapToObj(activity::getString).collect(Collectors.toList());
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Up to 5 s for the row's status label to read the given string.
     */
    private void waitForStatus(int row, int label) {
        host.waitFor(() -> text(row, R.id.status_text).equals(activity.getString(label)), 5_000);
    }
}
