/*
 * Builds the recent-plays page: a toolbar with a clear button, then a frame that shows a skeleton,
 * an empty state or a RecyclerView of tracks under a play-all header. Loading runs through
 * RecentHistoryTask on the IO executor, and the fetched list is posted back as an ActionRunnable.
 * While resumed, the page registers itself with the player so that state changes repaint the
 * highlight of the track rows. onPause and onDestroy unregister it, and the subscribed flag keeps
 * adding and removing paired. hostReady decides which of the three views renderContent shows.
 */
package app.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.discover.ActionCallback;
import app.discover.ActionRunnable;
import app.discover.DispatchRunnable;
import app.discover.TrackRowFactory;
import app.playback.MusicRepository;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;
import app.ui.SheetContent;
import app.ui.StateViews;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.util.Collections;
import java.util.List;

// 최근 재생 목록 화면.
public final class RecentSection implements SheetContent, ResolveCallback {
    public final LinearLayout root;
    public final FrameLayout contentFrame;
    public final RecyclerView recycler;
    public final RecentAdapter adapter;
    public final UiBuilder ui;
    public final HostActivity listener;

    /**
     * Empty until a load result arrives, so at first the adapter reports only the header row.
     */
    public List<MusicModels.CanonicalTrack> tracks = Collections.emptyList();
    /**
     * While true, renderContent shows only the skeleton. It is set to false when no controller is
     * available, and onResume retries the load in that state.
     */
    public boolean hostReady = true;
    /**
     * Never null, because applyPlayerState replaces null with ResolveResult.empty().
     */
    public ResolveResult playerState = ResolveResult.empty();
    public final UiHelpers.ChangeTracker diffHelper = new UiHelpers.ChangeTracker();
    public boolean destroyed;
    // Whether this section is registered as a player listener.
    public boolean subscribed;

    public RecentSection(HostActivity listener, UiBuilder ui) {
        this.ui = ui;
        this.listener = listener;

        // 우측 액션: 최근 재생 기록 전체 삭제(확인 후).
        ImageView clearAction = ui.backIcon(R.drawable.ic_trash, R.string.recent_clear,
                new RecentClearAction(this, 2));

        root = ui.pageColumn();
        // Without a host, the toolbar is built with a null callback instead of an ActionCallback.
        if (listener != null) {
            root.addView(ui.toolbarRes(R.string.recent_title, new ActionCallback(listener, 4), clearAction));
        } else {
            root.addView(ui.toolbarRes(R.string.recent_title, null, clearAction));
        }

        contentFrame = new FrameLayout(ui.context);

        recycler = new RecyclerView(ui.context);
        recycler.setLayoutManager(new LinearLayoutManager(ui.context, RecyclerView.VERTICAL, false));
        // Bottom padding with clipToPadding off lets the last row scroll above the space_xl gap
        // instead of being cut off at the padding.
        recycler.setClipToPadding(false);
        recycler.setPadding(0, 0, 0, ui.dimension(R.dimen.space_xl));
        adapter = new RecentAdapter();
        recycler.setAdapter(adapter);

        // Height 0 with weight 1 gives the content frame all the height left under the toolbar.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        root.addView(UiHelpers.setupContentContainer(ui, contentFrame), scrollLp);

        // The first load starts here, so the skeleton appears at once when a controller exists.
        loadTracks(true);
    }

    @Override
    public LinearLayout getContainer() { return root; }

