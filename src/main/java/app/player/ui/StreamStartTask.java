/*
 * Recovers from a playback error by forcing a fresh stream resolution for the track; it is meant
 * to run off the main thread and stops whenever the controller's requestId has moved past the
 * captured generation. It first drops cached streams for the track and, when a failing source key
 * is given, for that source, and reports the failure to the repository. A successful resolution is
 * wrapped in a media source and posted to the main handler as MediaSourceApplyTask; a failure
 * posts PlaybackErrorTask with the original error and the prior playing state.
 */
package app.player.ui;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.source.MediaSource;

import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import app.playback.MusicRepository;
import app.result.LoadResult;

public final class StreamStartTask implements Runnable {
    public final MusicPlayerController player;
    public final int generation;
    public final MusicModels.CanonicalTrack track;
    public final String sourceKey;
    public final MusicModels.Quality quality;
    public final long startPositionMs;
    public final boolean wasPlaying;
    public final PlaybackException error;

    public StreamStartTask(MusicPlayerController player, int generation, MusicModels.CanonicalTrack track,
                    String sourceKey, MusicModels.Quality quality, long startPositionMs,
                    boolean wasPlaying, PlaybackException error) {
        this.player = player;
        this.generation = generation;
        this.track = track;
        this.sourceKey = sourceKey;
        this.quality = quality;
        this.startPositionMs = startPositionMs;
        this.wasPlaying = wasPlaying;
        this.error = error;
    }

    @Override public void run() {
        MusicPlayerController p = player;
        int gen = generation;
        MusicModels.CanonicalTrack trackRef = track;
        String sourceRef = sourceKey;
        MusicModels.Quality q = quality;
        long pos = startPositionMs;
        boolean wasPlaying = this.wasPlaying;
        PlaybackException error = this.error;
        // The generation check comes before any invalidation, so an error from a superseded
        // request leaves the cache alone.
        if (gen == p.requestId.get()) {
            p.playbackStore.invalidateTrack(trackRef);
            if (!sourceRef.isEmpty()) {
                p.playbackStore.invalidateSource(sourceRef);
                MusicRepository router = StreamResolver.getSourceRouter();
                if (router != null) router.recordSourceFailure(trackRef, sourceRef);
                // lastFailedId is cleared here and set again below from the source id of the newly
                // resolved stream.
                p.lastFailedId = "";
            }
            LoadResult<MusicModels.PlayStream> result = p.playbackStore.resolveStream(trackRef, q, true);
            // The generation is checked again because the forced resolution can block, and a newer
            // request may have started meanwhile.
            if (gen == p.requestId.get()) {
                if (result.isSuccess() && result.value != null && !result.value.url.isEmpty()) {
                    MusicModels.PlayStream stream = result.value;
                    p.lastFailedId = stream.internalSourceId != null ? stream.internalSourceId : "";
                    // The cache key uses the quality reported by the resolved stream rather than
                    // the requested q.
                    MediaSource mediaSource = p.cacheStore.createMediaSource(stream.url, stream.format,
                            StreamCacheManager.buildCacheKey(trackRef.canonicalId, stream.quality),
                            stream.headers, StreamResolver.buildMediaMetadata(trackRef));
                    // MediaSourceApplyTask checks the generation again on the main thread before
                    // it touches the player.
                    p.mainHandler.post(new MediaSourceApplyTask(p, gen, stream, mediaSource, pos));
                } else {
                    p.mainHandler.post(new PlaybackErrorTask(p, gen, wasPlaying, error));
                }
            }
        }
    }
}
