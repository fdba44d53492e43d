/*
 * Handles SET_DOWNLOADED requests one at a time on the IntentService worker thread: it finds the
 * cache map (the registered one, else the saved file, else a new empty map), records the key's
 * file name and DOWNLOADED status, writes the whole map back through AudioCacheSaver.save and
 * broadcasts the outcome. Each start posts the foreground notification first, and onDestroy
 * removes it once the queue is empty.
 */
package cloud.torviria.HajarBoussak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file itself) and saves that file. Broadcasts SAVED or
 * ERROR carrying every extra it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String TAG = "AudioCacheUpdater";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this, AudioCacheSaver.UPDATER_NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent after a restart, is dropped without a broadcast.
        if (intent == null
                || !"cloud.torviria.ReciterApp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String cacheFileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("cloud.torviria.ReciterApp.extra.KEY");
        String path = intent.getStringExtra("cloud.torviria.ReciterApp.extra.PATH");
        String result = "ERROR";
        try {
            // When the map is registered, this is the same object AudioService and the screens
            // read, so the update is visible to them before the save.
            AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, cacheFileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map with the default capacity; any other read
                    // failure goes to the catch below and yields ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setDownloaded(key, true);
            // Only the bare name is kept; getFilePath later joins it to getDirectory, so the file
            // at PATH must sit in that folder for the cache to find it again.
            map.setFileName(key, new File(path).getName());
            // This notifies the map's statusCallback only if one is set; a map just read from the
            // file has none.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, cacheFileName, map);
            result = "SAVED";
        } catch (IOException e) {
            Log.w(TAG, "Unable to update " + cacheFileName, e);
        }
        Intent broadcast = new Intent("cloud.torviria.ReciterApp.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries the request's own extras, so a receiver can match it to its download
        // by KEY and PATH.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
