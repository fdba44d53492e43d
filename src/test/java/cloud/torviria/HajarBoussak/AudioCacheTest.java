/*
 * Exercises the audio cache under Robolectric: download on Play and delete through the episode
 * screen's menu, saving and reloading the cache file across service instances, a one-time merge of
 * an older cache file, least-recently-used eviction in AudioCacheMap, and the handling of an HTML
 * answer and of a cancelled download. The tests drive the screen by clicking views and menu items,
 * then poll with host.waitFor until the status text, files or cache state change, because that
 * work completes asynchronously. The static cache registry is cleared before each test. open sets
 * the play mode preference and installs a one-episode playlist before it builds the screen.
 */
package cloud.torviria.HajarBoussak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cloud.torviria.HajarBoussak.CacheItem.CacheStatus;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The audio cache: download on Play in the download mode, delete, and the cache's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The name of the cache file that services switch to.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * The older cache file whose entries are merged into CACHE.
     */
    private static final String OLD_CACHE = "Podcast26507_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetCachesOfEarlierTests() {
        // The registry is static and outlives a test, as it outlives a screen in the app.
        AudioCacheService.registerCache(CACHE, null);
        // Both names are cleared, so a cache registered by an earlier test under either name does
        // not carry over.
        AudioCacheService.registerCache(OLD_CACHE, null);
    }

    @Test
    public void playInDownloadModeDownloadsThenPlaysTheFileAndDeleteRemovesIt() throws Exception {
        try (DeviceHost host = new DeviceHost()) {
            // 40,000 zero bytes; the size of the cached file is checked against this length.
            byte[] body = new byte[40_000];
            String url = host.serve("/episode.mp3", "audio/mpeg", body);
            Podcast26507_Episode screen = open(host, url);
            AudioCacheService cache = host.service(AudioCacheService.class);

            screen.findViewById(R.id.play).performClick();
            // Download mode makes the first Play download only; the test waits up to 20 s for the
            // downloaded status text.
            host.waitFor(() -> status(screen).equals(app.getString(R.string.status_downloaded)), 20_000);
            File file = new File(cache.getFilePath(url));
            // The cached file lies directly in the cache directory.
            assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
            assertEquals(body.length, file.length());
            assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(url));

            host.addMedia(file.getPath(), 60_000);
            // The second Play finds the file in the cache, so the audio service must play the
            // cached copy.
            screen.findViewById(R.id.play).performClick();
            AudioService audio = host.service(AudioService.class);
            host.waitFor(audio::isPlaying, 5_000);
            assertTrue(audio.isPlayingCached());
            // Asking again for a file in the cache leaves no download notification behind
            assertTrue(cache.downloadIfNeeded(url, false));
            // Runs the queued main-thread work before the foreground state is checked.
            host.pump();
            assertTrue(shadowOf(cache).isForegroundStopped());

            // Delete from the options menu removes the file first, and only then is the status
            // text checked.
            shadowOf(screen).clickMenuItem(R.id.delete);
            host.waitFor(() -> !file.exists(), 5_000);
            host.waitFor(() -> status(screen).equals(app.getString(R.string.status_deleted)), 5_000);
            assertFalse(cache.hasFile(url));
        }
    }

    @Test
    public void statusesAndPositionsComeBackFromTheSavedFileAfterARestart() {
        try (DeviceHost host = new DeviceHost()) {
            // A first service instance built directly, apart from the host, so that it can be
            // destroyed on its own.
            ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
            first.get().switchToFile(CACHE);
            // Stores position 90,000 together with PAUSED; both are read back from the second
            // instance.
            first.get().setPositionWithStatus("http://x/a.mp3", 90_000, CacheStatus.PAUSED);
            first.get().setStatus("http://x/b.mp3", CacheStatus.DOWNLOADED);
            // Waits for the cache to take the saver's reply, so that it has nothing left to save
            // when destroyed: a later save would write the next instance's map, still empty.
            AtomicBoolean saved = new AtomicBoolean();
            IntentFilter savedFilter = new IntentFilter("cloud.torviria.ReciterApp.AudioCache.broadcast.SAVED");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    saved.set(true);
                }
            }, savedFilter);
            AudioCacheService.requestSave(app, first.get());
            host.waitFor(saved::get, 5_000);
            // Destroyed only after the saved reply; pump then runs any work queued by the destroy.
            first.destroy();
            host.pump();
            // A new process: nothing in memory, only the private file.
            AudioCacheService.registerCache(CACHE, null);

            AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
            // An entry made before any file is chosen is merged into the loaded one
            second.setStatus("http://x/early.mp3", CacheStatus.QUEUED);
            second.switchToFile(CACHE);
            // The load completes asynchronously, so the test waits for a.mp3's saved status before
            // checking the other entries.
            host.waitFor(() -> second.getStatus("http://x/a.mp3") == CacheStatus.PAUSED, 5_000);
            assertEquals(CacheStatus.QUEUED, second.getStatus("http://x/early.mp3"));
            assertEquals(90_000, second.getPosition("http://x/a.mp3"));
            assertEquals(CacheStatus.DOWNLOADED, second.getStatus("http://x/b.mp3"));
            // A URI that was never stored has position -1.
            assertEquals(-1, second.getPosition("http://x/never.mp3"));
        }
    }

    @Test
    public void oldCacheFileIsMergedOnceThenMarkedAndAMissingOneIsMarkedToo() throws Exception {
        try (DeviceHost host = new DeviceHost()) {
            AudioCacheService cache = host.service(AudioCacheService.class);
            // The preferences where a "notfound_" key plus the file name marks a cache file that
            // should not be loaded again.
            SharedPreferences marks = app.getSharedPreferences("AudioCacheService", 0);
            cache.switchToFile(CACHE);
            cache.setPositionWithStatus("http://x/new.mp3", 1_000, CacheStatus.PAUSED);

            // OLD_CACHE does not exist yet, so this load only sets its mark.
            cache.requestLoad(OLD_CACHE);
            host.waitFor(() -> marks.getBoolean("notfound_" + OLD_CACHE, false), 5_000);

            // Capacity 10 and no delete listener, just enough to hold one entry to save.
            AudioCacheMap old = new AudioCacheMap(10, null);
            old.setPositionWithStatus("http://x/old.mp3", 5_000, CacheStatus.STOPPED);
            AudioCacheSaver.save(app, OLD_CACHE, old);
            cache.requestLoad(OLD_CACHE);
            // The file now exists, but the mark still stands, so no load service is started.
            assertNull("a marked file is not loaded again", shadowOf(app).peekNextStartedService());

            // With the marks cleared, the next request loads and merges the file.
            marks.edit().clear().commit();
            cache.requestLoad(OLD_CACHE);
            // The old file is deleted once its entries are merged.
            host.waitFor(() -> !app.getFileStreamPath(OLD_CACHE).exists(), 5_000);
            assertEquals(CacheStatus.STOPPED, cache.getStatus("http://x/old.mp3"));
            assertEquals(5_000, cache.getPosition("http://x/old.mp3"));
            // The entry made before the merge keeps its position next to the merged one.
            assertEquals(1_000, cache.getPosition("http://x/new.mp3"));
            assertEquals(CacheStatus.STOPPED, AudioCacheService.getCache(CACHE).getStatus("http://x/old.mp3"));
            // After the merge only CACHE stays registered, and the old name is marked again.
            assertNull(AudioCacheService.getCache(OLD_CACHE));
            assertTrue(marks.getBoolean("notfound_" + OLD_CACHE, false));
        }
    }

    @Test
    public void goingPastCapacityEvictsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each deleted URI with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File a = downloaded(map, "http://x/a.mp3");
        File b = downloaded(map, "http://x/b.mp3");
        // Reading a's status counts as a use, so b becomes least recently used, and adding c as a
        // third entry evicts b.
        map.getStatus("http://x/a.mp3");
        File c = downloaded(map, "http://x/c.mp3");

        // Only b is evicted, and its file was deleted successfully.
        assertEquals(Collections.singletonList("http://x/b.mp3 true"), deleted);
        assertFalse(b.exists());
        assertFalse(map.contains("http://x/b.mp3"));
        assertTrue(a.exists() && c.exists() && map.isDownloaded("http://x/a.mp3"));
    }

    @Test
    public void htmlAnswerEndsInAnErrorShownAndCancelStopsARunningDownload() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 16,777,216 bytes but writes 1 KiB every 20 ms until done is set, so the
            // download is still running when it is cancelled.
            exchange.sendResponseHeaders(200, 1 << 24);
            try (OutputStream out = exchange.getResponseBody()) {
                while (!done.get()) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        slow.start();
        try (DeviceHost host = new DeviceHost()) {
            AudioCacheService cache = host.service(AudioCacheService.class);
            // A path ending in .mp3 that is still served as text/html, 100 bytes long.
            String html = host.serve("/page.mp3", "text/html; charset=utf-8", new byte[100]);
            Podcast26507_Episode refused = open(host, html);
            refused.findViewById(R.id.play).performClick();
            // The expected text is built from the same resources, with the type shown as text/html
            // without its charset parameter.
            String message = app.getString(R.string.error_message,
                    app.getString(R.string.error_unacceptable_mime_type, "text/html"));
            host.waitFor(() -> status(refused).equals(message), 20_000);
            assertEquals(CacheStatus.ERROR, cache.getStatus(html));
            // A refused answer leaves no file at the final path.
            assertFalse(new File(cache.getFilePath(html)).exists());

            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
            Podcast26507_Episode screen = open(host, url);
            screen.findViewById(R.id.play).performClick();
            // Waits for progress text of the form "Downloading X of Y", which shows that bytes are
            // arriving.
            host.waitFor(() -> status(screen).matches("Downloading .+ of .+"), 20_000);
            ProgressBar bar = screen.findViewById(R.id.download_progress);
            assertEquals(View.VISIBLE, bar.getVisibility());
            // The maximum is the declared length in kilobytes, 16,777,216 / 1024 = 16384, the same
            // unit as TimeFormat.toProgressValue.
            assertEquals((1 << 24) / 1024, bar.getMax());

            shadowOf(screen).clickMenuItem(R.id.cancel_download);
            // Waits up to 10 s for the cancel to reach the cache, then pumps so the screen shows
            // it.
            host.waitFor(() -> cache.getStatus(url) == CacheStatus.CANCELLED, 10_000);
            host.pump();
            assertEquals(app.getString(R.string.status_cancelled), status(screen));
            assertNotEquals(View.VISIBLE, bar.getVisibility());
            // A cancel leaves neither the partial file nor a final file.
            assertFalse(new File(cache.getPartialPath(url)).exists());
            assertFalse(new File(cache.getFilePath(url)).exists());
        } finally {
            // The finally block ends the writer loop and stops the server, with no delay, even
            // when an assertion fails.
            done.set(true);
            slow.stop(0);
        }
    }

    /** The episode screen of a one-track playlist, with Play set to download first. */
    private Podcast26507_Episode open(DeviceHost host, String url) {
        // commit writes synchronously, so the screen reads the DOWNLOAD mode as soon as it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        AudioItem.Builder item = new AudioItem.Builder();
        item.file = url;
        item.title = "Episode";
        Playlist.PlaylistBuilder playlist = new Playlist.PlaylistBuilder(url, "t6");
        playlist.items = Collections.singletonList(item.build());
        // The playlist holds one episode whose file is url, so TRACK_INDEX 0 names it.
        Podcast26507_PlaylistManager.setCurrentPlaylist(playlist.build());
        Intent intent = new Intent(app, Podcast26507_Episode.class).putExtra("TRACK_INDEX", 0);
        // setup takes the activity through its creation and resume; the pump that follows runs the
        // work this queues.
        Podcast26507_Episode screen = Robolectric.buildActivity(Podcast26507_Episode.class, intent).setup().get();
        host.pump();
        return screen;
    }

    private static String status(Podcast26507_Episode screen) {
        return ((TextView) screen.findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * Builds what a finished download leaves behind: an empty file under the map's directory,
     * named by the map, with the entry marked downloaded under that name, so eviction has a real
     * file to delete.
     */
    private static File downloaded(AudioCacheMap map, String uri) throws IOException {
        String name = map.createFileName(uri);
        File file = new File(map.getDirectory(), name);
        file.getParentFile().mkdirs();
        // createNewFile returns false if the name already exists, so a leftover file fails the
        // test here.
        assertTrue(file.createNewFile());
        map.setDownloaded(uri, true);
        map.setFileName(uri, name);
        return file;
    }
}
