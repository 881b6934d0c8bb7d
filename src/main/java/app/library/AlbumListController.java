/*
 * Shows the device's local tracks as a list filtered by typed text. Reading stored tracks and
 * scanning run on the I/O executor, and their results are posted back to the main thread.
 * Rendering and the text filter run on the main thread, where render picks a skeleton, an empty
 * hint or the list from loading, tracks and filtered. The player listener is added in onResume and
 * removed in onPause and onDestroy, and subscribed keeps the two paired.
 */
package app.library;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import app.ui.LoadingBarsView;
import app.ui.SheetContent;
import app.ui.StateViews;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.util.Collections;
import java.util.List;

/**
 * The local-music page: tracks stored by earlier scans, a rescan through the repository's
 * trackSupplier (after asking for the audio permission, request 3101), a text filter and the
 * folder filter. Results come back through ActionRunnable 6 (stored), 7 (scan) and 8 (player).
 */
public final class AlbumListController implements SheetContent, ResolveCallback {
    public final HostActivity host;
    public final UiBuilder ui;
    public final LinearLayout root;
    public final FrameLayout contentFrame;
    public final RecyclerView recycler;
    public final TrackAdapter adapter = new TrackAdapter();
    public final LoadingBarsView progress;
    public final UiHelpers.ChangeTracker changeTracker = new UiHelpers.ChangeTracker();
    /**
     * Holds the full list from the last load or scan, while filtered is the subset the adapter
     * shows. Both start empty, so render and the adapter work before any result arrives.
     */
    public List<MusicModels.CanonicalTrack> tracks = Collections.emptyList();
    public List<MusicModels.CanonicalTrack> filtered = Collections.emptyList();
    public String filter = "";
    public ResolveResult playerState = ResolveResult.empty();
    public boolean destroyed;
    /**
     * Starts true so the first render shows the skeleton until stored tracks arrive.
     */
    public boolean loading = true;
    /**
     * While true, scan returns at once, so a second tap does not start a parallel scan.
     */
    public boolean scanning;
    /**
     * onResume adds the listener only when this is false, and unsubscribe removes it only when it
     * is true.
     */
    public boolean subscribed;

