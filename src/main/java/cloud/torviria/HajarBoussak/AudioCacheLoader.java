package cloud.torviria.HajarBoussak;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file (FILENAME) from the app's private files into a new AudioCacheMap,
 * registers it with AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    private static final String TAG = "AudioCacheLoader";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map saved in the private file fileName; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            // Capacity is the default cache size. While reading, entries past it are evicted and
            // their downloaded files deleted.
            return AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no load and no broadcast.
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
        String result;
        try {
            // The map is registered only after the whole file was read.
            AudioCacheService.registerCache(fileName, load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            Log.w(TAG, "Unable to read " + fileName, e);
            result = "ERROR";
        }
        Intent broadcast = new Intent("cloud.torviria.ReciterApp.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.ReciterApp.extra.FILENAME", fileName);
        broadcast.putExtra("cloud.torviria.ReciterApp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("cloud.torviria.ReciterApp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
