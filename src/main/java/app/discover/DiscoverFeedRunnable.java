/*
 * Delivers the result of one Discover feed load to its page. run() does nothing once the page is
 * destroyed or once requestId no longer matches this load's generation. Otherwise it ends the
 * loading state and stores a successful feed together with its flags and timestamp. On failure it
 * records an empty state when no feed is shown; when an older feed is still shown, it shows the
 * error as a toast unless the load was silent.
 */
package app.discover;

import android.content.Context;

import app.action.UiHelpers;
import app.result.LoadResult;
import app.ui.UiBuilder;

import com.zalveria.source.MusicModels;

public final class DiscoverFeedRunnable implements Runnable {
    public final DiscoverPage owner;
    public final int generation;
    public final LoadResult result;
    public final boolean cached;
    public final long updatedAt;
    public final boolean silent;

    public DiscoverFeedRunnable(DiscoverPage discoverPage, int n, LoadResult loadResult, boolean bl, long l, boolean bl2) {
        this.owner = discoverPage;
        this.generation = n;
        this.result = loadResult;
        this.cached = bl;
        this.updatedAt = l;
        this.silent = bl2;
    }

    @Override
    public final void run() {
        DiscoverPage page = this.owner;
        if (!page.destroyed) {
            // Results of a superseded load are ignored.
            int current = page.requestId;
            // For example, a load started with requestId 3 is dropped if requestId has since
            // changed to 4.
            if (generation == current) {
                page.loading = false;
                page.ready = false;
                page.loadingView.setRefreshing(false);
                LoadResult result = this.result;
                Object data;
                if (result != null && result.isSuccess() && (data = result.value) != null) {
                    page.emptyState = null;
                    page.feed = (MusicModels.DiscoverFeed) data;
                    page.personalized = cached;
                    page.lastVersion = updatedAt;
                } else if (DiscoverPage.isFeedEmpty(page.feed)) {
                    // A null result is stored as LoadResult.failure(3), so the empty state is
                    // never null.
                    page.emptyState = result == null ? LoadResult.failure(3) : result;
                } else if (!silent) {
                    Context context = page.ui.context;
                    UiHelpers.showToast(context, UiBuilder.errorMessage(context, result));
                }
                // Runs on every path past the generation check, including silent failures that
                // showed no toast.
                page.showCurrentState();
            }
        }
    }
}
