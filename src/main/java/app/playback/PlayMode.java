package app.playback;

/** Playback order mode. */
public enum PlayMode {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    SEQUENTIAL,
    REPEAT_ONE,
    SHUFFLE,
    HEART_MODE;
}
