/*
 * Builds each DataSource for a stream so that reads come from the manager's SimpleCache and fill
 * it, and falls back to the plain upstream factory when no cache is available. The cache is looked
 * up again on every call, so reopening it at a new size or disabling it takes effect for the next
 * source created.
 */
package app.player.ui;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;

/** Wraps an upstream DataSource.Factory with a read-through SimpleCache. */
public final class CachingDataSourceFactory implements DataSource.Factory {
    public final StreamCacheManager cacheManager;
    public final DataSource.Factory upstreamFactory;

    public CachingDataSourceFactory(StreamCacheManager cacheManager, DefaultDataSource.Factory upstreamFactory) {
        this.cacheManager = cacheManager;
        this.upstreamFactory = upstreamFactory;
    }

    @Override
    public final DataSource createDataSource() {
        SimpleCache cache = cacheManager.getCache();
        // getCache returns null when caching is off or the cache could not be opened, so playback
        // continues uncached.
        if (cache == null) {
            return upstreamFactory.createDataSource();
        }
        // Cached data is written in fragments of 2 MiB (2097152 bytes).
        CacheDataSink.Factory sinkFactory = new CacheDataSink.Factory().setCache(cache).setFragmentSize(2 * 1024 * 1024L);
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(sinkFactory)
                .setCacheKeyFactory(new androidx.media3.common.b_2(18))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .createDataSource();
    }
}
