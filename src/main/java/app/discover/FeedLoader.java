/*
 * Loads the discover feed off the main thread and posts the result back to the page. With refresh
 * set, it first bumps the repository's counters and clears the discover and charts caches before
 * fetching. After the fetch it reads the repository's state version and whether the result has any
 * content, and it sends these, the request id and the silent flag to the main thread as a
 * DiscoverFeedRunnable.
 */
package app.discover;

import app.concurrent.AppExecutors;
import app.playback.Content;
import app.playback.MusicRepository;
import app.result.LoadResult;
import com.zalveria.source.MusicModels;

public final class FeedLoader implements Runnable {
    public final DiscoverPage owner;
    public final boolean refresh;
    public final Content source;
    public final int page;
    public final boolean silent;

    /**
     * The repository is stored through its Content type, and run casts it back to MusicRepository.
     */
    public FeedLoader(DiscoverPage owner, boolean refresh, MusicRepository source, int page, boolean silent) {
        this.owner = owner;
        this.refresh = refresh;
        this.source = source;
        this.page = page;
        this.silent = silent;
    }

    public final void run() {
        var self = this.owner;
        var forceNew = this.refresh;
        var mp = this.source;
        // Not used for paging here; it travels unchanged to the main-thread result as its request
        // id.
        var requestId = this.page;
        var silent = this.silent;
        LoadResult<MusicModels.DiscoverFeed> loadResult;
        if (forceNew) {
            // Drop every cached result so the feed is loaded anew
            MusicRepository repository = (MusicRepository) mp;
            repository.seedCounter.incrementAndGet();
            repository.refreshCount.incrementAndGet();
            // Each cache is cleared while holding its own lock, so code taking the same lock never
            // sees it half cleared.
            synchronized (repository.discoverLock) {
                repository.discoverCache = null;
                repository.pendingDiscover = null;
                repository.discoverVersion = -1L;
            }
            synchronized (repository.chartsLock) {
                repository.chartsCache = null;
                repository.pendingCharts = null;
            }
            repository.clearCaches();
            loadResult = repository.getDiscoverFeed();
        } else {
            loadResult = ((MusicRepository)mp).getDiscoverFeed();
        }
        MusicRepository playerController = (MusicRepository)mp;
        // Read after the fetch, so the version matches the data being posted.
        long version = playerController.computeStateVersion();
        boolean hasContent = DiscoverPage.hasAnyContent((MusicRepository)mp, loadResult.value);
        AppExecutors.postToMain(new DiscoverFeedRunnable(self, requestId, loadResult, hasContent, version, silent));
    }
}
