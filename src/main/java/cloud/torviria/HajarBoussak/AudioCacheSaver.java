package cloud.torviria.HajarBoussak;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String TAG = "AudioCacheSaver";
    // Notification ids of the saver and the updater, apart from R.id.audio_download_notification.
    static final int SAVER_NOTIFICATION_ID = 0x0ac5a001;
    static final int UPDATER_NOTIFICATION_ID = 0x0ac5a002;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * On O and later a service started with startForegroundService must call startForeground
     * after each start: a minimal notification on AudioCacheService's "audio_cache" channel.
     */
    static void showForegroundNotification(Service service, int id) {
        // Before O the service runs with no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build();
            service.startForeground(id, notification);
        }
    }

    /** Writes map to a temporary private file, then renames it to fileName. */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // The temp file is in the same folder as the target, so renameTo stays on one file system.
        // createTempFile needs a prefix of at least 3 characters, and fileName + "_tmp" always has
        // 4.
        File temp = File.createTempFile(fileName + "_tmp", ".tmp", context.getFilesDir());
        try {
            // The stream is closed before the rename, so the whole map is written out first.
            try (OutputStream out = new FileOutputStream(temp)) {
                map.write(out);
            }
            // A failed rename leaves any old file of that name as it was.
            if (!temp.renameTo(context.getFileStreamPath(fileName)))
                throw new IOException("Unable to rename " + temp + " to " + fileName);
        } finally {
            // After a successful rename, temp no longer exists and this does nothing. After a
            // failure, it removes the partial file.
            temp.delete();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every start, before the intent is queued, because each
        // startForegroundService needs its own startForeground.
        showForegroundNotification(this, SAVER_NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The queue is empty (IntentService stops itself then).
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("cloud.torviria.ReciterApp.extra.FILENAME");
        // A name with no registered map broadcasts ERROR and leaves the file untouched.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                Log.w(TAG, "Unable to save " + fileName, e);
            }
        }
        Intent broadcast = new Intent("cloud.torviria.ReciterApp.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("cloud.torviria.ReciterApp.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
