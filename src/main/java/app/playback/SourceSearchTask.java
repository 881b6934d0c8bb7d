/*
 * Wraps one of three source calls as a Callable so it can run on an executor; kind chooses the
 * call, and owner and arg are cast to match. Kind 0 fetches from a single source through the
 * MusicRepository, and kind 1 runs the repository's search helper over a source list. Every other
 * kind searches songs on one source under circuit-breaker control for SearchAggregator and returns
 * a SearchOutcome.
 */
package app.playback;

import com.zalveria.source.CircuitBreaker;
import com.zalveria.source.MusicSource;
import app.result.LoadResult;

import java.util.List;
import java.util.concurrent.Callable;

/** 按 kind 分派的任务：单源请求、聚合搜索，或经熔断器保护的单源歌曲搜索。 */
public final class SourceSearchTask implements Callable {
    public final int kind;
    public final Object owner;
    public final Object arg;
    public final String query;
    public final int limit;

    public SourceSearchTask(Object owner, Object arg, String query, int limit, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
        this.query = query;
        this.limit = limit;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0:
                // Kind 0 expects a MusicRepository owner and a MusicSource arg; a mismatched pair
                // fails with ClassCastException.
                return ((MusicRepository) owner).fetchFromSource(
                        (MusicSource) arg, new androidx.media3.common.s(query, limit, 2));
            case 1:
                return ((MusicRepository) owner).searchHelper.search(
                        (List) arg, query, limit);
            default:
                {
                    SearchAggregator aggregator = (SearchAggregator) owner;
                    MusicSource source = (MusicSource) arg;
                    long startedAt = System.currentTimeMillis();
                    String sourceId = source.getSourceId();
                    CircuitBreaker breaker = aggregator.sourceHealth;
                    SearchAggregator.SearchOutcome outcome;
                    // A probe is acquired before calling the source. Rejection skips the source
                    // entirely and records nothing on the breaker.
                    if (!breaker.tryAcquireProbe(2000L, sourceId)) {
                        // 熔断器拒绝时直接返回失败。
                        source.getSourceId();
                        LoadResult result = LoadResult.failure(3);
                        outcome = new SearchAggregator.SearchOutcome(result);
                    } else {
                        try {
                            LoadResult result = source.search(query, limit, "song");
                            // Elapsed time is at least 1 ms, so a very fast response still reports
                            // a positive duration.
                            long elapsed = Math.max(1L, System.currentTimeMillis() - startedAt);
                            if (result.isSuccess()) {
                                breaker.recordSuccess(elapsed, source.getSourceId());
                            } else {
                                breaker.recordFailure(source.getSourceId(), result.code, elapsed);
                            }
                            source.getSourceId();
                            outcome = new SearchAggregator.SearchOutcome(result);
                        } catch (Exception failure) {
                            long elapsed = Math.max(1L, System.currentTimeMillis() - startedAt);
                            // An exception becomes a failed LoadResult that is recorded like any
                            // other failure, so the caller receives an outcome instead of an
                            // exception.
                            LoadResult result = LoadResult.fromThrowable(failure);
                            breaker.recordFailure(source.getSourceId(), result.code, elapsed);
                            source.getSourceId();
                            outcome = new SearchAggregator.SearchOutcome(result);
                        } finally {
                            // Runs after success, failure or exception, so each acquired probe is
                            // released once.
                            breaker.releaseProbe(source.getSourceId());
                        }
                    }
                    return outcome;
                }
        }
    }
}
