package app.playback;

/** The player as screens hold it; MusicPlayerController is the one implementation. */
public interface PlaybackController {
}
