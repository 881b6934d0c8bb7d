/*
 * Builds and drives a scrollable detail screen for one track collection, with kind codes set by
 * the factories: 1 playlist summary, 2 stored user playlist, 3 chart, 4 album, 5 artist.
 * loadTracks fetches data on the I/O executor and applies it on the main thread, where tracks and
 * the filter text are turned into filteredTracks. TrackAdapter lays these out as a header, a
 * filter row, track rows or one empty row, and an artist album strip. Player updates arrive
 * through onResult and only rebind track rows. Selection mode keeps chosen canonical ids in
 * selectedIds and feeds the bottom batch bar's download and collect actions.
 */
package app.discover;

import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.playback.MusicRepository;
import app.playback.ResolveResult;
import app.playback.ResolveCallback;
import app.player.ui.StreamResolver;
import app.result.LoadResult;
import app.ui.CoverOutline;
import app.ui.ImageLoader;
import app.ui.PullToRefreshLayout;
import app.ui.SheetContent;
import app.ui.StateViews;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Detail page for playlists, user playlists, charts, albums and artists.
 */
public final class DetailPage implements SheetContent, ResolveCallback {

    public final UiBuilder uiFactory;
    public final HostActivity actions;
    public final LinearLayout rootView;
    public final TrackAdapter adapter;
    /**
     * Decides in applyPlayState whether a new player state is worth rebinding the track rows.
     */
    public final UiHelpers.ChangeTracker changeTracker = new UiHelpers.ChangeTracker();

    /**
     * Kind code chosen by the factory methods; it picks the loader in loadTracks, enables removal
     * and deletion for 2, and the cropped cover and album strip for 5.
     */
    public final int kind;
    /**
     * Never null: the constructor replaces null with an empty string, and kinds 4 and 5 fail with
     * code 3 when it is empty.
     */
    public final String itemId;
    public final String sourceId;
    /**
     * Only set for kind 2; it supplies the database id for loading, track removal and deletion.
     */
    public final PlaylistEntity playlist;

    public String title;
    public String subtitle;
    public String description;
    public String coverUrl;
    /**
     * Toggled by tapping the description; switches its limit between 2 and 12 lines.
     */
    public boolean expandedDescription;

    /**
     * Full loaded list; it keeps its value when a reload fails, so the previous tracks stay on
     * screen.
     */
    public List<MusicModels.CanonicalTrack> tracks = Collections.emptyList();
    /**
     * Always derived from tracks and filterText through UiHelpers.filterTracks and recomputed
     * whenever either changes; the adapter maps track rows to indexes in this list.
     */
    public List<MusicModels.CanonicalTrack> filteredTracks = Collections.emptyList();
    /**
     * Only fetched for kind 5, and only replaced by a successful non-empty album result.
     */
    public List<MusicModels.AlbumSummary> albums = Collections.emptyList();
    /**
     * Canonical ids of chosen tracks; being a set, adding an id twice has no effect.
     */
    public final LinkedHashSet<String> selectedIds = new LinkedHashSet<>();
    public boolean selectionMode;
    public String filterText = "";
    /**
     * Starts true so refreshContent shows the skeleton until the first load result is applied.
     */
    public boolean loading = true;
    /**
     * Non-null after a failed load; refreshContent shows it as an error view only when both tracks
     * and albums are empty.
     */
    public LoadResult<?> emptyState;
    /**
     * Set by onDestroy; posted load results check it and drop themselves so a closed page is not
     * updated.
     */
    public boolean stopped;
    public ResolveResult playState = ResolveResult.empty();
    /**
     * Prevents adding this page to the player's listeners twice when onResume runs repeatedly.
     */
    public boolean registered;

    public final LinearLayout headerView;
    public final FrameLayout contentContainer;
    public final PullToRefreshLayout loadingView;
    public final LinearLayout batchBar;
    public final TextView selectedCountText;
    public final TextView selectAllText;