    public AlbumListController(HostActivity host, UiBuilder ui) {
        this.host = host;
        this.ui = ui;
        progress = new LoadingBarsView(ui.context);
        progress.setLayoutParams(new LinearLayout.LayoutParams(ui.dimension(R.dimen.icon_sm), ui.dimension(R.dimen.icon_sm)));
        root = ui.pageColumn();
        // ActionCallback kind 3 is not the restore kind, so the back button pops the page. The
        // folder button hands over the current tracks, with scan as its callback.
        root.addView(ui.toolbarRes(R.string.local_music_title, new ActionCallback(host, 3), progress,
                ui.backIcon(R.drawable.ic_folder, R.string.settings_local_folder_filter_sub,
                        () -> UiHelpers.showLocalFolderFilter(ui, tracks, this::scan)),
                ui.backIcon(R.drawable.ic_refresh, R.string.refresh, this::scan)));
        EditText input = ui.textField(R.string.collection_filter_hint, "");
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Each edit filters the full tracks list again rather than the previous result, so
                // deleting characters widens the match.
                filter = s.toString();
                filtered = UiHelpers.filterTracks(filter, tracks);
                render();
            }
        });
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(-1, -2);
        inputLp.setMargins(ui.dimension(R.dimen.space_md), 0, ui.dimension(R.dimen.space_md), ui.dimension(R.dimen.space_sm));
        root.addView(input, inputLp);
        contentFrame = new FrameLayout(ui.context);
        recycler = new RecyclerView(ui.context);
        recycler.setLayoutManager(new LinearLayoutManager(ui.context, RecyclerView.VERTICAL, false));
        recycler.setAdapter(adapter);
        root.addView(UiHelpers.setupContentContainer(ui, contentFrame), new LinearLayout.LayoutParams(-1, 0, 1f));
        MusicRepository repo = App.instance != null ? App.instance.playbackController : null;
        if (repo != null) {
            // getLocalTracks runs on the I/O thread, and its list reaches the page through the
            // main-thread post.
            AppExecutors.ioExecutor.execute(() -> AppExecutors.postToMain(new ActionRunnable(this, repo.getLocalTracks(), 6)));
        } else {
            // With no repository nothing will arrive, so loading is cleared and render shows the
            // empty hint instead of a skeleton that never ends.
            loading = false;
        }
        render();
    }

    /** Asks for the audio permission first; the grant reruns this through pendingAction. */
    public void scan() {
        MusicRepository repo = App.instance != null ? App.instance.playbackController : null;
        if (scanning || repo == null) return;
        String permission = audioPermission();
        // Without the grant no flag or view changes; scan is stored as pendingAction and the
        // permission is requested with code 3101.
        if (ui.context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            MainActivity activity = (MainActivity) host;
            activity.backupController.pendingAction = this::scan;
            activity.requestPermissions(new String[]{permission}, 3101);
            return;
        }
        // Both flags are set before render, so an empty page shows the skeleton while a shown list
        // stays up with the toolbar progress running.
        scanning = loading = true;
        progress.setActive(true);
        render();
        AppExecutors.ioExecutor.execute(() -> AppExecutors.postToMain(new ActionRunnable(this, repo.trackSupplier.get(), 7)));
    }

    public static String audioPermission() {
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /** The permission hint shows only while audio access is not granted; a granted scan that found nothing gets the plain hint. */
    public void render() {
        // When tracks are already shown, a running scan keeps the list on screen instead of the
        // skeleton.
        if (loading && tracks.isEmpty()) {
            show(StateViews.skeleton(ui));
        } else if (filtered.isEmpty()) {
            // If tracks exist but the filter matches none, the hint is search_empty_hint. The
            // permission check is reached only when there are no tracks at all.
            show(StateViews.emptyState(ui, R.string.empty_title,
                    !tracks.isEmpty() ? R.string.search_empty_hint
                            : ui.context.checkSelfPermission(audioPermission()) != PackageManager.PERMISSION_GRANTED
                            ? R.string.local_permission_hint : R.string.empty_hint, R.string.refresh, this::scan));
        } else {
            // The list is reattached only when a state view was showing, so later renders keep it
            // in place.
            if (recycler.getParent() != contentFrame) show(recycler);
            adapter.notifyDataSetChanged();
        }
    }

    public void show(View view) {
        contentFrame.removeAllViews();
        contentFrame.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    public void onPlaybackChanged(ResolveResult state) {
        playerState = state != null ? state : ResolveResult.empty();
        // Rows are rebound only when changeTracker reports a change and rows exist. The range
        // covers every filtered row, for example 0 to 40 for 40 rows.
        if (changeTracker.hasChanged(playerState) && !filtered.isEmpty()) {
            adapter.notifyItemRangeChanged(0, filtered.size());
        }
    }

    @Override
    public void onResult(ResolveResult state) {
        // The state is not applied here; it is posted to the main thread as ActionRunnable 8.
        AppExecutors.postToMain(new ActionRunnable(this, state, 8));
    }

    @Override
    public LinearLayout getContainer() { return root; }

    /**
     * No updates are taken while paused, and onResume catches up from a fresh snapshot.
     */
    @Override
    public void onPause() { unsubscribe(); }

    @Override
    public void onDestroy() {
        destroyed = true;
        unsubscribe();
    }

    @Override
    public void onResume() {
        MusicPlayerController player = App.instance != null ? App.instance.player : null;
        if (player != null) {
            // The snapshot is applied before subscribing so the rows match the player before the
            // first update arrives.
            onPlaybackChanged(player.snapshotState());
            if (!subscribed) {
                player.addListener(this);
                subscribed = true;
            }
        }
    }

    public void unsubscribe() {
        // The listener is removed only when registered and while the player still exists.
        // subscribed is cleared in every case, so the next onResume adds it again.
        if (subscribed && App.instance != null && App.instance.player != null) App.instance.player.removeListener(this);
        subscribed = false;
    }

    /** Rows show the filtered list; a tap plays the whole list from the track's place in it. */
    public final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final AlbumListController owner = AlbumListController.this;

        @Override
        public int getItemCount() { return filtered.size(); }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TrackRowFactory.TrackRowViews row = TrackRowFactory.createTrackRow(ui, true, false);
            LinearLayout item = ui.verticalColumn();
            item.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            View divider = TrackRowFactory.createDivider(ui);
            item.addView(divider);
            item.addView(row.root, new LinearLayout.LayoutParams(-1, -2));
            return new RecentSection.TrackViewHolder(item, row, divider);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MusicModels.CanonicalTrack track = filtered.get(position);
            RecentSection.TrackViewHolder th = (RecentSection.TrackViewHolder) holder;
            th.actionView.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
            // The play index is the track's place in tracks, not its filtered position: a filtered
            // row 0 that is the sixth stored track passes 5. indexOf gives the first equal entry.
            TrackRowFactory.bindTrackRow(ui, th.trackHolder, track, position, playerState, false, false,
                    new DispatchRunnable(this, tracks.indexOf(track), 3), null, new ActionRunnable(this, track, 9));
        }
    }
}
