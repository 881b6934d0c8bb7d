/*
 * Searches one source for a given track as a Callable and returns the first result that TrackKey
 * treats as the same song with a close enough duration. The call is gated by the parser's circuit
 * breaker. It takes a probe, runs the search and records success or failure with the elapsed time.
 * It then scans the candidates in order and releases the probe. The result pairs the source id
 * with the remote track id.
 */
package app.playback;

import app.result.LoadResult;
import com.zalveria.source.CircuitBreaker;
import com.zalveria.source.MusicModels;
import com.zalveria.source.MusicSource;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 在单个源上按关键词搜索，返回首个与目标曲目键和时长都匹配的（源 ID，远端曲目 ID）。
 * 源未获准请求或没有匹配时返回 null。
 */
public final class TrackMatchTask implements Callable<Map.Entry<String, String>> {

    public final LyricParser lyricParser;
    public final MusicSource source;
    public final String keyword;
    public final TrackKey trackKey;
    public final MusicModels.CanonicalTrack track;

    public TrackMatchTask(LyricParser lyricParser, MusicSource source, String keyword, TrackKey trackKey,
                          MusicModels.CanonicalTrack track) {
        this.lyricParser = lyricParser;
        this.source = source;
        this.keyword = keyword;
        this.trackKey = trackKey;
        this.track = track;
    }

    @Override
    public Map.Entry<String, String> call() {
        CircuitBreaker breaker = lyricParser.musicSource;
        Map.Entry<String, String> entry = null;
        // 1200L is passed along with the source id; without a probe, the search is skipped and
        // null is returned.
        if (breaker.tryAcquireProbe(1200L, source.getSourceId())) {
            long startedAt = System.currentTimeMillis();
            try {
                // The search is called with the keyword, 1 and "song", and only the candidates in
                // this one result are scanned.
                LoadResult result = source.search(keyword, 1, "song");
                // Elapsed time is clamped to at least 1 ms, so a reply within the same millisecond
                // still records a positive duration.
                long elapsed = Math.max(1L, System.currentTimeMillis() - startedAt);
                if (result.isSuccess()) {
                    breaker.recordSuccess(elapsed, source.getSourceId());
                } else {
                    breaker.recordFailure(source.getSourceId(), result.code, elapsed);
                }
                // The outcome is recorded before matching, so a successful search with no matching
                // candidate still counts as a success for the source.
                if (result.isSuccess() && result.value != null) {
                    for (MusicModels.TrackCandidate candidate : ((MusicModels.SearchBundle) result.value).candidates) {
                        // Both checks must pass, and the first passing candidate in the source's
                        // order wins even if a later one is closer.
                        if (trackKey.matches(TrackKey.fromCandidate(candidate))
                                && SearchAggregator.isDurationClose(track.durationMs, candidate.durationMs)) {
                            // The pair is returned as the entry of an immutable single-entry map.
                            entry = Collections.singletonMap(source.getSourceId(), candidate.remoteTrackId).entrySet()
                                    .iterator().next();
                            break;
                        }
                    }
                }
            } finally {
                // Released in finally, so an exception from search still frees the probe; it then
                // propagates with no outcome recorded.
                breaker.releaseProbe(source.getSourceId());
            }
        }
        return entry;
    }
}
