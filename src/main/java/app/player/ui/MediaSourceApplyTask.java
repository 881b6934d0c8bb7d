/*
 * Applies a resolved play stream to the player. It runs only if the generation it captured still
 * equals the controller's requestId and the controller has a player; otherwise it does nothing, so
 * a resolution for an older request cannot replace newer playback. Under the controller lock it
 * records the stream's quality as the default, then sets the media source, prepares, and starts
 * playback.
 */
package app.player.ui;

import androidx.media3.common.C;
import androidx.media3.exoplayer.source.MediaSource;

import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

public final class MediaSourceApplyTask implements Runnable {
    public final MusicPlayerController player;
    public final int generation;
    public final MusicModels.PlayStream stream;
    public final MediaSource mediaSource;
    public final long startPositionMs;

    public MediaSourceApplyTask(MusicPlayerController player, int generation, MusicModels.PlayStream stream, MediaSource mediaSource, long startPositionMs) {
        this.player = player;
        this.generation = generation;
        this.stream = stream;
        this.mediaSource = mediaSource;
        this.startPositionMs = startPositionMs;
    }

    @Override public void run() {
        MusicPlayerController outer = player;
        int gen = generation;
        MusicModels.PlayStream stream = this.stream;
        MediaSource source = mediaSource;
        long startPosition = startPositionMs;
        if (gen == outer.requestId.get() && outer.player != null) {
            synchronized (outer.lock) {
                outer.defaultQuality = stream.quality;
            }
            // A start position of zero or less becomes C.TIME_UNSET, so the player starts at the
            // source's default position instead of seeking; e.g. 0 gives TIME_UNSET and 15000
            // starts at 15 s.
            long startMs = startPosition <= 0 ? C.TIME_UNSET : startPosition;
            outer.player.setMediaSource(source, startMs);
            outer.player.prepare();
            outer.player.setPlayWhenReady(true);
        }
    }
}
