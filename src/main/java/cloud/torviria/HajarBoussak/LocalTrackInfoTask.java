/*
 * Reads an asset's tags through a MediaMetadataRetriever, and fetch returns the receiver's
 * callback as a Runnable instead of calling it.
 */
package cloud.torviria.HajarBoussak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title, album, artist and year tags of an asset. */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoReceiver receiver;

    public LocalTrackInfoTask(TrackInfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected Runnable fetch(AssetFileDescriptor fd) {
        // The resources are closed in reverse order, the retriever first and then the descriptor,
        // on success and on failure alike.
        try (fd; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The offset and length limit reading to the asset's own byte range within the file
            // behind the descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever, receiver);
        } catch (IOException | RuntimeException e) {
            // Any failure becomes a Runnable that reports the message to the receiver.
            final String message = e.getMessage();
            return () -> receiver.onBadTrackInfoReceived(null, message);
        }
    }
}
