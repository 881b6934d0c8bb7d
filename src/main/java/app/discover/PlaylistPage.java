/*
 * Builds the playlist-square page: a toolbar, a row of category chips, and a grid inside a
 * pull-to-refresh wrapper that sits in a container frame. loadPage hands each request to the I/O
 * executor tagged with a fresh requestId. The result returns on the main thread through
 * PlaybackErrorTask, which updates items, the paging fields, loading and status, then calls
 * render. render picks a skeleton, an error, an empty hint or the grid from those fields, and
 * LoadMoreTask asks for further pages as the grid's end comes into view.
 */
package app.discover;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.analytics.n_2;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.playback.MusicRepository;
import app.result.LoadResult;
import app.ui.ImageLoader;
import app.ui.PullToRefreshLayout;
import app.ui.SheetContent;
import app.ui.StateViews;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.List;

/** Playlist square: category tabs (MusicRepository.genreNames) over a paged grid of playlists. */
public final class PlaylistPage implements SheetContent {
    public final HostActivity host;
    public final UiBuilder ui;
    public final LinearLayout root;
    public final LinearLayout tabs;
    public final FrameLayout container;
    public final PullToRefreshLayout loader;
    public final PlaylistItemAdapter adapter;
    /**
     * Only PlaybackErrorTask fills this list: a reset result clears it first, while an append
     * result adds to the end. The adapter reads it directly.
     */
    public final List<MusicModels.PlaylistSummary> items = new ArrayList<>();
    /**
     * Index into MusicRepository.genreNames; loadPage requests that name, and renderTabs draws its
     * chip as selected.
     */
    public int selectedTab;
    public int currentPage;
    /**
     * Set from each applied result; false stops LoadMoreTask from asking for more.
     */
    public boolean hasMore;
    /**
     * True from loadPage until the matching result is applied, which keeps load-more requests from
     * overlapping.
     */
    public boolean loading;
    /** Bumped by every load; PlaybackErrorTask drops results of older ones. */
    public int requestId;
    /**
     * A failed result, shown only while items is empty; null means there is no error to show.
     */
    public LoadResult<?> status;
    public boolean destroyed;

    public PlaylistPage(HostActivity host, UiBuilder ui) {
        this.host = host;
        this.ui = ui;
        root = ui.pageColumn();
        // ActionCallback kind 0 pops this page; without a host the toolbar gets no back action.
        root.addView(ui.toolbarRes(R.string.discover_playlist_square, host != null ? new ActionCallback(host, 0) : null));
        tabs = ui.horizontalRow();
        ui.setPaddingRes(tabs, R.dimen.space_md, R.dimen.space_xs);
        HorizontalScrollView tabScroll = new HorizontalScrollView(ui.context);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.addView(tabs);
        root.addView(tabScroll);
        container = new FrameLayout(ui.context);
        RecyclerView grid = new RecyclerView(ui.context);
        grid.setLayoutManager(new GridLayoutManager(ui.context, UiHelpers.gridColumns(ui, root)));
        grid.setClipToPadding(false);
        ui.setPaddingRes(grid, R.dimen.space_12, R.dimen.space_sm);
        adapter = new PlaylistItemAdapter(this);
        grid.setAdapter(adapter);
        grid.addOnScrollListener(new LoadMoreTask(this));
        loader = new PullToRefreshLayout(ui, grid, new RetryRunnable(this, 0));
        root.addView(UiHelpers.setupContentContainer(ui, container), new LinearLayout.LayoutParams(-1, 0, 1));
        renderTabs();
        // Items are still empty here, so this first load clears status and renders the skeleton.
        loadPage(1, true);
    }

    @Override
    public LinearLayout getContainer() {
        return root;
    }

    @Override
    public void onDestroy() {
        // Once this flag is set, PlaybackErrorTask drops any result that arrives.
        destroyed = true;
        loader.cancelRefresh();
    }

    public void renderTabs() {
        tabs.removeAllViews();
        for (int i = 0; i < MusicRepository.genreNames.length; i++) {
            String name = MusicRepository.genreNames[i];
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = ui.dimension(R.dimen.space_sm);
            // An empty genre name gets the search_filter_all label instead, so names {"", "Pop"}
            // give that label and then Pop.
            tabs.addView(ui.chip(name.isEmpty() ? ui.context.getString(R.string.search_filter_all) : name,
                    i == selectedTab, new DispatchRunnable(this, i, 1)), lp);
        }
    }

