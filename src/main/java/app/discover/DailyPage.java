/*
 * Builds the daily recommendation page: a toolbar over a content frame that shows either a
 * skeleton placeholder, an error view, or a pull-to-refresh track list. reload starts loading by
 * handing the page, the repository and the force flag to a SettingWriteTask on the IO executor;
 * refreshView then picks which view fills the frame. The adapter shows a header card at position 0
 * (today's date, a play-all button and a refresh button), followed by one row per track, or by a
 * single empty-state row when there are no tracks. Player state arrives through the
 * ResolveCallback listener, which is registered in onResume and removed in onPause and onDestroy,
 * and it triggers a rebind of the track rows.
 */
package app.discover;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalveria.App;
import com.zalveria.R;
import app.action.HostActivity;
import app.action.UiHelpers;
import app.playback.MusicRepository;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;
import app.result.LoadResult;
import app.concurrent.AppExecutors;
import app.ui.PullToRefreshLayout;
import app.ui.SheetContent;
import app.ui.StateViews;
import app.ui.UiBuilder;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;
import tasks.SettingWriteTask;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** 每日推荐歌曲列表。 */
public final class DailyPage implements SheetContent, ResolveCallback {
    /**
     * Page column returned by getContainer, with the toolbar on top and the content frame filling
     * the rest.
     */
    public final LinearLayout root;
    public final UiBuilder uiFactory;
    public final HostActivity host;
    /**
     * Holds one child at a time: the skeleton, the error view or the loader, each put in by a
     * branch of refreshView.
     */
    public final FrameLayout container;
    public final DailyAdapter adapter;
    /**
     * Wraps the recycler, and a pull gesture calls reload(true).
     */
    public final PullToRefreshLayout loader;
    /**
     * Starts as an immutable empty list and is read directly by the adapter, so a new list must be
     * followed by refreshView, or the RecyclerView's item count goes out of step.
     */
    public List<MusicModels.CanonicalTrack> tracks = Collections.emptyList();
    /**
     * A non-null value is shown as an error view only when there are no tracks to display; reload
     * sets failure(3) when no repository exists.
     */
    public LoadResult<?> loadState;
    /**
     * While true, refreshView shows the skeleton and nothing else.
     */
    public boolean hasSession = true;
    public boolean destroyed;
    /**
     * Ensures the player listener is added at most once and removed only if it was added.
     */
    public boolean playerBound;
    /**
     * Last player state received, passed to every track row bind; null input is stored as
     * ResolveResult.empty().
     */
    public ResolveResult playState = ResolveResult.empty();
    /**
     * applyPlayState consults this before rebinding rows, so repeated identical states cause no
     * redraw.
     */
    public final UiHelpers.ChangeTracker changeTracker = new UiHelpers.ChangeTracker();

    /**
     * Builds the whole view tree and then starts a non-forced load; a null host gives the toolbar
     * no back action.
     */
    public DailyPage(HostActivity host, UiBuilder ui) {
        this.uiFactory = ui;
        this.host = host;
        this.root = ui.pageColumn();
        this.root.addView(ui.toolbarRes(R.string.daily_title, host != null ? host::onBackPressed : null));

        container = new FrameLayout(ui.context);
        var recycler = new RecyclerView(ui.context);
        recycler.setLayoutManager(new LinearLayoutManager(ui.context, RecyclerView.VERTICAL, false));
        recycler.setClipToPadding(false);
        // Bottom padding with clipToPadding off lets the last row scroll clear of the padding
        // instead of being cut by it.
        recycler.setPadding(0, 0, 0, ui.dimension(R.dimen.space_xl));
        adapter = new DailyAdapter();
        recycler.setAdapter(adapter);
        loader = new PullToRefreshLayout(ui, recycler, () -> reload(true));
        // Height 0 with weight 1 makes the content frame take all the space below the toolbar.
        root.addView(UiHelpers.setupContentContainer(ui, container),
                new LinearLayout.LayoutParams(-1, 0, 1));
        // Runs last because refreshView touches container and loader, which must already exist.
        reload(false);
    }

    @Override public LinearLayout getContainer() { return root; }

    /**
     * Detaches from the player so a paused page gets no state callbacks; the App.instance and
     * player null checks cover an app without a player.
     */
    @Override public void onPause() {
        if (playerBound) { playerBound = false; if (App.instance != null && App.instance.player != null) App.instance.player.removeListener(this); }
    }

    /**
     * Besides detaching, cancels any refresh the loader is still running.
     */
    @Override public void onDestroy() {
        destroyed = true;
        if (playerBound) { playerBound = false; if (App.instance != null && App.instance.player != null) App.instance.player.removeListener(this); }
        loader.cancelRefresh();
    }

