/*
 * Checks how Podcast26507_PlaylistManager builds, stores and reloads the list screen's playlist in
 * Podcast26507_playlist.json, and the status it reports for each outcome. setUp opens a DeviceHost
 * and records every manager broadcast of five kinds in seen, in arrival order. saw, last and
 * status look up the newest broadcast of a kind, so a test clears seen before a phase to check
 * only what that phase sends. Tests start the list screen or the manager service, wait for a
 * broadcast, then compare STATUS extras, readStatus, row titles and the saved file. tearDown
 * closes the host after every test.
 */
package cloud.torviria.HajarBoussak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list screen's playlist: expanded and saved on a first start, loaded within a day, refreshed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobTest {

    private static final String FILE = "Podcast26507_playlist.json";
    /**
     * Prefix of the manager's action and broadcast names, completed as "action.X" or
     * "broadcast.X".
     */
    private static final String MGR = "cloud.torviria.HajarBoussak.Podcast26507.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys, such as STATUS, FILENAME and PLAYLIST_ID.
     */
    private static final String EXTRA = "cloud.torviria.HajarBoussak.PlaylistManager.extra.";
    private static final List<String> TITLES =
            Arrays.asList("Episode 1: Welcome", "Episode 2: Stories", "Episode 3: Questions and answers");
    /**
     * One hour in milliseconds: 25 * HOUR marks a file older than a day, and a gap under HOUR
     * marks a freshly saved one.
     */
    private static final long HOUR = 3_600_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp. JUnit uses a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<Intent> seen = new ArrayList<>();
    private DeviceHost host;

    @Before
    public void setUp() {
        host = new DeviceHost();
        IntentFilter filter = new IntentFilter();
        // The five broadcast kinds the helpers look up by short name.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MGR + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void firstStartExpandsAndSavesStartWithinADayLoadsRefreshExpandsWithSpinner() throws Exception {
        // With no saved file, the first start reports NOT_FOUND, expands the playlist from
        // resources, then saves it.
        ActivityController<Podcast26507> first = Robolectric.buildActivity(Podcast26507.class).setup();
        host.waitFor(() -> saw("PLAYLIST_SAVED"), 20_000);
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        assertTrue(saw("PLAYLIST_EXPANDED"));
        assertEquals(TITLES, rows(first.get()));
        // A null action view on the refresh item means no spinner is shown once the work is done.
        assertNull(refreshItem(first.get()).getActionView());
        assertEquals(3, readSaved().size());
        // The screen is destroyed so the next start is a new screen reading the file just saved.
        first.pause().stop().destroy();
        host.pump();

        seen.clear();
        Podcast26507 screen = Robolectric.buildActivity(Podcast26507.class).setup().get();
        host.waitFor(() -> saw("PLAYLIST_LOADED") && rows(screen).size() == 3, 20_000);
        // A file saved within the day is loaded as it is, with no NOT_LOADED or EXPANDED
        // broadcast.
        assertFalse(saw("PLAYLIST_NOT_LOADED") || saw("PLAYLIST_EXPANDED"));
        assertEquals(TITLES, rows(screen));

        seen.clear();
        assertTrue(toolbar(screen).getMenu().performIdentifierAction(R.id.refresh, 0));
        // The refresh item shows a ProgressBar as its action view until the new expand finishes,
        // then returns to null.
        assertTrue(refreshItem(screen).getActionView() instanceof ProgressBar);
        host.waitFor(() -> saw("PLAYLIST_EXPANDED") && refreshItem(screen).getActionView() == null, 20_000);
        assertEquals(TITLES, rows(screen));
    }

    @Test
    public void staleFileIsExpandedAgainAndSavedAfresh() throws Exception {
        Playlist.PlaylistBuilder old = new Playlist.PlaylistBuilder("Podcast26507/podcast_playlist_0", null)
                .addTracks(new String[] {"https://podcast.invalid/old.mp3"}, new String[] {"Old episode"},
                        new String[] {"gone"}, new String[] {"AUDIO"});
        // Backdating the creation time by 25 hours makes the stored file older than a day.
        old.createTime = System.currentTimeMillis() - 25 * HOUR;
        new Playlist.PlaylistFile(old.build()).write(app, FILE);

        Podcast26507 screen = Robolectric.buildActivity(Podcast26507.class).setup().get();
        host.waitFor(() -> saw("PLAYLIST_SAVED"), 20_000);
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        assertFalse(saw("PLAYLIST_LOADED"));
        assertEquals(TITLES, rows(screen));
        Playlist saved = readSaved();
        assertEquals("Episode 1: Welcome", saved.getItem(0).title);
        // The saved file carries a new creation time rather than the backdated one.
        assertTrue(System.currentTimeMillis() - saved.createTime < HOUR);
    }

    @Test
    public void failedWriteEndsInErrorSavingAndTheScreenKeepsItsList() {
        // A directory at the playlist file's path makes the write fail, so the save ends in
        // ERROR_SAVING while the expanded list still shows.
        assertTrue(new File(app.getFilesDir(), FILE).mkdirs());

        Podcast26507 screen = Robolectric.buildActivity(Podcast26507.class).setup().get();
        host.waitFor(() -> saw("ERROR"), 20_000);
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertEquals(FILE, last("ERROR").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Podcast26507_PlaylistManager.readStatus(app));
        assertFalse(saw("PLAYLIST_SAVED"));
        assertEquals(TITLES, rows(screen));
        assertNull(refreshItem(screen).getActionView());
    }

    @Test
    public void unequalArraysExpandToNoItemsAndALoadWithoutFilenameFails() {
        // The current playlist starts empty under id "mismatch"; the expand below reports that id.
        Podcast26507_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("mismatch", "m").build());
        // Titles come from R.array.activity_000_classes instead of the track titles; the test
        // expects no items to be added, yet the expand still ends as EXPANDED.
        Intent expand = new Intent(MGR + "action.EXPAND", null, app, Podcast26507_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast26507_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.activity_000_classes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast26507_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast26507_track_types);
        app.startService(expand);
        host.waitFor(() -> saw("PLAYLIST_EXPANDED"), 20_000);
        assertEquals("mismatch", last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(0, Podcast26507_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.EXPANDED, Podcast26507_PlaylistManager.readStatus(app));

        // A LOAD intent with no FILENAME extra is expected to end in ERROR_LOADING.
        app.startService(new Intent(MGR + "action.LOAD", null, app, Podcast26507_PlaylistManager.class));
        host.waitFor(() -> saw("ERROR"), 20_000);
        assertEquals("ERROR_LOADING", status("ERROR"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast26507_PlaylistManager.readStatus(app));
        assertFalse(saw("PLAYLIST_SAVED"));

        // An EXPAND handled after a CANCEL ends as cancelled, with no further error
        seen.clear();
        // The service is called directly, so CANCEL reaches onStartCommand before the EXPAND is
        // handled, and that expand ends as CANCELLED_EXPANDING.
        Podcast26507_PlaylistManager manager = Robolectric.buildService(Podcast26507_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(MGR + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        host.pump();
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast26507_PlaylistManager.readStatus(app));
    }

    private boolean saw(String broadcast) {
        return last(broadcast) != null;
    }

    private Intent last(String broadcast) {
        // Scans the whole list and keeps the last match, so the newest broadcast of the kind wins;
        // returns null when none was seen.
        Intent found = null;
        for (Intent intent : seen) {
            if ((MGR + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private String status(String broadcast) {
        Intent intent = last(broadcast);
        // Null when no broadcast of that kind has been seen.
        return intent != null ? intent.getStringExtra(EXTRA + "STATUS") : null;
    }

    private Playlist readSaved() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILE);
        // Reads the saved file back and builds a Playlist from it, as a later start would.
        return new Playlist(file, app);
    }

    private static Toolbar toolbar(Podcast26507 screen) {
        return screen.findViewById(R.id.toolbar);
    }

    private static MenuItem refreshItem(Podcast26507 screen) {
        return toolbar(screen).getMenu().findItem(R.id.refresh);
    }

    private static List<String> rows(Podcast26507 screen) {
        ListView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Reads only the row views the ListView has laid out. The waits check row counts before
        // titles are compared.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }
}
