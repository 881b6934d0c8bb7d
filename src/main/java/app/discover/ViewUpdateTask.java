/*
 * Applies results to views on the main thread, reading eight untyped slots by position and casting
 * each one by mode. Senders must fill the slots in the exact order the chosen branch expects. The
 * constructor's parameter names follow the mode-0 layout. The queue modes reuse the same slots for
 * a controller or snapshot, the count text, the UI factory, the mode button, the adapter, the
 * list, the empty text and the clear button.
 */
package app.discover;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.util.List;

import app.action.UiHelpers;
import app.player.ui.QueueDialogs;
import app.playback.ResolveResult;
import app.playback.PlaybackController;
import app.result.LoadResult;
import app.ui.UiBuilder;

/**
 * Runnable run on the main thread that writes results to views. The eight generic slots are read
 * differently per mode. Mode 0 applies a loaded collection detail to a DetailPage. Mode 1
 * refreshes the queue views from a controller's state. Any other mode refreshes them from a
 * ResolveResult passed in directly.
 */
public final class ViewUpdateTask implements Runnable {
        public final int mode;
        /**
         * What each slot holds changes with mode; a wrong type in any slot fails at its cast in
         * run.
         */
        public final Object first;
        public final Object second;
        public final Object third;
        public final Object fourth;
        public final Object fifth;
        public final Object sixth;
        public final Object seventh;
        public final Object eighth;
public ViewUpdateTask(Object owner, Object title, Object subtitle, Object description, Object coverUrl, Object result, Object tracks, Object albums, int mode) { this.mode = mode;
        first = owner;
        second = title;
        third = subtitle;
        fourth = description;
        fifth = coverUrl;
        sixth = result;
        seventh = tracks;
        eighth = albums; }

    @Override
    public final void run() {
            switch (mode) {
                case 0: {
                    DetailPage owner = (DetailPage) first;
                    String title = (String) second;
                    String subtitle = (String) third;
                    String description = (String) fourth;
                    String coverUrl = (String) fifth;
                    LoadResult r = (LoadResult) sixth;
                    List<MusicModels.CanonicalTrack> tracks = (List<MusicModels.CanonicalTrack>) seventh;
                    List<MusicModels.AlbumSummary> albums = (List<MusicModels.AlbumSummary>) eighth;
                    // A stopped page is left untouched, including its loading flag and refresh
                    // indicator.
                    if (owner.stopped) return;
                    owner.loading = false;
                    owner.loadingView.setRefreshing(false);
                    // Stored on the page before refreshContent runs at the end.
                    owner.title = title; owner.subtitle = subtitle; owner.description = description; owner.coverUrl = coverUrl;
                    // 在头部第一个子容器里找到首个 TextView 并写入标题
                    ViewGroup header = owner.headerView;
                    // Only the first TextView in the header's first child group gets the title; a
                    // missing header, no children or a first child that is not a group skip this.
                    if (header != null && header.getChildCount() != 0) {
                        View firstChild = header.getChildAt(0);
                        if (firstChild instanceof ViewGroup) {
                            ViewGroup group = (ViewGroup) firstChild;
                            for (int index = 0; index < group.getChildCount(); index++) {
                                View child = group.getChildAt(index);
                                if (child instanceof TextView) {
                                    ((TextView) child).setText(title == null ? "" : title);
                                    break;
                                }
                            }
                        }
                    }
                    // The error state is kept only for a failed load with nothing to show; e.g. an
                    // album whose detail and fallback search both failed arrives with result set
                    // and both lists empty. Otherwise the lists replace the page's, and
                    // filteredTracks is recomputed against the current filterText.
                    if (r != null && tracks.isEmpty() && albums.isEmpty()) { owner.emptyState = r; }
                    else { owner.emptyState = null; owner.tracks = tracks; owner.albums = albums; owner.filteredTracks = UiHelpers.filterTracks(owner.filterText, tracks); }
                    owner.refreshContent();
                } break;
                case 1: {
                    PlaybackController controller = (PlaybackController) first;
                    TextView queueCount = (TextView) second;
                    UiBuilder uiFactory = (UiBuilder) third;
                    TextView modeButton = (TextView) fourth;
                    QueueDialogs.QueueAdapter queueAdapter = (QueueDialogs.QueueAdapter) fifth;
                    View queueList = (RecyclerView) sixth;
                    TextView emptyState = (TextView) seventh;
                    ImageView clearButton = (ImageView) eighth;
                    // A null controller yields an empty snapshot; a non-null one must be a
                    // MusicPlayerController to pass the cast.
                    ResolveResult q = controller != null ? ((MusicPlayerController) controller).snapshotState() : ResolveResult.empty();
                    // The count text is formatted from the queue size.
                    queueCount.setText(uiFactory.context.getString(R.string.player_queue_count, q.queue.size()));
                    QueueDialogs.bindPlayModeButton(uiFactory, modeButton, q.playMode);
                    queueAdapter.update(q);
                    // An empty queue hides the list and the clear button and shows the empty text;
                    // a non-empty queue does the reverse.
                    boolean e2 = q.queue.isEmpty();
                    queueList.setVisibility(e2 ? View.GONE : View.VISIBLE);
                    emptyState.setVisibility(e2 ? View.VISIBLE : View.GONE);
                    clearButton.setVisibility(e2 ? View.GONE : View.VISIBLE);
                } break;
                default: {
                    ResolveResult q = (ResolveResult) first;
                    TextView queueCount = (TextView) second;
                    UiBuilder uiFactory = (UiBuilder) third;
                    TextView modeButton = (TextView) fourth;
                    QueueDialogs.QueueAdapter queueAdapter = (QueueDialogs.QueueAdapter) fifth;
                    View queueList = (RecyclerView) sixth;
                    TextView emptyState = (TextView) seventh;
                    ImageView clearButton = (ImageView) eighth;
                    // A null snapshot leaves every view as it was.
                    if (q == null) return;
                    // Same binding as mode 1, but from the given snapshot rather than a fresh one.
                    queueCount.setText(uiFactory.context.getString(R.string.player_queue_count, q.queue.size()));
                    QueueDialogs.bindPlayModeButton(uiFactory, modeButton, q.playMode);
                    queueAdapter.update(q);
                    boolean e2 = q.queue.isEmpty();
                    queueList.setVisibility(e2 ? View.GONE : View.VISIBLE);
                    emptyState.setVisibility(e2 ? View.VISIBLE : View.GONE);
                    clearButton.setVisibility(e2 ? View.GONE : View.VISIBLE);
                } break;
            }
    }
}
