/*
 * Opens the address in a MediaMetadataRetriever on TrackInfoTask's background thread and returns
 * readTags' callback with the four tags. On any failure it returns a callback that gives the
 * exception's message to onBadTrackInfoReceived; the item is null in both cases.
 */
package cloud.torviria.HajarBoussak;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the title, album, artist and year tags of an audio file by its address. */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    private final TrackInfoReceiver receiver;

    public StreamTrackInfoTask(TrackInfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected Runnable fetch(String url) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The empty header map sends the request with no extra headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever, receiver);
        } catch (IOException | RuntimeException e) {
            final String message = e.getMessage();
            return () -> receiver.onBadTrackInfoReceived(null, message);
        }
    }
}
