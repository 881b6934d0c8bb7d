/*
 * Performs one cache upkeep job for a StreamCacheManager: action 0 re-measures the stored size,
 * and any other action opens the cache or, when caching is set to zero, only measures the
 * directory.
 */
package app.player.ui;

/** Runs cache maintenance work for a {@link StreamCacheManager}. */
public final class CacheTask implements Runnable {
    public final int action;
    public final StreamCacheManager cacheManager;

    public CacheTask(StreamCacheManager cacheManager, int action) {
        this.action = action;
        this.cacheManager = cacheManager;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                cacheManager.refreshCacheSize();
                break;
            default:
                StreamCacheManager cacheManager = this.cacheManager;
                // This is the same lock that getCache and refreshCacheSize hold, so opening never
                // races them.
                synchronized (cacheManager.lock) {
                    if (cacheManager.cacheSizeMb() > 0) {
                        cacheManager.openCache();
                    } else {
                        cacheManager.cacheBytes = StreamCacheManager.directorySize(cacheManager.cacheDir);
                    }
                }
                break;
        }
    }
}
