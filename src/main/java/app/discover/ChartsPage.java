/*
 * Builds a page with a toolbar and a scrollable list of chart cards, and fills the list from the
 * music repository. The constructor wires a grid (two columns on wide screens, one otherwise), the
 * adapter and a pull-to-refresh wrapper, then calls reload. reload either records a failure when
 * no repository exists, or shows a skeleton or refresh spinner and hands the load to the io
 * executor. updateContent picks the single child the container shows from the shared fields
 * loading, status and charts. The adapter reads charts on every bind, so any change to charts
 * needs updateContent afterwards to redraw.
 */
package app.discover;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.playback.MusicRepository;
import app.result.LoadResult;
import app.ui.ImageLoader;
import app.ui.PullToRefreshLayout;
import app.ui.ScreenUtils;
import app.ui.SheetContent;
import app.ui.StateViews;
import app.ui.UiBuilder;
import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.source.MusicModels;

import java.util.Collections;
import java.util.List;

public final class ChartsPage implements SheetContent {
    public final HostActivity host;
    public final UiBuilder screen;
    public final LinearLayout root;
    public final FrameLayout container;
    public final PullToRefreshLayout loader;
    public final GridLayoutManager layoutManager;
    public final ChartsAdapter adapter;
    /**
     * Starts as an empty list, not null, so getItemCount and the isEmpty checks in reload and
     * updateContent work before any load finishes.
     */
    public List<MusicModels.ChartSummary> charts = Collections.emptyList();
    /**
     * True from construction, so the first updateContent shows the skeleton; reload sets it false
     * when there is no repository to load from.
     */
    public boolean loading = true;
    /**
     * Holds the failure of the last load, and null means no error. updateContent shows the error
     * view only while charts is also empty.
     */
    public LoadResult<?> status;
    public boolean destroyed;

    public ChartsPage(HostActivity host, UiBuilder screen) {
        this.screen = screen;
        this.host = host;
        root = screen.pageColumn();
        root.addView(screen.toolbarRes(R.string.charts_title,
                host != null ? new ActionCallback(host, 0) : null));
        container = new FrameLayout(screen.context);
        RecyclerView recyclerView = new RecyclerView(screen.context);
        // The span count is chosen once here and again in onConfigurationChanged, so a change to a
        // wide layout switches from one column to two.
        layoutManager = new GridLayoutManager(screen.context, ScreenUtils.isWideScreen(screen.context) ? 2 : 1);
        recyclerView.setLayoutManager(layoutManager);
        // With clip-to-padding off, the padding set next scrolls with the content instead of
        // cutting off cards at the edges.
        recyclerView.setClipToPadding(false);
        screen.setPaddingRes(recyclerView, R.dimen.space_12, R.dimen.space_sm);
        adapter = new ChartsAdapter();
        recyclerView.setAdapter(adapter);
        // The refresh layout wraps the recycler view but is not placed in the container here;
        // updateContent attaches it only once charts exist. Pulling runs TaskRunnable kind 0 on
        // this page.
        loader = new PullToRefreshLayout(screen, recyclerView, new TaskRunnable(this, 0));
        // A zero height with weight 1 makes the container fill the height left under the toolbar.
        // reload runs last, so every view field is set before updateContent touches them.
        root.addView(UiHelpers.setupContentContainer(screen, container), new LinearLayout.LayoutParams(-1, 0, 1.0f)); reload();
    }

    @Override public final LinearLayout getContainer() {
        return root;
    }

    public final void reload() {
        App app = App.instance;
        // With no App instance or no playback controller there is nothing to load from.
        MusicRepository repo = app != null ? app.playbackController : null;
        if (repo == null) {
            loading = false;
            // Failure code 3 is stored with loading false. On a first load charts is empty, so the
            // error view appears; charts already on screen stay, because the error view needs an
            // empty list.
            status = LoadResult.failure(3);
            updateContent();
            return;
        } if (charts.isEmpty()) { loading = true; status = null;
            // The load runs off the main thread, on the io executor, as an f task built from this
            // page and the repository.
            updateContent(); } else { loader.setRefreshing(true); } AppExecutors.ioExecutor.execute(new androidx.media3.common.f(this, repo, 17));
    }

    @Override public final void onDestroy() {
        destroyed = true;
        // Stops the pull-to-refresh so no refresh outlives the page.
        loader.cancelRefresh();
    }

    public final void updateContent() {
        // Order decides which view shows: loading first, then an error with no data, then empty,
        // then the list. Each earlier branch replaces the container's content and returns.
        if (loading) { container.removeAllViews();
            container.addView(StateViews.skeleton(screen), new FrameLayout.LayoutParams(-1, -1)); return; } if (status != null && charts.isEmpty()) { container.removeAllViews();
            // The error view's retry action is TaskRunnable kind 1 on this page.
            container.addView(StateViews.errorState(screen, status, new TaskRunnable(this, 1)), new FrameLayout.LayoutParams(-1, -1)); return; } if (charts.isEmpty()) { container.removeAllViews();
            // The empty state retries through TaskRunnable kind 2. The refresh layout is moved
            // into the container only when it is not already there, so repeated calls with data do
            // not rebuild the views.
            container.addView(StateViews.emptyState(screen, R.string.empty_title, R.string.empty_hint, R.string.retry, new TaskRunnable(this, 2)), new FrameLayout.LayoutParams(-1, -1)); return; } if (loader.getParent() != container) { container.removeAllViews();
            // A view can have only one parent, so the layout is detached from any other parent
            // first; addView would throw IllegalStateException otherwise.
            if (loader.getParent() instanceof ViewGroup) { ((ViewGroup) loader.getParent()).removeView(loader); }
            // Every path that reaches the list rebinds all cards from charts.
            container.addView(loader, new FrameLayout.LayoutParams(-1, -1)); } adapter.notifyDataSetChanged();
    }

