/*
 * Snapshot of a resolved playback state: the current track, the queue with an index and position,
 * play mode, quality, load result, lyrics, and fetch and cache options. The constructor normalises
 * its input. The queue is copied into an unmodifiable list, or becomes an empty list when null or
 * empty. Negative times are clamped to zero. A null play mode, quality, options or extras falls
 * back to defaults. empty() builds the state with no track and index -1.
 */
package app.playback;

import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.result.LoadResult;

public final class ResolveResult {
    public final MusicModels.CanonicalTrack track;
    public final List<MusicModels.CanonicalTrack> queue;
    public final int index;
    public final boolean shuffle;
    public final boolean crossfade;
    public final long positionMs;
    public final long bufferedMs;
    public final long totalMs;
    public final PlayMode playMode;
    public final MusicModels.Quality quality;
    public final LoadResult<?> result;
    public final MusicModels.LyricData lyrics;
    public final FetchOptions options;
    public final CacheOptions extras;

    public ResolveResult(MusicModels.CanonicalTrack track,
                         List<MusicModels.CanonicalTrack> queue,
                         int index,
                         boolean shuffle,
                         boolean crossfade,
                         long positionMs,
                         long bufferedMs,
                         long totalMs,
                         PlayMode playMode,
                         MusicModels.Quality quality,
                         LoadResult<?> result,
                         MusicModels.LyricData lyrics,
                         FetchOptions options,
                         CacheOptions extras) {
        this.track = track;
        // Copying before wrapping keeps later changes to the caller's list from showing through;
        // for example, a null queue yields an empty list, never null.
        this.queue = queue == null || queue.isEmpty()
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(queue));
        // The index is stored as given and is not checked against the queue size; -1 marks no
        // entry.
        this.index = index;
        this.shuffle = shuffle;
        this.crossfade = crossfade;
        // For example, a position of -500 becomes 0.
        this.positionMs = Math.max(0L, positionMs);
        this.bufferedMs = Math.max(0L, bufferedMs);
        this.totalMs = Math.max(0L, totalMs);
        this.playMode = playMode == null ? PlayMode.SEQUENTIAL : playMode;
        this.quality = quality == null ? MusicModels.Quality.HIGH_320 : quality;
        this.result = result;
        this.lyrics = lyrics;
        this.options = options == null ? FetchOptions.defaults() : options;
        this.extras = extras == null ? CacheOptions.defaults() : extras;
    }

    public static ResolveResult empty() {
        return new ResolveResult(null, Collections.emptyList(), -1, false, false,
                0L, 0L, 0L, PlayMode.SEQUENTIAL, MusicModels.Quality.HIGH_320, null, null,
                FetchOptions.defaults(), CacheOptions.defaults());
    }
}
