package cloud.torviria.HajarBoussak;

/** A live stream's station status, as its server's 7.html page gives it. */
public class StationInfo {

    /**
     * Its fields are public and mutable, so holders of empty() must not write to it.
     */
    private static final StationInfo EMPTY = new StationInfo();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as "", so a title that was never set reads as "", not null.
     */
    String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    /** The one shared instance that stands for no station data. */
    public static StationInfo empty() {
        return EMPTY;
    }
}