    @Override public final void onConfigurationChanged(Configuration newConfig) {
        int spans = ScreenUtils.isWideScreen(screen.context) ? 2 : 1;
        layoutManager.setSpanCount(spans);
    }

    public final class ChartsAdapter extends RecyclerView.Adapter<ChartViewHolder> {
        @Override
        public final int getItemCount() {
            return charts.size();
        }

        @Override
        public final ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each card is full width with wrap height, small side and top margins and a larger
            // bottom margin. Its contents are added at bind time.
            LinearLayout card = screen.card();
            ViewGroup.MarginLayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
            int margin = screen.dimension(R.dimen.space_xs);
            lp.setMargins(margin, margin, margin, screen.dimension(R.dimen.space_sm));
            card.setLayoutParams(lp);
            return new ChartViewHolder(card);
        }

        @Override
        public final void onBindViewHolder(ChartViewHolder holder, int position) {
            MusicModels.ChartSummary chart = charts.get(position);
            LinearLayout card = (LinearLayout) holder.itemView;
            // A recycled card keeps its old children, so they are cleared and the whole card is
            // rebuilt on each bind.
            card.removeAllViews();
            card.setBackground(screen.rippleBackground(screen.roundedBackground(R.color.card, R.dimen.radius_card)));
            card.setElevation(screen.dimension(R.dimen.elevation_soft));
            LinearLayout row = screen.horizontalRow();
            row.setGravity(Gravity.TOP);
            int coverSize = screen.dimension(R.dimen.detail_cover_size);
            ImageView cover = new ImageView(screen.context);
            ImageLoader.loadRounded(cover, chart.coverUrl, screen.dimension(R.dimen.radius_cover));
            LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(coverSize, coverSize);
            coverLp.rightMargin = screen.dimension(R.dimen.space_12);
            row.addView(cover, coverLp);
            LinearLayout info = screen.verticalColumn();
            LinearLayout headerRow = screen.horizontalRow();
            TextView title = screen.title(chart.title);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // The title takes the remaining width by weight, so a long title is ellipsized instead
            // of pushing the badge out.
            headerRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
            // The badge appears only for a non-empty updateFrequency; the field is assumed
            // non-null.
            if (!chart.updateFrequency.isEmpty()) {
                TextView badge = screen.badge(chart.updateFrequency, R.color.accent, R.color.primary_container);
                LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-2, -2);
                badgeLp.leftMargin = screen.dimension(R.dimen.space_sm);
                headerRow.addView(badge, badgeLp);
            }
            info.addView(headerRow);
            if (!chart.previewTracks.isEmpty()) {
                // At most three preview lines are shown: five previews give ranks 1 to 3, and two
                // previews give ranks 1 and 2.
                int limit = Math.min(3, chart.previewTracks.size());
                for (int i = 0; i < limit; i++) {
                    LinearLayout line = screen.horizontalRow();
                    // Ranks are one-based, so index 0 is shown as "1".
                    TextView rank = screen.styledText(String.valueOf(i + 1), R.dimen.text_caption, R.color.accent);
                    rank.setTypeface(null, Typeface.BOLD);
                    rank.setMinWidth(screen.dimension(R.dimen.space_md));
                    line.addView(rank);
                    TextView name = screen.styledText(chart.previewTracks.get(i), R.dimen.text_caption, R.color.text_secondary);
                    name.setSingleLine(true);
                    name.setMaxLines(1);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    line.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2);
                    lp2.topMargin = screen.dimension(R.dimen.space_xs);
                    info.addView(line, lp2);
                }
            } else {
                // Without previews the fallback is the subtitle, else the track count when it is
                // positive, else nothing. For example, an empty subtitle with trackCount 12
                // formats playlist_track_count with 12, while trackCount 0 adds no line.
                String subtitle = !chart.subtitle.isEmpty() ? chart.subtitle : (chart.trackCount > 0
                        ? screen.context.getString(R.string.playlist_track_count, chart.trackCount) : "");
                if (!subtitle.isEmpty()) {
                    TextView sub = screen.caption(subtitle);
                    sub.setMaxLines(2);
                    sub.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
                    subLp.topMargin = screen.dimension(R.dimen.space_xs);
                    info.addView(sub, subLp);
                }
            }
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1f));
            card.addView(row);
            // Tapping the card runs an f task built from this page and the bound chart.
            UiBuilder.makeClickable(card, new androidx.media3.common.f(ChartsPage.this, chart, 19));
        }
    }

    public static final class ChartViewHolder extends RecyclerView.ViewHolder {
        public ChartViewHolder(LinearLayout root) {
            super(root);
        }
    }
}
