package cloud.torviria.HajarBoussak;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches an episode's info in the background. The receiver is told on the main thread, and not
 * at all once the task is cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders the two across
     * threads.
     */
    private Runnable result;

    /** Reads the info of param, returning the call that hands it to the receiver. */
    protected abstract Runnable fetch(P param);

    @SafeVarargs
    @Override
    protected final Void doInBackground(P... params) {
        // Only the first param is read; execute() with none throws ArrayIndexOutOfBoundsException.
        result = fetch(params[0]);
        return null;
    }

    @Override
    protected final void onPostExecute(Void unused) {
        // AsyncTask skips onPostExecute after cancel, so a cancelled fetch still runs but nobody
        // is told.
        result.run();
    }

    /** The tags that retriever reads, handed to receiver. */
    static Runnable readTags(MediaMetadataRetriever retriever, final TrackInfoReceiver receiver) {
        // extractMetadata returns null for a missing tag.
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return () -> receiver.onTrackInfoReceived(null, title, album, artist, year);
    }
}
