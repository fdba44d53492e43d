package cloud.torviria.HajarBoussak;

// What the PlaylistManager last did with the playlist; saved by name in its preferences.
public enum PlaylistStatus {
    /**
     * Saved by name, so a renamed constant no longer matches its saved values.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
