/*
 * Runs one of seven deferred page steps selected by kind, with target holding the page, adapter or
 * dialog builder and arg that step's input. Most cases act at once on the thread that runs them.
 * Kind 17 does a blocking fetch and posts the outcome to main. Kind 29 disables a chip, hops to
 * the IO executor and passes the refreshed list to PlaybackTask back on main.
 */
package androidx.media3.common;

import android.widget.TextView;

import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.discover.AlbumGridAdapter;
import app.discover.ChartsPage;
import app.discover.DetailPage;
import app.discover.DiscoverPage;
import app.discover.PlaybackTask;
import app.offline.OfflinePage;
import app.playback.MusicRepository;
import app.playback.ResolveResult;
import app.result.LoadResult;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.source.MusicModels;

import java.util.List;

/**
 * The app's two-argument steps, picked by kind: 12 offline task snapshot, 16 lyric font dialog,
 * 17 charts load, 19 open a chart, 24 open an album, 28 Discover play state, 29 daily refresh.
 */
public final class f implements Runnable {
    public final Object target;
    public final Object arg;
    public final int kind;

    public f(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        // A kind with no case here does nothing.
        switch (kind) {
            case 12: {
                OfflinePage page = (OfflinePage) target;
                // A snapshot that arrives after the page is destroyed is dropped, and a null list
                // never replaces the current one.
                if (!page.destroyed && arg != null) page.downloads = (List) arg;
                return;
            }
            case 16:
                UiHelpers.showLyricFontSizeDialog((UiBuilder) target, (Runnable) arg);
                return;
            case 17: {
                // On io; the result is applied on main unless the page is gone.
                ChartsPage page = (ChartsPage) target;
                LoadResult<List<MusicModels.ChartSummary>> result = ((MusicRepository) arg).getCharts();
                // The destroyed check runs on main, because the page can be torn down while
                // getCharts is still running.
                AppExecutors.postToMain(() -> {
                    if (page.destroyed) return;
                    // The loading flag and the refresh spinner are cleared on both success and
                    // failure.
                    page.loading = false;
                    page.loader.setRefreshing(false);
                    // A failure keeps the charts already shown.
                    if (result.isSuccess() && result.value != null) {
                        page.charts = result.value;
                        page.status = null;
                    } else {
                        // The failed result is kept in status so updateContent can show it, while
                        // success clears status.
                        page.status = result;
                    }
                    page.updateContent();
                });
                return;
            }
            case 19: {
                ChartsPage page = (ChartsPage) target;
                // A tap with no host attached is ignored.
                if (page.host != null) page.host.pushPage(DetailPage.createFromChart(page.screen, page.host, (MusicModels.ChartSummary) arg));
                return;
            }
            case 24: {
                // The album page shows the artist page's title as its subtitle.
                DetailPage section = ((AlbumGridAdapter) target).adapter.section;
                MusicModels.AlbumSummary album = (MusicModels.AlbumSummary) arg;
                section.actions.pushPage(DetailPage.createAlbum(section.uiFactory, section.actions, album.id, album.title, section.title, album.coverUrl));
                return;
            }
            case 28: {
                DiscoverPage page = (DiscoverPage) target;
                // A null arg becomes ResolveResult.empty(), so playState is never null after this
                // step.
                page.playState = arg != null ? (ResolveResult) arg : ResolveResult.empty();
                // The track list is redrawn only when the checker reports a change and an adapter
                // exists.
                if (page.stateChecker.hasChanged(page.playState) && page.trackAdapter != null) page.trackAdapter.notifyDataSetChanged();
                return;
            }
            case 29: {
                // The chip stays disabled until PlaybackTask 0 applies the refreshed daily list.
                DiscoverPage page = (DiscoverPage) target;
                TextView chip = (TextView) arg;
                // Without a running App or controller, the chip stays enabled and no refresh
                // starts.
                MusicRepository repo = App.instance != null ? App.instance.playbackController : null;
                if (repo == null) return;
                chip.setEnabled(false);
                chip.setAlpha(0.5f);
                // Each refresh takes the next number, for example 2 becomes 3, and that number
                // travels to PlaybackTask with the result.
                int id = ++page.pendingLoads;
                // The feed is read on main before the hop, so the IO check uses the feed as it was
                // at the tap.
                MusicModels.DiscoverFeed feed = page.feed;
                AppExecutors.ioExecutor.execute(() -> {
                    LoadResult<List<MusicModels.CanonicalTrack>> result = repo.refreshRecommendations();
                    boolean personalized = DiscoverPage.hasAnyContent(repo, feed);
                    // The state version is taken on IO after the refresh, so it reflects the
                    // refreshed repository.
                    AppExecutors.postToMain(new PlaybackTask(page, id, chip, result, personalized, repo.computeStateVersion(), 0));
                });
                return;
            }
        }
    }
}
