/*
 * Re-resolves the stream for a track at a given quality without forcing, so a still-fresh cache
 * entry is reused. It acts only while its captured generation still equals the controller's
 * requestId, which drops refreshes for superseded requests. Both kind branches perform the same
 * check and call, and the returned result is discarded.
 */
package app.player.ui;

import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

public final class StreamRefreshTask implements Runnable {
    public final int kind;
    public final MusicPlayerController player;
    public final int generation;
    public final MusicModels.CanonicalTrack track;
    public final MusicModels.Quality quality;

    public StreamRefreshTask(MusicPlayerController player, int generation, MusicModels.CanonicalTrack track, MusicModels.Quality quality, int kind) {
        this.kind = kind;
        this.player = player;
        this.generation = generation;
        this.track = track;
        this.quality = quality;
    }

    @Override public void run() {
        int k = kind;
        MusicModels.Quality q = quality;
        MusicModels.CanonicalTrack trackRef = track;
        int target = generation;
        MusicPlayerController p = player;
        // 请求代次未变时做非强制解析：缓存仍有效就直接复用，过期才重新解析。
        switch (k) {
            case 0:
                if (target == p.requestId.get()) p.playbackStore.resolveStream(trackRef, q, false);
                break;
            default:
                if (target == p.requestId.get()) p.playbackStore.resolveStream(trackRef, q, false);
        }
    }
}