    /** Loads page `page` of the selected category; reset replaces the list, otherwise it appends. */
    public void loadPage(int page, boolean reset) {
        MusicRepository repo = App.instance != null ? App.instance.playbackController : null;
        if (repo == null) {
            loading = false;
            // Without a repository there is nothing to load, so loading is cleared and a failure
            // status is set; render shows it only if no items are on screen.
            status = LoadResult.failure(3);
            render();
            return;
        }
        // One "load more" at a time; a reset load always starts and makes older results stale.
        if (loading && !reset) return;
        loading = true;
        // A first load shows the skeleton, and a reset over shown items keeps the grid and turns
        // on the refresh indicator. A load-more changes nothing visible.
        if (items.isEmpty()) {
            status = null;
            render();
        } else if (reset) {
            loader.setRefreshing(true);
        }
        // The id is bumped before it is passed, so with requestId at 4 this request carries 5 and
        // a late result tagged 4 is dropped. !reset becomes the append flag.
        AppExecutors.ioExecutor.execute(new LoadRunnable(this, repo, MusicRepository.genreNames[selectedTab], page, ++requestId, !reset));
    }

    /** Skeleton while the first page loads, then an error, an empty hint or the grid. */
    public void render() {
        // The checks run in this order so that a load in progress shows the skeleton even while an
        // older error is still in status.
        if (loading && items.isEmpty()) {
            container.removeAllViews();
            container.addView(StateViews.skeleton(ui), new FrameLayout.LayoutParams(-1, -1));
        } else if (status != null && items.isEmpty()) {
            container.removeAllViews();
            container.addView(StateViews.errorState(ui, status, new RetryRunnable(this, 1)), new FrameLayout.LayoutParams(-1, -1));
        } else if (items.isEmpty()) {
            container.removeAllViews();
            container.addView(StateViews.emptyState(ui, R.string.empty_title, R.string.empty_hint, R.string.retry,
                    new RetryRunnable(this, 2)), new FrameLayout.LayoutParams(-1, -1));
        } else {
            // The loader is re-added only when coming from a state view, so later renders leave
            // the attached grid in place.
            if (loader.getParent() != container) {
                container.removeAllViews();
                container.addView(loader, new FrameLayout.LayoutParams(-1, -1));
            }
            adapter.notifyDataSetChanged();
            // A grid that can't scroll gets no more onScrolled: once laid out, a shown page whose end is on screen asks for the next.
            RecyclerView grid = (RecyclerView) loader.contentView;
            // post runs this after the grid is laid out, so canScrollVertically sees the new rows.
            grid.post(() -> new LoadMoreTask(this).onScrolled(grid, 0, 0));
        }
    }

    /** Asks for the next page once the grid's end is on screen, after a scroll or a shown page. */
    public static final class LoadMoreTask extends RecyclerView.OnScrollListener {
        public final PlaylistPage page;

        public LoadMoreTask(PlaylistPage page) {
            this.page = page;
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            // Requires more pages, no load in flight, and a grid that cannot scroll further down.
            // For example, a short page that fits the screen passes at once.
            if (page.hasMore && !page.loading && !view.canScrollVertically(1)) {
                view.post(new n_2(6, this));
            }
        }
    }

    /** Playlist cards; a tap opens the playlist (ActionRunnable 4). */
    public static final class PlaylistItemAdapter extends RecyclerView.Adapter<DiscoverPage.ViewHolder> {
        public final PlaylistPage owner;

        public PlaylistItemAdapter(PlaylistPage owner) {
            this.owner = owner;
        }

        @Override
        public int getItemCount() {
            // The count is read from the shared list, so any change to items needs the
            // notifyDataSetChanged that render makes.
            return owner.items.size();
        }

        @Override
        public DiscoverPage.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout card = owner.ui.verticalColumn();
            card.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            owner.ui.setPaddingRes(card, R.dimen.space_xs, R.dimen.space_xs);
            card.setBackground(owner.ui.rippleBackground(owner.ui.roundedBackground(R.color.transparent, R.dimen.radius_cover)));
            return new DiscoverPage.ViewHolder(card);
        }

        @Override
        public void onBindViewHolder(DiscoverPage.ViewHolder holder, int position) {
            MusicModels.PlaylistSummary playlist = owner.items.get(position);
            UiBuilder ui = owner.ui;
            LinearLayout card = (LinearLayout) holder.itemView;
            // Cards are recycled, so the previous cover and title are removed and rebuilt on every
            // bind.
            card.removeAllViews();
            ImageView cover = new ImageView(ui.context);
            ImageLoader.loadRounded(cover, playlist.coverUrl, ui.dimension(R.dimen.radius_cover));
            card.addView(cover, new LinearLayout.LayoutParams(-1, ui.dimension(R.dimen.playlist_cover_md)));
            TextView title = ui.styledText(playlist.title, R.dimen.text_caption, R.color.text_primary);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
            tp.topMargin = ui.dimension(R.dimen.space_6);
            card.addView(title, tp);
            UiBuilder.makeClickable(card, new ActionRunnable(this, playlist, 4));
        }
    }
}
