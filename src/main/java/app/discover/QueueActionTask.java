/*
 * Runs a track-menu action after first dismissing the open menu dialogs: play next, add to queue,
 * download one track, or the download action of the default kind. The queue kinds edit the
 * player's track list, current index and shuffle order under the player's lock. They copy the list
 * and index inside the lock, then save the queue and start playback or notify outside it. The
 * download kinds pass the track to UiHelpers.downloadTracks or to a d_2 task on the io executor.
 */
package app.discover;

import android.app.Dialog;

import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.playback.PlayMode;
import app.player.ui.PlaybackControlTask;
import app.player.ui.StreamResolver;
import app.ui.UiBuilder;
import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QueueActionTask implements Runnable {
    public final int kind;
    public final Dialog[] dialogs;
    public final UiBuilder screen;
    public final MusicModels.CanonicalTrack track;

    public QueueActionTask(MusicModels.CanonicalTrack canonicalTrack, UiBuilder builder, Dialog[] openDialogs) {
        // Builds the single-track download action, kind 2.
        this.kind = 2;
        this.dialogs = openDialogs;
        this.screen = builder;
        this.track = canonicalTrack;
    }

    @Override public final void run() {
        int num = this.kind;
        Dialog[] dialogs = this.dialogs;
        MusicModels.CanonicalTrack canonicalTrack = this.track;
        UiBuilder builder = this.screen;
        switch (num) {
        case 0: {
                // Each kind closes the menu first, even when the later steps end up doing nothing.
                TrackMenu.dismissDialog(dialogs);
                App app = App.instance;
                MusicPlayerController p = null;
                if (app != null) {
                    p = app.player;
                }
                if (p != null) {
                    if (canonicalTrack != null) {
                        boolean result = false;
                        int index2 = 0;
                        ArrayList snapshot;
                        int index;
                        // Every read and write of the queue state happens under p.lock, so the
                        // saved snapshot and index match each other.
                        synchronized (p.lock) {
                            result = p.tracks.isEmpty();
                            // In an empty queue the track becomes the only entry at index 0, and
                            // playback starts once the lock is released.
                            if (result) {
                                p.tracks.add(canonicalTrack);
                                p.currentIndex = 0;
                                p.rebuildShuffle(0);
                            } else {
                                index2 = p.indexOfTrack(canonicalTrack.canonicalId);
                                // dest is the slot just after the current track, capped at the
                                // list size.
                                int dest = Math.min(p.tracks.size(), p.currentIndex + 1);
                                // A track queued elsewhere is moved. For example, [A,B,C,D] with
                                // current 2 (C) and track A gives [B,C,D] and current 1, then dest
                                // 2 and [B,C,A,D].
                                if (index2 >= 0) {
                                    if (index2 != p.currentIndex) {
                                        p.tracks.remove(index2);
                                        if (index2 < p.currentIndex) {
                                            p.currentIndex = p.currentIndex - 1;
                                        }
                                        dest = Math.min(p.tracks.size(), p.currentIndex + 1);
                                        index2 = -1;
                                    }
                                }
                                // When the track is the current one, index2 equals currentIndex
                                // and the queue is left as it is. Moved or new tracks have a
                                // negative index2, so they are inserted.
                                if (index2 != p.currentIndex) {
                                    p.tracks.add(dest, canonicalTrack);
                                    p.rebuildShuffle(p.currentIndex);
                                    // Both ids are reset to empty strings whenever the order
                                    // changes.
                                    p.lastRequestedId = "";
                                    p.lastPrefetchId = "";
                                }
                            }
                            snapshot = new ArrayList(p.tracks);
                            index = p.currentIndex;
                        }
                        // The queue is saved outside the lock from the copied list, with -1L as
                        // the second argument.
                        StreamResolver.saveQueue(index, -1L, snapshot);
                        if (result) {
                            p.playTrack(canonicalTrack, 0, 0L, true);
                        } else {
                            // In a non-empty queue, the pending timer is cancelled and
                            // PlaybackControlTask kind 11 is posted to the main handler.
                            p.cancelPendingTimer();
                            p.mainHandler.post(new PlaybackControlTask(p, 11));
                            p.notifyStateChanged();
                        }
                    }
                    // The toast shows whenever a player exists, even when the track is null and
                    // nothing was queued.
                    UiHelpers.showToastResource(builder.context, R.string.toast_added_play_next);
                }
                return;
            }
        case 1: {
                TrackMenu.dismissDialog(dialogs);
                App app = App.instance;
                MusicPlayerController p = null;
                if (app != null) {
                    p = app.player;
                }
                if (p != null) {
                    if (canonicalTrack != null) {
                        boolean result = false;
                        boolean secondTrack = false;
                        int size2 = 0;
                        ArrayList snapshot;
                        int index2;
                        synchronized (p.lock) {
                            result = p.tracks.isEmpty();
                            int index = p.indexOfTrack(canonicalTrack.canonicalId);
                            boolean contained;
                            int dest;
                            if (index >= 0) {
                                contained = true;
                            } else {
                                contained = false;
                            }
                            // dest is 0 only when the track is not yet queued, so a track is never
                            // appended twice.
                            dest = contained ? 1 : 0;
                            if (dest == 0) {
                                p.tracks.add(canonicalTrack);
                                // In shuffle mode the new last index goes to the end of the
                                // shuffle order, after the entries already shuffled.
                                if (p.playMode == PlayMode.SHUFFLE) {
                                    p.shuffleOrder.add(Integer.valueOf(p.tracks.size() - 1));
                                }
                            }
                            // If the queue was empty, the shuffle is rebuilt from index 0 and
                            // playback starts after the lock is released.
                            if (result) {
                                p.currentIndex = 0;
                                p.rebuildShuffle(0);
                            }
                            // This flags a queue that grew from one track to two. For example, [A]
                            // plus B posts PlaybackControlTask kind 10, while [A] plus A adds
                            // nothing and posts nothing.
                            if (!result && p.tracks.size() == 2) {
                                secondTrack = true;
                            }
                            size2 = secondTrack ? 1 : 0;
                            snapshot = new ArrayList(p.tracks);
                            index2 = p.currentIndex;
                        }
                        StreamResolver.saveQueue(index2, -1L, snapshot);
                        if (result) {
                            p.playTrack(canonicalTrack, 0, 0L, true);
                        } else {
                            if (size2 != 0) {
                                p.mainHandler.post(new PlaybackControlTask(p, 10));
                            }
                            p.notifyStateChanged();
                        }
                    }
                    UiHelpers.showToastResource(builder.context, R.string.toast_added_to_queue);
                }
                return;
            }
        case 2: {
                TrackMenu.dismissDialog(dialogs);
                List<MusicModels.CanonicalTrack> list = Collections.singletonList(this.track);
                UiHelpers.downloadTracks(this.screen, list, null);
                return;
            }
        default: {
                TrackMenu.dismissDialog(dialogs);
                // An offline track only gets a completion toast, and nothing is queued.
                if (canonicalTrack.offline) {
                    UiHelpers.showToastResource(builder.context, R.string.download_completed);
                    return;
                }
                App app = App.instance;
                Object downloader = null;
                if (app != null) {
                    downloader = app.downloader;
                }
                if (downloader == null) {
                    UiHelpers.showToastResource(builder.context, R.string.error_unavailable);
                    return;
                }
                // The downloader, track and builder go to a d_2 task on the io executor.
                AppExecutors.ioExecutor.execute(new androidx.media3.common.util.d_2(downloader, canonicalTrack, builder, 9));
                return;
            }
        }
    }

    public QueueActionTask(Dialog[] openDialogs, MusicModels.CanonicalTrack canonicalTrack, UiBuilder builder, int code) {
        this.kind = code;
        this.dialogs = openDialogs;
        this.track = canonicalTrack;
        this.screen = builder;
    }
}