    /**
     * Applies the current snapshot first, so rows reflect changes missed while paused, then
     * registers the listener only if not already bound.
     */
    @Override public void onResume() {
        MusicPlayerController pc = App.instance != null ? App.instance.player : null;
        if (pc != null) { applyPlayState(pc.snapshotState()); if (!playerBound) { pc.addListener(this); playerBound = true; } }
    }

    /**
     * Callbacks may come off the main thread, and applyPlayState notifies the adapter, so the work
     * is posted to main.
     */
    @Override public void onResult(ResolveResult state) { AppExecutors.postToMain(() -> applyPlayState(state)); }

    /**
     * With no repository, the page falls back to an error view (or keeps the old list if tracks
     * exist); otherwise it shows the skeleton on an empty page, or the refresh spinner over
     * existing tracks, before queuing the load.
     */
    public void reload(boolean force) {
        MusicRepository mp = App.instance != null ? App.instance.playbackController : null;
        if (mp == null) {
            hasSession = false;
            loadState = LoadResult.failure(3);
            refreshView();
            return;
        }
        if (tracks.isEmpty()) { hasSession = true; loadState = null; refreshView(); } else loader.setRefreshing(true);
        AppExecutors.ioExecutor.execute(new SettingWriteTask(this, mp, force, 0));
    }

    /**
     * The order of checks matters: the skeleton wins, then the error view but only with no tracks,
     * and otherwise the list; for example, a failure with 3 cached tracks still shows the list.
     */
    public void refreshView() {
        if (hasSession) {
            container.removeAllViews();
            container.addView(StateViews.skeleton(uiFactory), new FrameLayout.LayoutParams(-1, -1));
            return;
        }
        if (loadState != null && tracks.isEmpty()) {
            container.removeAllViews();
            container.addView(StateViews.errorState(uiFactory, loadState, () -> reload(true)), new FrameLayout.LayoutParams(-1, -1));
            return;
        }
        // The loader is moved only when it is not already in the frame, and it is first removed
        // from any old parent because a View may have only one parent and addView would throw.
        if (loader.getParent() != container) {
            container.removeAllViews();
            if (loader.getParent() instanceof ViewGroup pg) pg.removeView(loader);
            container.addView(loader, new FrameLayout.LayoutParams(-1, -1));
        }
        // A full rebind also rebuilds the header, so the play-all count tracks the new list.
        adapter.notifyDataSetChanged();
    }

    /**
     * The range starts at 1 to skip the header; with 4 tracks, positions 1 to 4 are rebound.
     */
    public void applyPlayState(ResolveResult state) {
        playState = state != null ? state : ResolveResult.empty();
        if (changeTracker.hasChanged(this.playState) && !tracks.isEmpty()) adapter.notifyItemRangeChanged(1, tracks.size());
    }