    public DetailPage(
            UiBuilder uiFactory,
            HostActivity actions,
            int kind,
            String itemId,
            String sourceId,
            PlaylistEntity playlist,
            String title,
            String subtitle,
            String description,
            String coverUrl,
            List<MusicModels.CanonicalTrack> initialTracks,
            List<MusicModels.AlbumSummary> initialAlbums
    ) {
        this.uiFactory = uiFactory;
        this.actions = actions;
        this.kind = kind;
        // All text inputs are turned into empty strings when null, so later code can call isEmpty
        // without null checks.
        this.itemId = itemId != null ? itemId : "";
        this.sourceId = sourceId != null ? sourceId : "";
        this.playlist = playlist;
        this.title = title != null ? title : "";
        this.subtitle = subtitle != null ? subtitle : "";
        this.description = description != null ? description : "";
        this.coverUrl = coverUrl != null ? coverUrl : "";

        rootView = uiFactory.pageColumn();

        // The delete icon only appears for user playlists (kind 2) whose type is not FAVORITE;
        // every other page gets an empty action array.
        View[] headerActions = kind == 2 && playlist != null && !"FAVORITE".equals(playlist.type)
                ? new View[] { uiFactory.backIcon(R.drawable.ic_trash, R.string.delete, this::onDeletePlaylist) }
                : new View[0];
        headerView = uiFactory.toolbar(this.title, () -> actions.popPage(), headerActions);
        rootView.addView(headerView);

        contentContainer = new FrameLayout(uiFactory.context);
        RecyclerView listView = new RecyclerView(uiFactory.context);
        listView.setLayoutManager(new LinearLayoutManager(uiFactory.context, RecyclerView.VERTICAL, false));
        // Clip-to-padding off plus the bottom padding lets the last row scroll clear of the bottom
        // edge.
        listView.setClipToPadding(false);
        listView.setPadding(0, 0, 0, uiFactory.dimension(R.dimen.space_xl));
        adapter = new TrackAdapter();
        listView.setAdapter(adapter);
        // The pull-to-refresh wrapper, not the bare list, is what gets placed in contentContainer;
        // pulling calls loadTracks.
        loadingView = new PullToRefreshLayout(uiFactory, listView, this::onRefresh);
        // Zero height with weight 1 makes the content area take all height left between the
        // toolbar and the batch bar.
        rootView.addView(UiHelpers.setupContentContainer(uiFactory, contentContainer),
                new LinearLayout.LayoutParams(-1, 0, 1));

        batchBar = uiFactory.horizontalRow();
        batchBar.setBackgroundColor(uiFactory.color(R.color.card));
        uiFactory.setPaddingRes(batchBar, R.dimen.space_md, R.dimen.space_sm);
        // Hidden until setSelectionMode(true) shows it.
        batchBar.setVisibility(android.view.View.GONE);
        selectedCountText = uiFactory.styledText("", R.dimen.text_caption, R.color.text_secondary);
        selectAllText = uiFactory.secondaryButtonRes(R.string.collection_select_all, 0, this::onSelectAllClicked);
        batchBar.addView(selectedCountText, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2);
        gap.rightMargin = uiFactory.dimension(R.dimen.space_6);
        batchBar.addView(selectAllText, gap);
        TextView offlineBtn = uiFactory.textButtonRes(R.string.collection_batch_offline, this::onDownloadSelected);
        LinearLayout.LayoutParams gap2 = new LinearLayout.LayoutParams(-2, -2);
        gap2.rightMargin = uiFactory.dimension(R.dimen.space_6);
        batchBar.addView(offlineBtn, gap2);
        LinearLayout.LayoutParams w2 = new LinearLayout.LayoutParams(-2, -2);
        batchBar.addView(uiFactory.primaryButtonRes(R.string.collection_batch_collect, 0, this::onCollectSelected), w2);
        rootView.addView(batchBar, new LinearLayout.LayoutParams(-1, -2));

        // Runs last because loadTracks and attachListView touch the views and adapter built above.
        // With no preloaded data a fetch starts; otherwise the given lists are shown at once and
        // no load runs.
        if (initialTracks.isEmpty() && initialAlbums.isEmpty()) {
            loadTracks();
        } else {
            tracks = initialTracks;
            albums = initialAlbums;
            filteredTracks = UiHelpers.filterTracks(filterText, tracks);
            loading = false;
            attachListView();
        }
    }

    // -- static factory methods ---------------------------------------------------

    public static DetailPage createFromChart(UiBuilder ui, HostActivity actions, MusicModels.ChartSummary chart) {
        // The chart's update frequency becomes the subtitle, and the chart's own subtitle becomes
        // the description text.
        return new DetailPage(ui, actions, 3,
                chart.id, chart.sourceId, null, chart.title,
                chart.updateFrequency, chart.subtitle, chart.coverUrl,
                Collections.emptyList(), Collections.emptyList());
    }

    public static DetailPage createFromSummary(UiBuilder ui, HostActivity actions, MusicModels.PlaylistSummary summary) {
        // Playlist summaries show their creator as the subtitle.
        return new DetailPage(ui, actions, 1,
                summary.id, summary.sourceId, null, summary.title,
                summary.creator, summary.description, summary.coverUrl,
                Collections.emptyList(), Collections.emptyList());
    }

    public static DetailPage createFromEntity(UiBuilder ui, HostActivity actions, PlaylistEntity playlist) {
        // The subtitle is a fixed label chosen by playlist type; the database id becomes the
        // string itemId and sourceId is left empty.
        String sub = "FAVORITE".equals(playlist.type)
                ? ui.context.getString(R.string.mine_favorites)
                : ui.context.getString(R.string.mine_user_playlists);
        return new DetailPage(ui, actions, 2,
                String.valueOf(playlist.id), "", playlist, playlist.name,
                sub, playlist.description != null ? playlist.description : "",
                playlist.coverUrl != null ? playlist.coverUrl : "",
                Collections.emptyList(), Collections.emptyList());
    }

