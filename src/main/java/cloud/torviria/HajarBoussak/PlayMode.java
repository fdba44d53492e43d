package cloud.torviria.HajarBoussak;

// How a remote episode is played when it is not cached yet: streamed, or downloaded first.
// Stored by name in the DEFAULT_PLAY_MODE preference.
public enum PlayMode {
    /**
     * Stored by name, so renaming a constant makes saved preferences unreadable.
     */
    STREAM,
    DOWNLOAD
}