    @Override
    public void onPause() {
        // The subscribed check makes removal happen once, even when onPause is followed by
        // onDestroy.
        if (subscribed) {
            subscribed = false;
            if (App.instance != null && App.instance.player != null) App.instance.player.removeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (subscribed) {
            subscribed = false;
            if (App.instance != null && App.instance.player != null) App.instance.player.removeListener(this);
        }
    }

    @Override
    public void onResume() {
        // Keep player-state listener attached for live highlight refresh.
        MusicPlayerController c = App.instance != null ? App.instance.player : null;
        if (c != null) {
            // The current snapshot is applied before subscribing, so the highlight is correct even
            // if no change event follows.
            applyPlayerState(c.snapshotState());
            if (!subscribed) {
                c.addListener(this);
                subscribed = true;
            }
        }
        // A start that found no controller is retried on each resume. checkHost is true only when
        // no tracks are held, so an existing list is not replaced by the skeleton.
        if (!hostReady) loadTracks(tracks.isEmpty());
    }

    // --- ResolveCallback (playback-state changes drive highlight rebinds) ---

    @Override
    public void onResult(ResolveResult state) {
        // Player listeners can fire off the main thread; adapter must only rebind on UI.
        AppExecutors.postToMain(new ActionRunnable(this, state, 12));
    }

    /**
     * With no controller, hostReady turns false and the current tracks or the empty state are
     * rendered. With checkHost true, the skeleton replaces the content before the fetch; with
     * false, the current view stays while the fresh list is fetched.
     */
    public void loadTracks(boolean checkHost) {
        MusicRepository controller = App.instance != null ? App.instance.playbackController : null;
        if (controller == null) {
            hostReady = false;
            renderContent();
            return;
        }
        if (checkHost) {
            hostReady = true;
            renderContent();
        }
        AppExecutors.ioExecutor.execute(new RecentHistoryTask(this, controller, 1));
    }

    /**
     * Checks in order: skeleton while hostReady, empty state with no tracks, otherwise the list.
     */
    public void renderContent() {
        if (hostReady) {
            contentFrame.removeAllViews();
            contentFrame.addView(StateViews.skeleton(ui),
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        if (tracks.isEmpty()) {
            contentFrame.removeAllViews();
            contentFrame.addView(StateViews.emptyState(ui, R.string.empty_title, R.string.recent_empty,
                    0, null),
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        // The recycler is re-added only when it is not already in the frame, so a refresh of a
        // shown list only notifies the adapter.
        if (recycler.getParent() != contentFrame) {
            contentFrame.removeAllViews();
            contentFrame.addView(recycler, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        adapter.notifyDataSetChanged();
    }

    public void applyPlayerState(ResolveResult state) {
        playerState = state != null ? state : ResolveResult.empty();
        // hasChanged lets a repeated identical state skip the repaint; with no tracks there are no
        // rows to repaint.
        if (diffHelper.hasChanged(playerState) && !tracks.isEmpty()) {
            // Repaint only the track rows at positions 1..size(); the header stays.
            adapter.notifyItemRangeChanged(1, tracks.size());
        }
    }

    // --- Multi-type adapter (header + track rows) ---

    public final class RecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final RecentSection owner = RecentSection.this;

        /**
         * Position 0 is always the header, so positions are shifted by one: position 3 shows
         * tracks.get(2).
         */
        @Override public int getItemCount() { return 1 + tracks.size(); }

        @Override public int getItemViewType(int position) { return position == 0 ? TYPE_HEADER : TYPE_CARD; }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                LinearLayout headerRow = ui.horizontalRow();
                ui.setPaddingRes(headerRow, R.dimen.space_md, R.dimen.space_sm);
                headerRow.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The count in the label is read when the header holder is created;
                // onBindViewHolder does not update it.
                headerRow.addView(ui.primaryButton(
                        ui.context.getString(R.string.play_all_count, tracks.size()),
                        R.drawable.ic_play,
                        new DispatchRunnable(this, 0, 2)),
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new HeaderViewHolder(headerRow);
            }

            TrackRowFactory.TrackRowViews trackHolder = TrackRowFactory.createTrackRow(ui, true, false);
            // Divider + row wrapped in a LinearLayout host so onCreateViewHolder can return
            // a single RecyclerView.ViewHolder per type.
            LinearLayout item = ui.verticalColumn();
            item.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View divider = TrackRowFactory.createDivider(ui);
            item.addView(divider);
            item.addView(trackHolder.root, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new TrackViewHolder(item, trackHolder, divider);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header rows have nothing to bind here.
            if (getItemViewType(position) != TYPE_CARD) return;
            int trackIndex = position - 1;
            MusicModels.CanonicalTrack track = tracks.get(trackIndex);
            RecentSection.TrackViewHolder th = (RecentSection.TrackViewHolder) holder;
            // Hide divider above the first track row.
            th.actionView.setVisibility(trackIndex > 0 ? View.VISIBLE : View.GONE);
            // trackIndex rather than the adapter position goes to bindTrackRow and to the
            // DispatchRunnable, so the row and its tap both use the zero-based track position.
            TrackRowFactory.bindTrackRow(ui, th.trackHolder, track, trackIndex,
                    playerState, false, false,
                    new DispatchRunnable(this, trackIndex, 2),
                    null,
                    new ActionRunnable(this, track, 13));
        }
    }

    /**
     * These view-type ids are returned by getItemViewType and checked when rows are created and bound.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CARD = 1;

    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(LinearLayout root) { super(root); }
    }

    /**
     * Holds the track row views and the divider that onCreateViewHolder created with them, so
     * binding can reach both directly.
     */
    public static final class TrackViewHolder extends RecyclerView.ViewHolder {
        public final TrackRowFactory.TrackRowViews trackHolder;
        /**
         * This holds the divider view that onBindViewHolder hides for the first track.
         */
        public final View actionView;
        public TrackViewHolder(LinearLayout item, TrackRowFactory.TrackRowViews trackHolder, View actionView) {
            super(item);
            this.trackHolder = trackHolder;
            this.actionView = actionView;
        }
    }
}
