/*
 * Acts on the queue row behind a view holder. Mode 0 starts playback from that row with a copy of
 * the adapter's list; any other mode deletes the row from the controller's track list. Deletion
 * edits tracks, currentIndex and playback fields inside controller.lock and takes a copy of the
 * list there, then, outside the lock, saves the queue and either stops, starts the next track or
 * only notifies listeners.
 */
package app.player.ui;

import java.util.ArrayList;

import app.playback.PlaybackController;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

/**
 * 佇列項目動作。mode 0：從點選的位置開始播放；其他：從佇列移除該項目。
 */
public final class QueueItemTask implements Runnable {
    public final int mode;
    public final QueueDialogs.QueueAdapter adapter;
    public final QueueDialogs.QueueAdapter.TrackViewHolder holder;

    public QueueItemTask(QueueDialogs.QueueAdapter queueAdapter, QueueDialogs.QueueAdapter.TrackViewHolder holder, int mode) {
        this.mode = mode;
        this.adapter = queueAdapter;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                QueueDialogs.QueueAdapter queueAdapter = this.adapter;
                PlaybackController playbackController = queueAdapter.controller;
                if (playbackController == null) return;
                // Read when the task runs; -1 (RecyclerView.NO_POSITION) when the row is no longer
                // bound.
                int position = this.holder.getBindingAdapterPosition();
                if (position < 0) return;
                ArrayList tracks = queueAdapter.tracks;
                if (position >= tracks.size()) {
                    return;
                }
                // The controller gets a new list, not the adapter's own.
                ArrayList list = new ArrayList<>(tracks);
                ((MusicPlayerController) playbackController).setQueue(list, position);
                return;
            }
            default:
        }
        QueueDialogs.QueueAdapter queueAdapter = this.adapter;
        if (queueAdapter.controller == null) return;
        int position = this.holder.getBindingAdapterPosition();
        if (position < 0) return;
        MusicPlayerController controller = (MusicPlayerController) queueAdapter.controller;
        boolean cleared;
        MusicModels.CanonicalTrack nextTrack;
        int nextIndex;
        ArrayList list;
        synchronized (controller.lock) {
            // Checked again under the lock against the controller's list, the one actually edited.
            if (position < 0 || position >= controller.tracks.size()) {
                return;
            }
            int current = controller.currentIndex;
            cleared = false;
            // Taken before the removal, against the index as it was.
            boolean wasCurrent = position == current;
            controller.tracks.remove(position);
            nextTrack = null;
            nextIndex = -1;
            if (controller.tracks.isEmpty()) {
                // 佇列已清空，重設播放狀態
                controller.currentIndex = -1;
                controller.playing = false;
                controller.buffering = false;
                controller.positionMs = 0L;
                controller.durationMs = 0L;
                controller.lyrics = null;
                cleared = true;
            } else {
                int index = controller.currentIndex;
                // A row removed before the current track shifts it down: current 4, remove 2,
                // gives 3.
                if (position < index) {
                    controller.currentIndex = index - 1;
                } else if (wasCurrent) {
                    // 移除的是正在播放的曲目，改播同位置的下一首（超出範圍則回到開頭）
                    if (index >= controller.tracks.size()) {
                        // With 5 tracks, removing current 4 leaves 4 and index 4 wraps to 0;
                        // removing current 2 keeps index 2, now the track that followed.
                        controller.currentIndex = 0;
                    }
                    nextIndex = controller.currentIndex;
                    nextTrack = (MusicModels.CanonicalTrack) controller.tracks.get(nextIndex);
                }
                // The shuffle order is rebuilt around the index after any shift.
                controller.rebuildShuffle(controller.currentIndex);
            }
            // Copied under the lock so the saved list matches the index chosen above.
            list = new ArrayList<>(controller.tracks);
        }
        // Saves with the new track's index when one was picked, else the current index (-1 after
        // clearing), at position 0.
        StreamResolver.saveQueue(nextIndex >= 0 ? nextIndex : controller.currentIndex, 0L, list);
        if (cleared) {
            // Clearing: requestId is raised and the pending timer cancelled before a
            // PlaybackControlTask is posted to the main handler.
            controller.requestId.incrementAndGet();
            controller.cancelPendingTimer();
            controller.mainHandler.post(new PlaybackControlTask(controller, 9));
        } else if (nextTrack != null) {
            // Starts the next track at 0 ms, passing along the playing flag read after the lock
            // was released.
            controller.playTrack(nextTrack, nextIndex, 0L, controller.playing);
        } else {
            // Removing a row after the current one changes no index, so listeners are only
            // notified.
            controller.notifyStateChanged();
        }
    }
}