    // -- Kind 4: Album / Kind 5: Artist ------------------------------------------

    public static DetailPage createAlbum(UiBuilder ui, HostActivity actions,
                                          String albumId, String albumName,
                                          String subtitle, String coverUrl) {
        // Albums have no source id or description; a missing id makes loadTracks fail with code 3.
        return new DetailPage(ui, actions, 4,
                albumId != null ? albumId : "",
                "",
                null,
                albumName != null ? albumName : "",
                subtitle != null ? subtitle : "",
                "",
                coverUrl != null ? coverUrl : "",
                Collections.emptyList(), Collections.emptyList());
    }

    public static DetailPage createArtist(UiBuilder ui, HostActivity actions,
                                           String artistId, String artistName,
                                           String coverUrl) {
        // Artist pages start with no subtitle; albums are fetched alongside top tracks in
        // loadTracks.
        return new DetailPage(ui, actions, 5,
                artistId != null ? artistId : "",
                "",
                null,
                artistName != null ? artistName : "",
                "",
                "",
                coverUrl != null ? coverUrl : "",
                Collections.emptyList(), Collections.emptyList());
    }

    // -- SheetContent interface --------------------------------------------------

    @Override
    public LinearLayout getContainer() {
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves selection mode and reports the press as handled; otherwise returns
        // false so the host handles it.
        if (selectionMode) {
            setSelectionMode(false);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        App app = App.instance;
        MusicPlayerController pc = app != null ? app.player : null;
        // Registration is paired with onPause and onDestroy through the registered flag.
        if (pc != null && !registered) {
            pc.addListener(this);
            registered = true;
        }
        // A user playlist re-reads its tracks on every resume after the first load, so changes
        // made elsewhere appear; other kinds, and a kind 2 page still loading, only resync the
        // current play state.
        if (kind == 2 && !loading) {
            loadTracks();
        } else if (pc != null) {
            applyPlayState(pc.snapshotState());
        }
    }

    @Override
    public void onPause() {
        if (registered) {
            registered = false;
            App app = App.instance;
            MusicPlayerController pc = app != null ? app.player : null;
            if (pc != null) pc.removeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // Set before unregistering so any load result already posted to the main thread is
        // ignored.
        stopped = true;
        if (registered) {
            registered = false;
            App app = App.instance;
            MusicPlayerController pc = app != null ? app.player : null;
            if (pc != null) pc.removeListener(this);
        }
        loadingView.cancelRefresh();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the header row at position 0 is rebound; track rows are left as they are.
        adapter.notifyItemRangeChanged(0, 1);
    }

    // -- ResolveCallback ----------------------------------------------------------

    @Override
    public void onResult(ResolveResult state) {
        // applyPlayState touches the adapter, so it is always run on the main thread, whatever
        // thread delivered the state.
        AppExecutors.postToMain(() -> applyPlayState(state));
    }

    // -- data loading ---------------------------------------------------------------

    private void onRefresh() {
        loadTracks();
    }

    /**
     * Loads this page's tracks, and for artists also albums, on the I/O executor, then applies the
     * result on the main thread. With no repository it fails at once with code 3 and starts no
     * background work.
     */
    public void loadTracks() {
        App app = App.instance;
        MusicRepository playback = app != null ? app.playbackController : null;
        if (playback == null) {
            loading = false;
            emptyState = LoadResult.failure(3);
            refreshContent();
            return;
        }
        // An empty list shows the full skeleton; an existing list stays visible with only the
        // pull-to-refresh spinner shown.
        if (tracks.isEmpty()) {
            loading = true;
            emptyState = null;
            refreshContent();
        } else {
            loadingView.setRefreshing(true);
        }
        AppExecutors.ioExecutor.execute(() -> {
            // The album fetch runs first and only for artists with a non-empty id; null here means
            // the current albums are kept.
            LoadResult<List<MusicModels.AlbumSummary>> freshAlbums =
                    (kind == 5 && !itemId.isEmpty())
                        ? playback.loadArtistAlbums(itemId)
                        : null;
            LoadResult<List<MusicModels.CanonicalTrack>> result;

            switch (kind) {
                // User playlists come from the local database; a missing DAO or playlist gives an
                // empty success, which shows the empty row rather than an error.
                case 2: {
                    com.zalveria.data.MusicDao dao = StreamResolver.getMusicDao();
                    if (dao != null && playlist != null) {
                        result = LoadResult.success(playback.toCanonicalTracks(dao.getTracksInPlaylist(playlist.id)));
                    } else {
                        result = LoadResult.success(Collections.emptyList());
                    }
                    break;
                }
                case 1:
                    result = playback.getPlaylistTracks(itemId, sourceId);
                    break;
                case 3:
                    result = playback.getRankingTracks(itemId, sourceId);
                    break;
                case 4: {
                    if (!itemId.isEmpty()) {
                        result = playback.loadAlbumTracks(itemId);
                    } else {
                        result = LoadResult.failure(3);
                    }
                    break;
                }
                case 5: {
                    if (!itemId.isEmpty()) {
                        result = playback.loadArtistTopTracks(itemId);
                    } else {
                        result = LoadResult.failure(3);
                    }
                    break;
                }
                // Unknown kind codes fail with code 3.
                default:
                    result = LoadResult.failure(3);
                    break;
            }

            // Effectively final copy so the main-thread lambda can capture the result.
            LoadResult<List<MusicModels.CanonicalTrack>> finalResult = result;
            AppExecutors.postToMain(() -> {
                // The page was destroyed while loading; nothing is touched.
                if (stopped) return;
                loading = false;
                loadingView.setRefreshing(false);
                if (finalResult.isSuccess()) {
                    tracks = finalResult.value;
                    emptyState = null;
                } else {
                    // On failure tracks keep their old value; only the error state changes.
                    emptyState = LoadResult.failure(finalResult.code);
                }
                // A failed or empty album fetch leaves the previous albums in place.
                if (freshAlbums != null && freshAlbums.isSuccess() && !freshAlbums.value.isEmpty()) {
                    albums = freshAlbums.value;
                }
                // Re-filtered with the current filter text, so a query typed during the load still
                // applies.
                filteredTracks = UiHelpers.filterTracks(filterText, tracks);
                refreshContent();
            });
        });
    }

    // -- rendering -----------------------------------------------------------------

    public void refreshContent() {
        // Three states in order: skeleton while loading, error view when the last load failed and
        // nothing is left to show, otherwise the list. Example: a failed reload with 20 old tracks
        // skips the error view and keeps the list.
        if (loading) {
            contentContainer.removeAllViews();
            contentContainer.addView(StateViews.skeleton(uiFactory),
                    new FrameLayout.LayoutParams(-1, -1));
        } else if (emptyState != null && tracks.isEmpty() && albums.isEmpty()) {
            contentContainer.removeAllViews();
            contentContainer.addView(
                    StateViews.errorState(uiFactory, emptyState, this::loadTracks),
                    new FrameLayout.LayoutParams(-1, -1));
        } else {
            attachListView();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Makes the pull-to-refresh wrapper the only child of contentContainer if it is not already
     * there, then refreshes every row.
     */
    public void attachListView() {
        android.view.View listHost = loadingView;
        if (listHost.getParent() != contentContainer) {
            contentContainer.removeAllViews();
            // A view can have only one parent, so it is detached from any other parent before
            // being added.
            if (listHost.getParent() instanceof ViewGroup)
                ((ViewGroup) listHost.getParent()).removeView(listHost);
            contentContainer.addView(listHost, new FrameLayout.LayoutParams(-1, -1));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A null state is replaced with the empty result. Only track rows are rebound: they start at
     * position 2 when the filter row exists (tracks non-empty) and at 1 otherwise. Example: 30
     * tracks filtered to 4 rebinds positions 2 to 5.
     */
    public void applyPlayState(ResolveResult state) {
        playState = state != null ? state : ResolveResult.empty();
        if (changeTracker.hasChanged(playState) && !filteredTracks.isEmpty()) {
            int offset = tracks.isEmpty() ? 1 : 2;
            adapter.notifyItemRangeChanged(offset, filteredTracks.size());
        }
    }

    // -- selection mode ----------------------------------------------------------

    public void setSelectionMode(boolean enabled) {
        // Returns early when the mode is unchanged, so a repeated call does not wipe an existing
        // selection.
        if (selectionMode == enabled) return;
        selectionMode = enabled;
        // Entering or leaving the mode always starts from an empty selection.
        selectedIds.clear();
        batchBar.setVisibility(enabled ? android.view.View.VISIBLE : android.view.View.GONE);
        updateSelectionHeader();
        // Position 0 is rebound so the header's manage button switches between its batch and
        // cancel labels.
        adapter.notifyItemRangeChanged(0, 1);
        if (!filteredTracks.isEmpty()) {
            int offset = tracks.isEmpty() ? 1 : 2;
            adapter.notifyItemRangeChanged(offset, filteredTracks.size());
        }
    }

    /**
     * Everything counts as selected when the selected count equals the number of visible, filtered
     * tracks; with nothing visible the label stays on select all.
     */
    public void updateSelectionHeader() {
        selectedCountText.setText(uiFactory.context.getString(R.string.collection_selected_count, selectedIds.size()));
        boolean allSelected = !filteredTracks.isEmpty() && selectedIds.size() == filteredTracks.size();
        selectAllText.setText(allSelected ? R.string.collection_deselect_all : R.string.collection_select_all);
    }

    /**
     * Walks the full track list, not the filtered one, so results follow list order and include
     * selected tracks hidden by the current filter; null tracks are skipped.
     */
    public List<MusicModels.CanonicalTrack> getSelectedTracks() {
        if (selectedIds.isEmpty()) return Collections.emptyList();
        List<MusicModels.CanonicalTrack> result = new ArrayList<>();
        for (MusicModels.CanonicalTrack track : tracks) {
            if (track != null && selectedIds.contains(track.canonicalId)) result.add(track);
        }
        return result;
    }

    // -- bulk actions ------------------------------------------------------------

    private void onSelectAllClicked() {
        // Does nothing while the page has no tracks. When the selected count equals the visible
        // count the selection is cleared; otherwise every visible track with a non-empty id is
        // added. Example: 5 visible with 2 selected becomes 5 selected, and the label turns to
        // deselect all.
        if (tracks.isEmpty()) return;
        if (selectedIds.size() == filteredTracks.size()) {
            selectedIds.clear();
        } else {
            for (MusicModels.CanonicalTrack track : filteredTracks) {
                if (track != null && !track.canonicalId.isEmpty()) selectedIds.add(track.canonicalId);
            }
        }
        updateSelectionHeader();
        if (!filteredTracks.isEmpty()) {
            int offset = tracks.isEmpty() ? 1 : 2;
            adapter.notifyItemRangeChanged(offset, filteredTracks.size());
        }
    }

    /**
     * Both batch actions show a hint toast instead of acting when nothing is selected.
     */
    private void onDownloadSelected() {
        List<MusicModels.CanonicalTrack> list = getSelectedTracks();
        if (list.isEmpty()) { UiHelpers.showToastResource(uiFactory.context, R.string.collection_dialog_select_first); return; }
        actions.downloadTracks(list);
        UiHelpers.showToastResource(uiFactory.context, R.string.collection_toast_downloaded);
    }

    private void onCollectSelected() {
        List<MusicModels.CanonicalTrack> list = getSelectedTracks();
        if (list.isEmpty()) { UiHelpers.showToastResource(uiFactory.context, R.string.collection_dialog_select_first); return; }
        // Hands this page to CollectionActionTask with action code 6 and runs it directly on the
        // calling thread.
        new CollectionActionTask(this, 6).run();
    }

    /**
     * Repeats the header's rule that FAVORITE playlists cannot be deleted; the host action only
     * runs after the dialog is confirmed.
     */
    private void onDeletePlaylist() {
        if (playlist == null || "FAVORITE".equals(playlist.type)) return;
        app.ui.DialogUtils.showMessageDialog(uiFactory,
                uiFactory.context.getString(R.string.delete_playlist_title, playlist.name),
                uiFactory.context.getString(R.string.delete_playlist_message), R.string.delete, true,
                () -> actions.collectionAction(e -> {
                    if (e.isSuccess()) {
                        UiHelpers.showToastResource(uiFactory.context, R.string.delete_playlist_success);
                    } else {
                        new android.app.AlertDialog.Builder(uiFactory.context)
                                .setMessage(e.message)
                                .setPositiveButton(R.string.dialog_ok, null)
                                .show();
                    }
                }, playlist.id, 2, null));
    }

    // -- list adapter -------------------------------------------------------------

    // View types: 0 header, 1 filter, 2 track, 3 empty, 4 artist albums.
    public final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final DetailPage section = DetailPage.this;

        /**
         * Rows are the header, a filter row only when tracks exist, at least one track-or-empty
         * row, and one album row for artists with albums. Example: an artist with 10 tracks
         * filtered to 3 and some albums gives 2 + 3 + 1 = 6 rows; with no tracks it is 1 + 1 = 2.
         */
        @Override
        public int getItemCount() {
            boolean trackSectionVisible = !tracks.isEmpty();
            int trackItemCount = filteredTracks.size();
            boolean hasAlbumSection = kind == 5 && !albums.isEmpty();
            int baseOffset = trackSectionVisible ? 2 : 1;
            // Math.max keeps one row for the empty placeholder when the filter matches nothing.
            int total = baseOffset + Math.max(1, trackItemCount);
            return hasAlbumSection ? total + 1 : total;
        }

        /**
         * Mirrors getItemCount: after the header and optional filter row, positions inside the
         * track block are type 2, or 3 when filteredTracks is empty, and anything past it is the
         * album row. Example: 10 tracks with 3 matches puts tracks at 2 to 4 and albums at 5.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;
            int trackSectionVisible = !tracks.isEmpty() ? 2 : 1;
            if (!tracks.isEmpty() && position == 1) return 1;
            if (position < trackSectionVisible + Math.max(1, filteredTracks.size()))
                return filteredTracks.isEmpty() ? 3 : 2;
            return 4;
        }

        /**
         * Header and album rows are empty containers filled at bind time; the filter and track
         * rows are built once here and only updated when bound.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                LinearLayout header = uiFactory.verticalColumn();
                header.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                return new EmptyHolder(header);
            }
            if (viewType == 1) {
                LinearLayout row = uiFactory.verticalColumn();
                row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                uiFactory.setPaddingRes(row, R.dimen.space_md, R.dimen.space_xs);
                EditText input = uiFactory.textField(R.string.search_hint, filterText);
                input.setHint(R.string.collection_filter_hint);
                // setText during binding also fires this watcher, so the equality check keeps a
                // bind from re-filtering and refreshing the whole list.
                input.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String next = s == null ? "" : s.toString();
                        if (next.equals(filterText)) return;
                        filterText = next;
                        // Filtering changes the row count, so all rows are refreshed.
                        filteredTracks = UiHelpers.filterTracks(filterText, tracks);
                        adapter.notifyDataSetChanged();
                    }
                    @Override public void afterTextChanged(Editable s) {}
                });
                row.addView(input, new LinearLayout.LayoutParams(-1, -2));
                return new FilterHolder(row, input);
            }
            if (viewType == 3) {
                LinearLayout empty = uiFactory.verticalColumn();
                empty.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                // User playlists show a playlist-specific empty message; every other kind uses the
                // generic hint.
                empty.addView(StateViews.emptyState(uiFactory, R.string.empty_title, kind == 2 ? R.string.playlist_empty : R.string.empty_hint, 0, null));
                return new EmptyHolder(empty);
            }
            if (viewType == 4) {
                LinearLayout albumsWrap = uiFactory.verticalColumn();
                albumsWrap.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                return new EmptyHolder(albumsWrap);
            }
            // Each track row sits below its own divider so the divider can be hidden for the first
            // row.
            TrackRowFactory.TrackRowViews views = TrackRowFactory.createTrackRow(uiFactory, true, false);
            LinearLayout trackWrap = uiFactory.verticalColumn();
            trackWrap.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            View divider = TrackRowFactory.createDivider(uiFactory);
            trackWrap.addView(divider);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2);
            trackWrap.addView(views.root, contentParams);
            return new TrackHolder(trackWrap, views, divider);
        }

        /**
         * The type is recomputed from the position using the same layout rules as getItemViewType.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 0) {
                LinearLayout header = (LinearLayout) holder.itemView;
                // The header is rebuilt from scratch on every bind, so title, description length,
                // button labels and track count always reflect current fields.
                header.removeAllViews();
                uiFactory.setPaddingRes(header, R.dimen.space_md, R.dimen.space_12);
                LinearLayout card = uiFactory.card();
                card.setBackground(uiFactory.verticalGradient(R.color.discover_wash_top, R.color.card, R.dimen.radius_card));
                LinearLayout row = uiFactory.horizontalRow();
                row.setGravity(Gravity.TOP);
                ImageView cover = new ImageView(uiFactory.context);
                int coverSize = uiFactory.dimension(R.dimen.detail_cover_size);
                // Artist covers are cropped and clipped by CoverOutline; other kinds load with
                // rounded corners of the card radius.
                if (kind == 5) {
                    cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cover.setOutlineProvider(new CoverOutline());
                    cover.setClipToOutline(true);
                    ImageLoader.loadInto(cover, coverUrl);
                } else {
                    ImageLoader.loadRounded(cover, coverUrl, uiFactory.dimension(R.dimen.radius_card));
                }
                LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(coverSize, coverSize);
                coverParams.rightMargin = uiFactory.dimension(R.dimen.space_md);
                row.addView(cover, coverParams);
                LinearLayout info = uiFactory.verticalColumn();
                TextView titleView = uiFactory.heroTitle(title);
                titleView.setMaxLines(2);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                info.addView(titleView);
                if (!subtitle.isEmpty()) {
                    TextView subtitleView = uiFactory.caption(subtitle);
                    subtitleView.setMaxLines(1);
                    subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
                    sp.topMargin = uiFactory.dimension(R.dimen.space_xs);
                    info.addView(subtitleView, sp);
                }
                if (!description.isEmpty()) {
                    TextView descView = uiFactory.caption(description);
                    // Tapping toggles between 2 and 12 lines and refreshes every row.
                    descView.setMaxLines(expandedDescription ? 12 : 2);
                    descView.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, -2);
                    dp.topMargin = uiFactory.dimension(R.dimen.space_6);
                    UiBuilder.makeClickable(descView, () -> {
                        expandedDescription = !expandedDescription;
                        adapter.notifyDataSetChanged();
                    });
                    info.addView(descView, dp);
                }
                row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                card.addView(row);
                // Within this header branch the name actions refers to this row, not the page's
                // HostActivity field.
                LinearLayout actions = uiFactory.horizontalRow();
                LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
                actionParams.topMargin = uiFactory.dimension(R.dimen.space_12);
                // The heart-mode button and tighter paddings and gaps apply only to the FAVORITE
                // user playlist.
                boolean isHeart = kind == 2 && playlist != null && "FAVORITE".equals(playlist.type);
                int hg = uiFactory.dimension(isHeart ? R.dimen.space_6 : R.dimen.space_sm);
                // The label carries the full track count, not the filtered count, and play always
                // starts at index 0.
                TextView playBtn = uiFactory.primaryButton(
                        uiFactory.context.getString(R.string.play_all_count, tracks.size()),
                        R.drawable.ic_play, () -> playAll(0));
                if (isHeart) uiFactory.setPaddingRes(playBtn, R.dimen.space_12, R.dimen.space_6);
                LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(0, -2, 1);
                pbp.rightMargin = hg;
                actions.addView(playBtn, pbp);
                if (isHeart) {
                    TextView listenBtn = uiFactory.textButton(
                            uiFactory.context.getString(R.string.player_mode_heart),
                            R.drawable.ic_heart_mode, DetailPage.this::onHeartListen);
                    uiFactory.setPaddingRes(listenBtn, R.dimen.space_sm, R.dimen.space_6);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                    lp.rightMargin = hg;
                    actions.addView(listenBtn, lp);
                }
                // The label follows selectionMode, which is why setSelectionMode rebinds position
                // 0.
                TextView manageBtn = uiFactory.secondaryButtonRes(
                        selectionMode ? R.string.collection_batch_cancel : R.string.collection_batch,
                        0, () -> setSelectionMode(!selectionMode));
                if (isHeart) uiFactory.setPaddingRes(manageBtn, R.dimen.space_sm, R.dimen.space_6);
                androidx.core.app.q_2.l(-2, -2, actions, manageBtn);
                card.addView(actions, actionParams);
                header.addView(card);
            } else if (type == 1) {
                EditText filterInput = ((FilterHolder) holder).filterInput;
                String current = filterInput.getText() == null ? "" : filterInput.getText().toString();
                // Only set when different, so a bind while the user types does not move the cursor
                // back.
                if (!current.equals(filterText)) filterInput.setText(filterText);
            } else if (type == 2) {
                // Example: with tracks loaded, position 2 maps to filteredTracks index 0; with
                // none, track rows would start at 1.
                int trackIndex = position - (tracks.isEmpty() ? 1 : 2);
                MusicModels.CanonicalTrack track = filteredTracks.get(trackIndex);
                TrackHolder holder2 = (TrackHolder) holder;
                // The divider is hidden above the first track.
                holder2.headerView.setVisibility(trackIndex > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
                // Captured at bind time; the click handler rebinds this row so the next click sees
                // the new value.
                boolean selected = selectedIds.contains(track.canonicalId);

                // Removal from the playlist is offered in the menu only for user playlists.
                String removeLabel = kind == 2 ? uiFactory.context.getString(R.string.collection_remove_from_playlist) : null;
                Runnable removeAction = kind == 2 ? () -> removeFromPlaylist(track) : null;
                TrackRowFactory.bindTrackRow(uiFactory, holder2.controls, track, trackIndex, playState,
                        selectionMode, selected,
                        () -> {
                            // In selection mode a click toggles the id and rebinds only this row;
                            // tracks with an empty id cannot be selected.
                            if (selectionMode) {
                                if (!track.canonicalId.isEmpty()) {
                                    if (selected) selectedIds.remove(track.canonicalId);
                                    else selectedIds.add(track.canonicalId);
                                    updateSelectionHeader();
                                    adapter.notifyItemRangeChanged((tracks.isEmpty() ? 1 : 2) + trackIndex, 1);
                                }
                            } else {
                                // Outside selection mode playback uses the full list, starting at
                                // this track's index there, so a filtered view still queues every
                                // track; a track not found starts at 0.
                                int start = tracks.indexOf(track);
                                playAll(start < 0 ? 0 : start);
                            }
                        },
                        DetailPage.this::enterSelectionMode,
                        () -> TrackMenu.showTrackMenu(uiFactory, DetailPage.this.actions, track, removeLabel, removeAction));
            } else if (type == 4) {
                // A fresh horizontal list and AlbumGridAdapter are created on each bind of the
                // album row.
                LinearLayout section = (LinearLayout) holder.itemView;
                section.removeAllViews();
                uiFactory.setPaddingRes(section, R.dimen.space_md, R.dimen.space_sm);
                section.addView(uiFactory.sectionHeader(R.string.collection_artist_albums));
                RecyclerView gridRv = new RecyclerView(uiFactory.context);
                gridRv.setLayoutManager(new LinearLayoutManager(uiFactory.context, RecyclerView.HORIZONTAL, false));
                gridRv.setClipToPadding(false);
                gridRv.setAdapter(new AlbumGridAdapter());
                section.addView(gridRv, new LinearLayout.LayoutParams(-1, -2));
            }
        }
    }

    public static final class FilterHolder extends RecyclerView.ViewHolder {
        public final EditText filterInput;
        public FilterHolder(LinearLayout root, EditText input) {
            super(root);
            filterInput = input;
        }
    }

    public static final class TrackHolder extends RecyclerView.ViewHolder {
        public final TrackRowFactory.TrackRowViews controls;
        public final View headerView;
        public TrackHolder(LinearLayout root, TrackRowFactory.TrackRowViews cols, View header) {
            super(root);
            controls = cols;
            headerView = header;
        }
    }

    public static final class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(LinearLayout root) { super(root); }
    }

    // -- inner album grid adapter -----------------------------------------------

    private final class AlbumGridAdapter extends RecyclerView.Adapter<AlbumGridHolder> {
        /**
         * Reads the page's albums field directly, so the count reflects the list at the time of
         * the query.
         */
        @Override
        public int getItemCount() { return albums.size(); }

        @Override
        public AlbumGridHolder onCreateViewHolder(ViewGroup parent, int type) {
            LinearLayout card = uiFactory.verticalColumn();
            card.setLayoutParams(new RecyclerView.LayoutParams(
                    uiFactory.dimension(R.dimen.detail_cover_size), -2));
            return new AlbumGridHolder(card);
        }

        @Override
        public void onBindViewHolder(AlbumGridHolder holder, int position) {
            MusicModels.AlbumSummary album = albums.get(position);
            LinearLayout card = (LinearLayout) holder.itemView;
            card.removeAllViews();
            ImageView art = new ImageView(uiFactory.context);
            // A null or blank cover leaves the image empty but keeps its space.
            if (album.coverUrl != null && !album.coverUrl.isBlank()) {
                ImageLoader.loadRounded(art, album.coverUrl, uiFactory.dimension(R.dimen.radius_card));
            }
            card.addView(art, new LinearLayout.LayoutParams(-1, uiFactory.dimension(R.dimen.detail_cover_size)));
            TextView name = uiFactory.styledText(album.title != null ? album.title : "", R.dimen.text_body, R.color.text_primary);
            name.setMaxLines(1);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            card.addView(name);
            // Each album opens a new album DetailPage pushed onto the host.
            card.setOnClickListener(v -> {
                // The album page shows this page's title as its subtitle.
                DetailPage albumPage = DetailPage.createAlbum(uiFactory, actions, album.id, album.title, title, album.coverUrl);
                actions.pushPage(albumPage);
            });
        }
    }

    private static final class AlbumGridHolder extends RecyclerView.ViewHolder {
        AlbumGridHolder(LinearLayout root) { super(root); }
    }

    // -- track actions -------------------------------------------------------------

    private void playAll(int startIndex) {
        // Does nothing with no tracks loaded; always plays the unfiltered list.
        if (tracks.isEmpty()) return;
        UiHelpers.playTracks(uiFactory.context, tracks, startIndex);
    }

    private void enterSelectionMode() {
        setSelectionMode(true);
    }

    private void removeFromPlaylist(MusicModels.CanonicalTrack track) {
        // Needs the user playlist and a track id; otherwise nothing happens.
        if (playlist == null || track == null || track.canonicalId == null) return;
        String trackId = track.canonicalId;
        // Action code 3 with the playlist id and the track id; success reloads the list, failure
        // shows the message in an alert.
        actions.collectionAction(e -> {
            if (e.isSuccess()) {
                UiHelpers.showToastResource(uiFactory.context, R.string.playlist_remove_success);
                loadTracks();
            } else {
                new android.app.AlertDialog.Builder(uiFactory.context)
                        .setTitle(R.string.add_to_playlist)
                        .setMessage(e.message)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
            }
        }, playlist.id, 3, trackId);
    }

    /**
     * Null entries are dropped before starting heart mode; if nothing remains the empty-playlist
     * toast is shown instead.
     */
    private void onHeartListen() {
        if (tracks == null || tracks.isEmpty()) {
            UiHelpers.showToastResource(uiFactory.context, R.string.playlist_empty);
            return;
        }
        List<MusicModels.CanonicalTrack> candidates = new ArrayList<>();
        for (MusicModels.CanonicalTrack track : tracks) {
            if (track != null) candidates.add(track);
        }
        if (candidates.isEmpty()) {
            UiHelpers.showToastResource(uiFactory.context, R.string.playlist_empty);
            return;
        }
        actions.startHeartMode(candidates);
    }
}
