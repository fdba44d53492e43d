package cloud.torviria.HajarBoussak;

/** Told a live stream's station status (RemoteTrackInfoTask). */
public interface StationInfoReceiver {

    /**
     * item is null when RemoteTrackInfoTask calls it.
     */
    void onStationInfoReceived(AudioItem item, StationInfo info);

    /** html is the page that could not be read as a status line. */
    void onBadStationInfoReceived(AudioItem item, String html);
}
