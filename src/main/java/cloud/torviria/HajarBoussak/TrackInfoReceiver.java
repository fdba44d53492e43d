package cloud.torviria.HajarBoussak;

/** Told the tags of an asset or stream (LocalTrackInfoTask, StreamTrackInfoTask). */
public interface TrackInfoReceiver {

    /**
     * Each tag is null when the file lacks it; item is null from the tasks shown.
     */
    void onTrackInfoReceived(AudioItem item, String title, String album, String artist, String year);

    void onBadTrackInfoReceived(AudioItem item, String message);
}
