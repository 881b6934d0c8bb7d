/*
 * Fetches lyrics for one track from one source as a Callable, gated by the circuit breaker held in
 * the LyricParser. It asks for a probe, calls the source and reports the outcome and elapsed time.
 * On success it parses the raw lyric fields into LyricData keyed by the track's canonical id.
 */
package app.playback;

import app.result.LoadResult;
import com.zalveria.source.CircuitBreaker;
import com.zalveria.source.MusicModels;
import com.zalveria.source.MusicSource;

import java.util.concurrent.Callable;

/**
 * 向单个源拉取歌词并解析；成功 / 失败都记入熔断器。
 * 源未获准请求或没有歌词时返回 null。
 */
public final class LyricFetchTask implements Callable<MusicModels.LyricData> {
    public final LyricParser lyricParser;
    public final MusicSource source;
    public final String remoteTrackId;
    public final MusicModels.CanonicalTrack track;

    public LyricFetchTask(LyricParser lyricParser, MusicSource source, String remoteTrackId,
                          MusicModels.CanonicalTrack track) {
        this.lyricParser = lyricParser;
        this.source = source;
        this.remoteTrackId = remoteTrackId;
        this.track = track;
    }

    @Override
    public MusicModels.LyricData call() {
        // Tasks built with the same parser report into the same breaker, so their outcomes add up
        // in one place.
        CircuitBreaker breaker = lyricParser.musicSource;
        String canonicalId = track.canonicalId;
        MusicModels.LyricData data = null;
        // 1500L is passed along with the source id; if no probe is granted, the source is not
        // called and null is returned.
        if (breaker.tryAcquireProbe(1500L, source.getSourceId())) {
            long startedAt = System.currentTimeMillis();
            try {
                LoadResult result = source.getLyrics(remoteTrackId);
                // Elapsed time is clamped to at least 1 ms, so a reply within the same millisecond
                // still records a positive duration.
                long elapsed = Math.max(1L, System.currentTimeMillis() - startedAt);
                if (result.isSuccess()) {
                    breaker.recordSuccess(elapsed, source.getSourceId());
                    MusicModels.LyricData raw = (MusicModels.LyricData) result.value;
                    // A successful result with a null value still counts as a success for the
                    // breaker, but the task returns null.
                    if (raw != null) {
                        data = LyricParser.parse(canonicalId, raw.rawLrc, raw.rawTlyric, raw.rawRomalrc, raw.rawYrc,
                                raw.offsetMs);
                    }
                } else {
                    breaker.recordFailure(source.getSourceId(), result.code, elapsed);
                }
            } finally {
                // Released in finally, so an exception from getLyrics still frees the probe; that
                // exception then propagates, and neither success nor failure is recorded.
                breaker.releaseProbe(source.getSourceId());
            }
        }
        return data;
    }
}
