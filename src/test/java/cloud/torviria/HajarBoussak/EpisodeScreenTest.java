/*
 * Robolectric tests that drive the episode screen as a user would and check what it shows and what
 * the services do. Each test opens a DeviceHost, serves local files over HTTP or registers media
 * with MediaPlayer, then builds a playlist or uses the app's resource playlist. It opens the
 * screen with a TRACK_INDEX extra. Views are clicked, seek-bar drags are faked and context menu
 * items are picked, and the host is pumped or waited on after every action. Pumping hands started
 * services their Intents and runs the main looper before the assertions read the views and the two
 * services. The play mode comes from default shared preferences, and the current playlist from
 * Podcast26507_PlaylistManager.
 */
package cloud.torviria.HajarBoussak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.torviria.HajarBoussak.CacheItem.CacheStatus;

/** The episode screen: what it shows for its episode, its controls, status text and context menu. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    /**
     * The Robolectric application: source of resources and preferences, and the shadow that
     * records started services and bound connections.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test; both file names are reset, the shared cache and the list screen's
     * own.
     */
    @Before
    public void forgetCaches() {
        // The cache registry is static and would carry positions and statuses over from other tests
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast26507_cache.dat", null);
    }

    /**
     * Uses the playlist from the app's resources, opened by tapping its second row on the list
     * screen.
     */
    @Test
    public void tappedRowOpensItsEpisodeWhosePlayPauseAndSeekAct() {
        try (DeviceHost host = new DeviceHost()) {
            String[] files = app.getResources().getStringArray(R.array.Podcast26507_track_files);
            for (String file : files) {
                // Every resource track is known to MediaPlayer as 30 minutes, 1,800,000 ms, which
                // the total-time label later shows as 30:00.
                host.addMedia(file, 30 * 60_000);
            }
            Activity list = Robolectric.buildActivity(Podcast26507.class).setup().get();
            ViewGroup rows = list.findViewById(R.id.recycler);
            // Row 1 must exist before it is clicked; the list fills in asynchronously, hence the
            // wait rather than a single pump.
            host.waitFor(() -> rows.getChildCount() > 1, 30_000);
            rows.getChildAt(1).performClick();
            // Robolectric only records startActivity, so the episode screen is built by hand from
            // the recorded Intent and gets exactly the extras the list put in it.
            Intent open = shadowOf(list).getNextStartedActivity();
            assertEquals(Podcast26507_Episode.class.getName(), open.getComponent().getClassName());

            Podcast26507_Episode screen = Robolectric.buildActivity(Podcast26507_Episode.class, open).setup().get();
            // Lets the screen's bindings and any started Intents reach the services before the
            // labels are read.
            host.pump();
            assertEquals(app.getString(R.string.Podcast26507_activity_title),
                    ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            assertEquals("Episode 2: Stories", text(screen, R.id.title_text));
            // Index 1 of three tracks is shown one-based as "2 of 3".
            assertEquals("2 of 3", text(screen, R.id.track_text));
            assertEquals(View.GONE, screen.findViewById(R.id.date_text).getVisibility());
            assertEquals("The second episode: stories from listeners.", text(screen, R.id.description_text));
            assertEquals(app.getString(R.string.status_none), text(screen, R.id.status_text));

            // Play streams (the default mode) episode 2 from the service
            AudioService audio = host.service(AudioService.class);
            screen.findViewById(R.id.play).performClick();
            host.waitFor(audio::isPlaying, 10_000);
            // The tapped row was index 1, so the service plays that track.
            assertEquals(1, audio.currentTrackIndex);
            assertTrue(audio.isStreaming());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            assertEquals("30:00", text(screen, R.id.time_total));

            // A drag seeks the player and keeps the position in the cache
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            // Called with fromUser true, as a finger drag would; 90,000 ms is 1:30 on the
            // current-time label.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90_000, true);
            host.pump();
            // At least, not equal: playback may have moved on past the seek target by the time it
            // is read.
            assertTrue(audio.getCurrentPosition() >= 90_000);
            // The position is stored under files[1], the file of the episode on screen.
            assertEquals(90_000, host.service(AudioCacheService.class).getPosition(files[1]));
            assertEquals("1:30", text(screen, R.id.time_current));

            screen.findViewById(R.id.pause).performClick();
            host.pump();
            assertTrue(audio.isPaused());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(app.getString(R.string.status_paused), text(screen, R.id.status_text));

            // The toolbar's home button finishes the screen instead of opening another.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void downloadModeDownloadsAndStatusTextFollowsTheCache() throws Exception {
        try (DeviceHost host = new DeviceHost()) {
            // Two local URLs with bodies of 2048 and 4096 bytes; neither is given to addMedia,
            // since this test only downloads.
            String first = host.serve("/one.mp3", "audio/mpeg", new byte[2048]);
            String second = host.serve("/two.mp3", "audio/mpeg", new byte[4096]);
            openPlaylist("download", new String[]{first, second}, new String[]{"One", "Two"}, new String[]{"About one", null});
            // Set before the screen opens, so its Play button downloads instead of streaming.
            android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
            Podcast26507_Episode screen = open(host, 0);

            // A new intent shows the other episode; a missing description shows the no-description text
            screen.onNewIntent(new Intent(app, Podcast26507_Episode.class).putExtra("TRACK_INDEX", 1));
            assertEquals("Two", text(screen, R.id.title_text));
            // Index 1 of a two-track playlist reads "2 of 2".
            assertEquals("2 of 2", text(screen, R.id.track_text));
            assertEquals(app.getString(R.string.no_description), text(screen, R.id.description_text));

            AudioCacheService cache = host.service(AudioCacheService.class);
            screen.findViewById(R.id.play).performClick();
            // The download ends when the cache holds the second file; the extra pump then delivers
            // its status to the screen.
            host.waitFor(() -> cache.hasFile(second), 10_000);
            host.pump();
            // In download mode Play fetches the file and leaves the player idle.
            assertFalse(host.service(AudioService.class).isPlaying());
            assertEquals(app.getString(R.string.status_downloaded), text(screen, R.id.status_text));

            // STOPPED and READY clear the text, other statuses show their label, other files' leave it
            setStatus(host, cache, second, CacheStatus.STOPPED);
            assertEquals("", text(screen, R.id.status_text));
            setStatus(host, cache, second, CacheStatus.ERROR);
            assertEquals(app.getString(R.string.status_error), text(screen, R.id.status_text));
            // The first file is not the one on screen, so its QUEUED status leaves the error text
            // in place.
            setStatus(host, cache, first, CacheStatus.QUEUED);
            assertEquals(app.getString(R.string.status_error), text(screen, R.id.status_text));
            setStatus(host, cache, second, CacheStatus.READY);
            assertEquals("", text(screen, R.id.status_text));

            // A downloaded file offers Play and Delete, not Stream
            ContextMenuBuilder menu = contextMenu(screen);
            assertEquals(List.of("Play", "Delete download"), titles(menu));
            // Delete runs in the background; the wait below covers it until the deleted label
            // appears.
            screen.onContextItemSelected(item(menu, R.string.audio_context_menu_delete));
            host.waitFor(() -> app.getString(R.string.status_deleted).equals(text(screen, R.id.status_text)), 10_000);
            assertFalse(cache.hasFile(second));
            // Advancing the main looper's clock by 4.5 s runs the delayed work that empties the
            // deleted label.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
            assertEquals("", text(screen, R.id.status_text));
        }
    }

    /**
     * Episode one is streamed and paused at a minute; episode two is then downloaded to check the
     * player's position is not written to it.
     */
    @Test
    public void episodeDownloadedWhileThePlayerIsOnAnotherKeepsItsOwnPosition() throws Exception {
        try (DeviceHost host = new DeviceHost()) {
            String first = host.serve("/one.mp3", "audio/mpeg", new byte[2048]);
            String second = host.serve("/two.mp3", "audio/mpeg", new byte[4096]);
            // Only the first file is playable; the second is only ever downloaded.
            host.addMedia(first, 10 * 60_000);
            openPlaylist("other", new String[]{first, second}, new String[]{"One", "Two"}, new String[]{null, null});
            Podcast26507_Episode one = open(host, 0);
            AudioService audio = host.service(AudioService.class);
            one.onContextItemSelected(item(contextMenu(one), R.string.audio_context_menu_stream));
            host.waitFor(audio::isPlaying, 10_000);
            // Seeks on the service itself, so the position comes from the player and not from the
            // screen's seek bar.
            audio.seekTo(60_000);
            one.findViewById(R.id.pause).performClick();
            host.pump();

            // Switched after episode one plays, so only the second screen's Play downloads.
            android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
            Podcast26507_Episode two = open(host, 1);
            AudioCacheService cache = host.service(AudioCacheService.class);
            two.findViewById(R.id.play).performClick();
            host.waitFor(() -> cache.hasFile(second), 10_000);
            host.pump();
            // The paused player still holds episode one at 60 s or later after the other download.
            assertTrue(audio.isPaused() && audio.getCurrentPosition() >= 60_000);
            // Zero: the player's minute belongs to episode one and is not stored for the
            // downloaded file.
            assertEquals(0, cache.getPosition(second));
        }
    }

    @Test
    public void screenLeftBeforeItsServicesAnswerReleasesThemAndBindsAgainOnReturn() {
        try (DeviceHost host = new DeviceHost()) {
            // The .invalid domain never resolves, so no service reply depends on the network.
            openPlaylist("left", new String[]{"https://podcast.invalid/left.mp3"}, new String[]{"Left"}, new String[]{null});
            Intent intent = new Intent(app, Podcast26507_Episode.class).putExtra("TRACK_INDEX", 0);
            // The screen is stopped before any pump, so its bindings have had no answer when it
            // leaves.
            ActivityController<Podcast26507_Episode> screen =
                    Robolectric.buildActivity(Podcast26507_Episode.class, intent).create().start().stop();
            host.pump();
            // Stopping released every connection the screen had made.
            assertEquals(List.of(), shadowOf(app).getBoundServiceConnections());

            screen.restart();
            host.pump();
            // One connection for each service the screen binds, AudioService and
            // AudioCacheService.
            assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        }
    }

    @Test
    public void contextMenuOffersWhatTheStreamedTrackAllows() throws Exception {
        try (DeviceHost host = new DeviceHost()) {
            String file = host.serve("/three.mp3", "audio/mpeg", new byte[1024]);
            // Ten minutes, 600,000 ms, so a 120,000 ms seek lies inside the track.
            host.addMedia(file, 10 * 60_000);
            openPlaylist("menu", new String[]{file}, new String[]{"Three"}, new String[]{"About three"});
            Podcast26507_Episode screen = open(host, 0);

            // A remote file not in the cache is streamed: no Play entry
            ContextMenuBuilder menu = contextMenu(screen);
            // A remote file with no cached copy only offers Stream.
            assertEquals(List.of("Stream"), titles(menu));
            AudioService audio = host.service(AudioService.class);
            screen.onContextItemSelected(item(menu, R.string.audio_context_menu_stream));
            host.waitFor(audio::isPlaying, 10_000);
            // containsAll, not equals: the full list while playing is not what this test checks.
            assertTrue(titles(contextMenu(screen)).containsAll(List.of("Pause", "Stop")));

            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 120_000, true);
            host.pump();
            menu = contextMenu(screen);
            // Rewind appears once the track's position is past zero.
            assertTrue(titles(menu).contains("Rewind"));
            screen.onContextItemSelected(item(menu, R.string.audio_context_menu_rewind));
            host.pump();
            // Below a second rather than zero, since playback may advance after the rewind.
            assertTrue(audio.getCurrentPosition() < 1000);
            assertEquals(0, seekBar.getProgress());
            // The rewind also resets the cache's stored position for the file.
            assertEquals(0, host.service(AudioCacheService.class).getPosition(file));

            screen.onContextItemSelected(item(contextMenu(screen), R.string.audio_context_menu_stop));
            host.pump();
            assertTrue(audio.isStopped());
            assertFalse(titles(contextMenu(screen)).contains("Stop"));

            // A download in progress can be cancelled
            host.service(AudioCacheService.class).setStatus(file, CacheStatus.QUEUED);
            // The list order matters: Cancel download comes first, before Stream.
            assertEquals(List.of("Cancel download", "Stream"), titles(contextMenu(screen)));
        }
    }

    /**
     * Makes a playlist of audio tracks the current one; titles and descriptions match files entry
     * for entry, and a null description means none.
     */
    private static void openPlaylist(String id, String[] files, String[] titles, String[] descriptions) {
        String[] types = new String[files.length];
        Arrays.fill(types, "AUDIO");
        // The id is prefixed with the test class name; the second argument is the bare id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("EpisodeScreenTest." + id, id);
        builder.itemClass = Podcast26507_Episode.class.getName();
        Podcast26507_PlaylistManager.setCurrentPlaylist(builder.addTracks(files, titles, descriptions, types).build());
    }

    /**
     * Opens the episode at index and pumps so its services have answered before the caller looks.
     */
    private Podcast26507_Episode open(DeviceHost host, int index) {
        Intent intent = new Intent(app, Podcast26507_Episode.class).putExtra("TRACK_INDEX", index);
        Podcast26507_Episode screen = Robolectric.buildActivity(Podcast26507_Episode.class, intent).setup().get();
        host.pump();
        return screen;
    }

    /**
     * The pump delivers the status change to the screen before the caller reads its text.
     */
    private static void setStatus(DeviceHost host, AudioCacheService cache, String file, CacheStatus status) {
        cache.setStatus(file, status);
        host.pump();
    }

    /** The context menu of a long press on the play button (its container adds to the same menu). */
    private static ContextMenuBuilder contextMenu(Podcast26507_Episode screen) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(R.id.play).createContextMenu(menu);
        return menu;
    }

    /**
     * Titles in menu order, as the assertions compare whole lists.
     */
    private static List<String> titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Matches by the resource's text, since the menu items are compared by title; fails listing
     * the titles present when none match.
     */
    private MenuItem item(ContextMenuBuilder menu, int titleRes) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleRes))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + app.getString(titleRes) + " in " + titles(menu));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
