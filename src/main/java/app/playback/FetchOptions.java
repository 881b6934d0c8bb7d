/*
 * Immutable cache settings for one request: time to live, whether stale data may be used, and
 * whether to force a fetch.
 */
package app.playback;

/**
 * 搜索 / 歌词请求的缓存选项。
 */
public final class FetchOptions {
    public final boolean allowStale;
    /** TTL（毫秒）；负数按 0 处理。 */
    public final long ttlMs;
    public final boolean force;

    /**
     * The argument order is ttl, allowStale, force, which differs from the field order.
     */
    public FetchOptions(long ttlMs, boolean allowStale, boolean force) {
        this.allowStale = allowStale;
        this.ttlMs = Math.max(0L, ttlMs);
        this.force = force;
    }

    /**
     * The defaults are zero TTL, no stale data and no forced fetch.
     */
    public static FetchOptions defaults() {
        return new FetchOptions(0, false, false);
    }
}
