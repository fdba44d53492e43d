/*
 * Drives AudioService through the episode screen and the list screen under Robolectric, with
 * ShadowMediaPlayer media info registered per file so the simulated player knows each track's
 * length or when it fails. Each test opens a DeviceHost in try-with-resources and registers media
 * before any screen starts playback. It then acts through clicks, menu items or context items, and
 * either waits on service state with waitFor or runs queued work with pump. openEpisode hands a
 * one-track playlist to Podcast26507_PlaylistManager before the episode screen starts. The error
 * test reads what it sees from a LocalBroadcastManager receiver.
 */
package cloud.torviria.HajarBoussak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playing episodes through AudioService, as the episode and list screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * playFromList tags its menu item with this group id and uses the row index as the item id;
     * the list screen's onContextItemSelected then plays that row.
     */
    private static final int MENU_GROUP_PLAY = 15;

    /**
     * Robolectric's application, used for strings, resource arrays and the local broadcast
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Play, Pause, Play again and Stop on the episode screen, followed by its buttons and seek bar. */
    @Test
    public void episodeScreenPlaysPausesResumesAndStops() {
        try (DeviceHost host = new DeviceHost()) {
            String file = "http://127.0.0.1:9/t5/resume.mp3";
            // A 60,000 ms track leaves room for a second of play, three seconds of pause and the
            // resume check before the track could end.
            host.addMedia(file, 60_000);
            Activity screen = openEpisode(host, file);
            AudioService service = host.service(AudioService.class);
            View play = screen.findViewById(R.id.play);
            View pause = screen.findViewById(R.id.pause);
            SeekBar seekBar = screen.findViewById(R.id.seekbar);

            play.performClick();
            // Waiting until the seek bar reaches 1000 ensures the player has really advanced, so
            // the pause below has a non-zero position to keep.
            host.waitFor(() -> service.isPlaying() && seekBar.getProgress() >= 1000, 10_000);
            assertEquals(View.VISIBLE, pause.getVisibility());
            assertEquals(View.GONE, play.getVisibility());

            pause.performClick();
            host.pump();
            assertTrue(service.isPaused());
            int kept = service.getCurrentPosition();
            assertTrue("kept " + kept, kept >= 1000);
            // Three seconds of virtual time pass on the main looper while paused; the position
            // must not move over them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(kept, service.getCurrentPosition());
            assertEquals(View.VISIBLE, play.getVisibility());

            play.performClick();
            host.pump();
            assertTrue(service.isPlaying());
            int resumed = service.getCurrentPosition();
            // Resume must continue from the kept position rather than restart at 0; the upper
            // bound allows less than one second of further play before this read.
            assertTrue("resumed at " + resumed + ", kept " + kept, resumed >= kept && resumed < kept + 1000);
            // The player keeps the track's cache status, which the status line shows
            assertEquals(app.getString(R.string.status_streaming),
                    ((TextView) screen.findViewById(R.id.status_text)).getText().toString());

            // Stop is an options menu item of the screen rather than a view, so it is reached
            // through clickMenuItem.
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.pump();
            assertTrue(service.isStopped());
            assertEquals(View.VISIBLE, play.getVisibility());
            // Stopping resets the seek bar to 0 as well as showing Play.
            assertEquals(0, seekBar.getProgress());
            // A long press on Play offers the stream again
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            play.createContextMenu(menu);
            assertEquals(app.getString(R.string.audio_context_menu_stream), menu.getItem(0).getTitle().toString());
        }
    }

    /** The end of a track under each repeat mode that the list screen's menu sets. */
    @Test
    public void trackEndFollowsRepeatMode() {
        try (DeviceHost host = new DeviceHost()) {
            // Every track gets 1000 ms of media, so each track end comes within a second of
            // virtual time.
            for (String file : app.getResources().getStringArray(R.array.Podcast26507_track_files)) {
                host.addMedia(file, 1000);
            }
            Podcast26507 list = Robolectric.buildActivity(Podcast26507.class).setup().get();
            AudioService service = host.service(AudioService.class);
            ListView rows = list.findViewById(R.id.recycler);
            // The list fills in the background, so the menu is only used once three rows exist and
            // the service has a playlist.
            host.waitFor(() -> rows.getChildCount() == 3 && service.getPlaylist() != null, 30_000);

            // OFF: the last track ends and nothing follows
            shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
            // Playing index 2, the last of the three rows, puts the end of the playlist under
            // test.
            playFromList(list, 2);
            host.waitFor(service::isPlaying, 5_000);
            host.waitFor(service::isStopped, 10_000);
            // Under OFF the service stops without moving on, so the index stays on the last track.
            assertEquals(2, service.currentTrackIndex);

            // ALL_TRACKS: the last track is followed by the first
            shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
            playFromList(list, 2);
            host.waitFor(() -> service.isPlaying() && service.currentTrackIndex == 2, 5_000);
            // The index going from 2 to 0 while still playing shows the wrap to the first track.
            host.waitFor(() -> service.isPlaying() && service.currentTrackIndex == 0, 10_000);
            // The track that was left can be streamed again
            String[] files = app.getResources().getStringArray(R.array.Podcast26507_track_files);
            // The cache entry of the track left behind reads STOPPED in audio_cache.dat.
            assertEquals(CacheItem.CacheStatus.STOPPED, AudioCacheService.getCache("audio_cache.dat").getStatus(files[2]));

            // ONE_TRACK: the first track, now playing, starts again from its beginning
            shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
            // 500 ms is half of the 1000 ms track. The first wait sees the track pass that mark.
            // The second sees the position fall back below it while playing, which only a restart
            // gives. Index 0 shows the same track restarted.
            host.waitFor(() -> service.getCurrentPosition() >= 500, 10_000);
            host.waitFor(() -> service.isPlaying() && service.getCurrentPosition() < 500, 10_000);
            assertEquals(0, service.currentTrackIndex);
        }
    }

    /** A source that fails, at once or while playing, stops the player with the ERROR text. */
    @Test
    public void failingSourceBroadcastsErrorAndScreenShowsIt() {
        try (DeviceHost host = new DeviceHost()) {
            List<String> errors = new ArrayList<>();
            // Collects every ERROR_MESSAGE extra in arrival order; assertErrorShown reads the
            // newest one.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    errors.add(intent.getStringExtra("cloud.torviria.HajarBoussak.extra.ERROR_MESSAGE"));
                }
            }, filter("cloud.torviria.HajarBoussak.broadcast.ERROR"));
            AudioService service = host.service(AudioService.class);

            // No media info: the player refuses the source
            Activity screen = openEpisode(host, "http://127.0.0.1:9/t5/unknown.mp3");
            screen.findViewById(R.id.play).performClick();
            host.pump();
            assertErrorShown(service, screen, errors);

            // A stream that fails after it has started playing
            String failing = "http://127.0.0.1:9/t5/breaks.mp3";
            // A 60,000 ms track whose error at offset 500 fires half a second into play, after the
            // service has reached the playing state.
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60_000, 0);
            media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(failing), media);
            screen = openEpisode(host, failing);
            screen.findViewById(R.id.play).performClick();
            host.waitFor(service::isPlaying, 5_000);
            // The count reaches two only when this source's error follows the one from the unknown
            // file.
            host.waitFor(() -> errors.size() == 2, 10_000);
            assertErrorShown(service, screen, errors);
        }
    }

    /**
     * Expects the newest error text to be error_playing_audio filled with the track title that
     * openEpisode set, "Title of " plus the file. It also checks that the service stopped, the
     * status line shows status_error and Play is visible again.
     */
    private void assertErrorShown(AudioService service, Activity screen, List<String> errors) {
        assertEquals(app.getString(R.string.error_playing_audio, "Title of " + service.getCurrentItem().file),
                errors.get(errors.size() - 1));
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.status_error),
                ((TextView) screen.findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Opens the episode screen on a one-track playlist of the file, as the list screen hands it over. */
    private Activity openEpisode(DeviceHost host, String file) {
        // The playlist id is derived from the file. The title is "Title of " plus the file, the
        // description is empty and the type is AUDIO.
        Playlist playlist = new Playlist.PlaylistBuilder("t5/" + file, "t5")
                .addTracks(new String[] {file}, new String[] {"Title of " + file}, new String[] {""},
                        new String[] {"AUDIO"})
                .build();
        // Must be set before the screen is built, since the intent carries only TRACK_INDEX 0 into
        // this current playlist.
        Podcast26507_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(app, Podcast26507_Episode.class).putExtra("TRACK_INDEX", 0);
        Activity screen = Robolectric.buildActivity(Podcast26507_Episode.class, intent).setup().get();
        host.pump();
        return screen;
    }

    private static void playFromList(Podcast26507 list, int index) {
        // The item id is the row index the list screen is asked to play.
        RoboMenuItem play = new RoboMenuItem(index);
        play.setGroupId(MENU_GROUP_PLAY);
        list.onContextItemSelected(play);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // IntentFilter rejects an intent whose categories are not all in the filter, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
