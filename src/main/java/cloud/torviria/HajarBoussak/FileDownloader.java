package cloud.torviria.HajarBoussak;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, through a TO_PATH + ".part" file.
 * Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; 0 when unknown), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE); every broadcast carries the extras of the download intent.
 * The CANCEL action (FROM_URI, TIMESTAMP) is caught in onStartCommand so that it stops the running
 * download; it also cancels queued downloads of that URI sent no later than it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "cloud.torviria.ReciterApp.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "cloud.torviria.ReciterApp.FileDownloader.broadcast.";
    /**
     * Every extra key is this prefix plus the name, e.g. EXTRA + "FROM_URI". Senders must use the
     * same prefix.
     */
    private static final String EXTRA = "cloud.torviria.ReciterApp.extra.";
    /**
     * At most four progress broadcasts per second, plus one final broadcast after the loop.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** URI -> TIMESTAMP of its latest CANCEL; read by the worker for every buffer. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread.
        // The ConcurrentHashMap carries the cancel time across.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Without TIMESTAMP the cancel uses "now". A later CANCEL for the same URI replaces
            // the earlier time.
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // CANCEL is queued as well and does nothing there, so the service still stops itself.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Equal times count as cancelled, and a request sent after the cancel still runs. Entries are
     * never removed, so a cancel keeps applying to older requests for that URI.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(String name, Bundle extras) {
        Intent intent = new Intent(BROADCAST + name);
        // Receivers' filters must also list CATEGORY_DEFAULT: a filter matches only when it holds
        // every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(Bundle extras, long progressBytes, long totalBytes) {
        // A copy, so the progress keys do not end up in the request's own extras.
        Bundle progress = new Bundle(extras);
        progress.putLong(EXTRA + "PROGRESS_BYTES", progressBytes);
        progress.putLong(EXTRA + "TOTAL_BYTES", totalBytes);
        broadcast("PROGRESS", progress);
    }

    private void broadcastError(Bundle extras, String message) {
        Bundle error = new Bundle(extras);
        error.putString(EXTRA + "ERROR_MESSAGE", message);
        broadcast("ERROR", error);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The queued copy of a CANCEL ends here, because onStartCommand has already recorded it.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        Bundle extras = intent.getExtras();
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing TIMESTAMP is 0, so any cancel recorded for the URI applies.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        // Checked before connecting, so a cancelled queued request opens no connection.
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", extras);
            return;
        }
        File target = new File(toPath);
        // Only a finished download is renamed to TO_PATH, so an existing file is complete.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", extras);
            return;
        }
        // Data goes to .part and is renamed only at the end, so TO_PATH never holds a partial
        // file.
        File part = new File(toPath + ".part");
        broadcast("DOWNLOADING", extras);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // 30 s for connecting and for each read. A stalled read throws SocketTimeoutException,
            // an IOException, and ends as ERROR.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // A non-2xx code ends as ERROR with no file written.
            if (code < 200 || code >= 300) {
                broadcastError(extras, getString(R.string.error_download_failed, "HTTP " + code));
                return;
            }
            // The body is not read when its type is refused.
            String type = connection.getContentType();
            if (type != null) {
                // For example, "text/html; charset=UTF-8" becomes "text/html".
                type = type.split(";")[0].trim();
                List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null) {
                    for (String r : refused) {
                        if (r.equalsIgnoreCase(type)) {
                            broadcastError(extras, getString(R.string.error_unacceptable_mime_type, type));
                            return;
                        }
                    }
                }
            }
            // getContentLength is -1 when the length is unknown or exceeds an int. It is clamped
            // so TOTAL_BYTES is 0 then.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Set one interval back so the first buffer already triggers a progress broadcast.
            long lastProgress = System.nanoTime() / 1000000 - PROGRESS_INTERVAL_MILLIS;
            boolean cancelled = false;
            // If mkdirs fails, FileOutputStream below throws FileNotFoundException, which is
            // handled as an IOException.
            File dir = part.getParentFile();
            if (dir != null)
                dir.mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each read. cancelled ends true only when the loop
                // stopped because of it, not at end of stream.
                while (!(cancelled = isCancelled(fromUri, timestamp)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // System.nanoTime: real time, also where the Android clock is a test's fake
                    long now = System.nanoTime() / 1000000;
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        broadcastProgress(extras, done, total);
                        lastProgress = now;
                    }
                }
            }
            // The streams are closed by now, so the part file can be deleted.
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", extras);
                return;
            }
            // A final progress broadcast with the full count, whatever the interval.
            broadcastProgress(extras, done, total);
            // renameTo is platform-dependent over an existing target, hence the delete first. With
            // OVERWRITE, the old file is gone even if the rename then fails.
            target.delete();
            // The exception goes to the catch below, which removes .part and broadcasts ERROR.
            if (!part.renameTo(target))
                throw new IOException("Unable to rename " + part + " to " + target);
            broadcast("DOWNLOADED", extras);
        } catch (IOException e) {
            // Any I/O failure, including a timeout or malformed URL, leaves no .part file behind.
            part.delete();
            broadcastError(extras, getString(R.string.error_download_failed, e.toString()));
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null)
                connection.disconnect();
        }
    }
}
