package app.playback;

/** The music repository as screens and tasks hold it; MusicRepository is the one implementation. */
public interface Content {
}
