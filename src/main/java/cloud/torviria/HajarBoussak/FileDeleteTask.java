package cloud.torviria.HajarBoussak;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file(s) given to execute off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, the result is true.
        boolean deleted = true;
        // &= rather than &&: every path is tried even after one fails, and the result is true only
        // when all were deleted.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread, and not at all when the task was cancelled.
        callback.onComplete(result);
    }
}