    /**
     * Serves both the header and the empty-state row; the header's contents are rebuilt on every
     * bind.
     */
    public static final class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(LinearLayout v) { super(v); }
    }

    public static final class TrackHolder extends RecyclerView.ViewHolder {
        /**
         * Keeps the row views and the divider above them, so a rebind only updates them.
         */
        public final TrackRowFactory.TrackRowViews binding; public final View divider;
        public TrackHolder(LinearLayout v, TrackRowFactory.TrackRowViews b, View d) { super(v); this.binding = b; this.divider = d; }
    }

    /**
     * View types: 0 is the header, 1 is a track row, 2 is the empty-state row.
     */
    public final class DailyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final DailyPage page = DailyPage.this;

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                // The header column starts empty and is filled in onBindViewHolder.
                LinearLayout h = uiFactory.verticalColumn(); h.setLayoutParams(new RecyclerView.LayoutParams(-1, -2)); return new EmptyHolder(h);
            }
            if (viewType == 2) {
                // The empty-state row is built fully at creation, and its button forces a reload.
                LinearLayout empty = uiFactory.verticalColumn(); empty.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                empty.addView(StateViews.emptyState(uiFactory, R.string.empty_title, R.string.daily_empty_hint, R.string.daily_refresh, () -> reload(true)));
                return new EmptyHolder(empty);
            }
            // Each track card stacks a divider above the row views.
            var binding = TrackRowFactory.createTrackRow(uiFactory, true, false);
            var card = uiFactory.verticalColumn(); card.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            var divider = TrackRowFactory.createDivider(uiFactory);
            card.addView(divider);
            card.addView(binding.root, new LinearLayout.LayoutParams(-1, -2));
            return new TrackHolder(card, binding, divider);
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                // Clearing first is needed because the same header holder can be bound again, and
                // without it the hero would be added twice.
                LinearLayout h = (LinearLayout) holder.itemView; h.removeAllViews(); uiFactory.setPaddingRes(h, R.dimen.space_md, R.dimen.space_12);
                var hero = uiFactory.imageHeader(R.drawable.emilia_banner_bg, R.dimen.radius_card, 244, 196, 72, GradientDrawable.Orientation.LEFT_RIGHT);
                var content = uiFactory.verticalColumn(); uiFactory.padCard(content);
                // The calendar uses the device's default zone; MONTH is zero-based, so March gives
                // 2, shown as 3.
                Calendar cal = Calendar.getInstance();
                int todayDay = cal.get(Calendar.DAY_OF_MONTH);
                int todayMonth = cal.get(Calendar.MONTH) + 1;
                var topRow = uiFactory.horizontalRow();
                var badge = uiFactory.verticalColumn(); badge.setGravity(Gravity.CENTER);
                badge.setBackground(uiFactory.strokedBackground(R.color.card, R.color.outline_soft, R.dimen.radius_card));
                badge.setElevation(uiFactory.dimension(R.dimen.elevation_card)); uiFactory.setPaddingRes(badge, R.dimen.space_14, R.dimen.space_sm);
                // Locale.ROOT keeps plain two-digit digits, for example day 7 becomes "07".
                var dayText = uiFactory.styledText(String.format(Locale.ROOT, "%02d", todayDay), R.dimen.text_hero, R.color.accent);
                dayText.setTypeface(null, Typeface.BOLD); badge.addView(dayText);
                badge.addView(uiFactory.styledText(uiFactory.context.getString(R.string.daily_month_format, todayMonth), R.dimen.text_micro, R.color.secondary));
                var badgeLp = new LinearLayout.LayoutParams(-2, -2); badgeLp.rightMargin = uiFactory.dimension(R.dimen.space_md);
                topRow.addView(badge, badgeLp);
                var titleColumn = uiFactory.verticalColumn();
                titleColumn.addView(uiFactory.title(uiFactory.context.getString(R.string.discover_daily_recommend)));
                var subLp = new LinearLayout.LayoutParams(-1, -2); subLp.topMargin = uiFactory.dimension(R.dimen.space_xs);
                titleColumn.addView(uiFactory.captionRes(R.string.discover_daily_subtitle), subLp);
                topRow.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1));
                content.addView(topRow);
                var actionRow = uiFactory.horizontalRow();
                var actionLp = new LinearLayout.LayoutParams(-1, -2); actionLp.topMargin = uiFactory.dimension(R.dimen.space_12);
                // The label uses the count at bind time, while the click reads the tracks field
                // when pressed and queues it from index 0.
                var playAllButton = uiFactory.primaryButton(uiFactory.context.getString(R.string.play_all_count, tracks.size()), R.drawable.ic_play, () -> {
                    MusicPlayerController mp = App.instance != null ? App.instance.player : null;
                    if (mp != null && !tracks.isEmpty()) mp.setQueue(tracks, 0);
                });
                var playAllLp = new LinearLayout.LayoutParams(0, -2, 1); playAllLp.rightMargin = uiFactory.dimension(R.dimen.space_sm);
                actionRow.addView(playAllButton, playAllLp);
                var refreshButton = uiFactory.secondaryButtonRes(R.string.daily_refresh, R.drawable.ic_refresh, () -> reload(true));
                refreshButton.setBackground(uiFactory.rippleBackground(uiFactory.strokedBackground(R.color.card, R.color.outline_soft, R.dimen.radius_pill)));
                refreshButton.setElevation(uiFactory.dimension(R.dimen.elevation_card));
                actionRow.addView(refreshButton, new LinearLayout.LayoutParams(-2, -2));
                content.addView(actionRow, actionLp);
                hero.addView(content, new FrameLayout.LayoutParams(-1, -2));
                h.addView(hero, new LinearLayout.LayoutParams(-1, -2));
                return;
            }
            if (getItemViewType(position) == 1) {
                // The header takes position 0, so position 1 maps to track 0.
                int trackIdx = position - 1;
                var track = tracks.get(trackIdx);
                TrackHolder holder2 = (TrackHolder) holder;
                // The first track hides its divider, so no line sits directly under the header.
                holder2.divider.setVisibility(trackIdx > 0 ? View.VISIBLE : View.GONE);
                // A tap queues the whole list starting at this track, and the overflow action
                // opens the track menu for it.
                TrackRowFactory.bindTrackRow(uiFactory, holder2.binding, track, trackIdx, playState, false, false, () -> { MusicPlayerController mp = App.instance != null ? App.instance.player : null; if (mp != null && !tracks.isEmpty()) mp.setQueue(tracks, trackIdx); }, null,
                        () -> TrackMenu.showTrackMenu(uiFactory, host, track, null, null));
            }
        }

        /**
         * Example: no tracks gives 2 items (header and empty row); 5 tracks give 6.
         */
        @Override public int getItemCount() { return 1 + (tracks.isEmpty() ? 1 : tracks.size()); }
        @Override public int getItemViewType(int position) {
            if (position == 0) return 0;
            return tracks.isEmpty() ? 2 : 1;
        }
    }
}
