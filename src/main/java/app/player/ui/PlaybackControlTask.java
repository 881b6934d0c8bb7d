/*
 * Runs one operation on a MusicPlayerController, chosen by the command number given at
 * construction. Command 0 plays or resumes, 2 pauses and saves progress, and 3 restarts or moves
 * to the next track. Command 4 starts and binds the playback service, 5 restores saved settings
 * and queue, and 7 and 9 stop and clear the player; 8, 10 and any other value schedule a prefetch.
 * Command 1 posts command 6 to the main handler, which cancels the pending timer and posts command
 * 2. Queue fields are read and written under target.lock, while player calls, DAO reads and
 * notifications happen outside it.
 */
package app.player.ui;

import android.content.Context;
import android.content.Intent;

import androidx.media3.common.Player;

import com.zalveria.data.AppSettings;
import com.zalveria.player.MusicPlaybackService;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import app.playback.PlayMode;

public final class PlaybackControlTask implements Runnable {
    public final MusicPlayerController target;
    /**
     * Selects the branch in run; values without their own case fall to the prefetch default.
     */
    public final int command;

    public PlaybackControlTask(MusicPlayerController controller, int action) {
        command = action;
        target = controller;
    }

    /**
     * Reapplies persisted settings and the saved queue to the controller, then notifies listeners
     * even when nothing was restored.
     */
    private void restoreQueue() {
        MusicPlayerController controller = target;
        AppSettings fadeSettings = StreamResolver.getAppSettings();
        // crossfade_sec is clamped to 0..8 seconds, so 12 becomes 8 and -3 becomes 0; missing
        // settings give 0.
        controller.fadeOutSeconds = fadeSettings != null
            ? Math.max(0, Math.min(8, fadeSettings.integer("crossfade_sec", 0)))
            : 0;
        final AppSettings settings = StreamResolver.getAppSettings();
        final com.zalveria.data.MusicDao dao = StreamResolver.getMusicDao();
        // These defaults apply when settings are null or a key is absent: sequential mode,
        // HIGH_320 quality, auto resume on, index 0 and position 0.
        PlayMode mode = PlayMode.SEQUENTIAL;
        MusicModels.Quality quality = MusicModels.Quality.HIGH_320;
        boolean autoResume = true;
        int lastIndex = 0;
        long lastPos = 0;
        if (settings != null) {
            quality = MusicModels.Quality.fromCode(settings.text("play_quality", quality.code));
            autoResume = settings.bool("auto_resume_queue", true);
            lastIndex = settings.integer("last_queue_index", 0);
            lastPos = Math.max(0, settings.integer("last_queue_position_ms", 0));
            try {
                // An unknown stored mode name makes valueOf throw, and the catch keeps SEQUENTIAL.
                mode = PlayMode.valueOf(settings.text("play_mode", "SEQUENTIAL"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The whole saved queue is restored, not just the current track.
        java.util.ArrayList<MusicModels.CanonicalTrack> restored = new java.util.ArrayList<>();
        if (autoResume && dao != null) {
            java.util.List<com.zalveria.data.TrackCanonicalEntity> entities = dao.getPlayQueueTracks();
            if (entities != null) {
                com.zalveria.data.PlaylistEntity favor = dao.getFavoritePlaylist();
                // Each queued entity costs up to two DAO lookups, one for favorites membership and
                // one for a completed download. These rebuild the inFavor and downloaded flags,
                // while the list fields start empty.
                for (com.zalveria.data.TrackCanonicalEntity e : entities) {
                    boolean inFavor = favor != null
                        && dao.countTrackInPlaylist(favor.id, e.canonicalId) > 0;
                    boolean downloaded = dao.findCompletedDownloadForTrack(e.canonicalId) != null;
                    restored.add(new MusicModels.CanonicalTrack(
                        e.canonicalId, e.title, e.artist, e.album,
                        MusicModels.VersionTag.fromString(e.versionTag),
                        e.durationMs, e.coverUrl, e.localUri,
                        java.util.Collections.emptyList(), 0, inFavor, downloaded,
                        java.util.Collections.emptyList()));
                }
            }
        }
        // The saved index is clamped into the restored list: with 5 tracks, 9 becomes 4 and -2
        // becomes 0. An empty list gives -1, and the controller's queue is then left as it was.
        int nextIndex = restored.isEmpty() ? -1 : Math.max(0, Math.min(restored.size() - 1, lastIndex));
        MusicModels.CanonicalTrack reported = null;
        // Mode and both quality fields are always applied. The queue, index, shuffle order,
        // position and duration change only when something was restored, all in one locked block,
        // so code holding the lock sees either the old queue or the new one.
        synchronized (target.lock) {
            target.playMode = mode;
            target.quality = quality;
            target.defaultQuality = quality;
            if (!restored.isEmpty()) {
                target.tracks.clear();
                target.tracks.addAll(restored);
                target.currentIndex = nextIndex;
                target.rebuildShuffle(nextIndex);
                reported = target.tracks.get(nextIndex);
                target.positionMs = lastPos;
                target.durationMs = reported.durationMs;
            }
        }
        // Report the restored track like any other.
        if (reported != null) {
            // Runs outside the lock with the controller's current requestId value.
            target.recordTrackPlay(target.requestId.get(), reported);
        }
        target.notifyStateChanged();
    }

    @Override
    public void run() {
        switch(command) {
            case 0:
                MusicModels.CanonicalTrack current;
                int index;
                long position;
                // An empty queue returns with no effect. An out-of-range currentIndex is reset to
                // 0 and lastError is cleared. Track, index and position are copied so the player
                // work below runs without holding the lock.
                synchronized (target.lock) {
                    if (target.tracks.isEmpty()) {
                        return;
                    }
                    if (target.currentIndex < 0 || target.currentIndex >= target.tracks.size()) {
                        target.currentIndex = 0;
                    }
                    current = target.tracks.get(target.currentIndex);
                    index = target.currentIndex;
                    position = target.positionMs;
                    target.lastError = null;
                }
                // No player yet: remember index and position and mark playback as requested.
                if (target.player == null) {
                    synchronized (target.lock) {
                        target.pendingIndex = index;
                        target.pendingPositionMs = position;
                        target.pendingAutoPlay = true;
                    }
                } else if (target.player.getPlaybackState() == Player.STATE_IDLE || target.player.getMediaItemCount() == 0) {
                    target.loadTrack(current, index, position, true);
                } else {
                    if (target.player.getPlaybackState() == Player.STATE_ENDED) {
                        target.player.seekTo(0L);
                    }
                    target.player.setVolume(1f);
                    target.player.play();
                }
                break;
            case 1:
                // No pause happens here; the posted command 6 cancels the pending timer and then
                // posts command 2.
                target.mainHandler.post(new PlaybackControlTask(target, 6));
                break;
            case 2:
                // Clears the auto-play request that command 0 stores when there is no player, then
                // pauses any player and saves progress even without one.
                synchronized (target.lock) {
                    target.pendingAutoPlay = false;
                }
                if (target.player != null) {
                    target.player.pause();
                }
                target.saveProgress();
                break;
            case 3:
                // Past 5000 ms, with more than one track queued, the current track restarts
                // instead of advancing: at 7 s it seeks to 0, and at 3 s it moves on. With a
                // single track it always tries to advance.
                if (target.player != null && target.player.getCurrentPosition() > 5000L && target.tracks.size() > 1) {
                    target.seekTo(0L);
                    break;
                }
                MusicModels.CanonicalTrack skipTarget = null;
                int nextIndex = 0;
                synchronized (target.lock) {
                    if (target.tracks.isEmpty()) {
                        return;
                    }
                    // An index outside the list changes nothing and plays nothing. A valid one
                    // becomes current with position 0, its own duration and skipCount reset; the
                    // saved position and playTrack then run outside the lock.
                    nextIndex = target.nextIndex(false);
                    if (nextIndex >= 0 && nextIndex < target.tracks.size()) {
                        target.currentIndex = nextIndex;
                        skipTarget = target.tracks.get(nextIndex);
                        target.positionMs = 0L;
                        target.durationMs = skipTarget.durationMs;
                        target.skipCount = 0;
                    }
                }
                if (skipTarget != null) {
                    StreamResolver.saveLastPosition(nextIndex, 0L);
                    target.playTrack(skipTarget, nextIndex, 0L, true);
                }
                break;
            case 4:
                // serviceBound blocks a second start and bind while one is in flight. A failed
                // startService is ignored and binding is still tried; a failed bind clears the
                // flag so a later call can retry.
                if (target.service == null && !target.serviceBound) {
                    target.serviceBound = true;
                    Intent service = new Intent(target.appContext, MusicPlaybackService.class);
                    try {
                        target.appContext.startService(service);
                    } catch (Throwable ignored) {
                    }
                    Intent bindIntent = new Intent(target.appContext, MusicPlaybackService.class).setAction("com.zalveria.player.LOCAL_BIND");
                    try {
                        if (!target.appContext.bindService(bindIntent, target.serviceConnection, Context.BIND_AUTO_CREATE)) {
                            target.serviceBound = false;
                        }
                    } catch (Throwable ignored) {
                        target.serviceBound = false;
                    }
                }
                break;
            case 5:
                restoreQueue();
                break;
            case 6:
                target.cancelPendingTimer();
                target.mainHandler.post(new PlaybackControlTask(target, 2));
                break;
            // Commands 7 and 9 both stop the player, clear its media items and notify, but only 7
            // also cancels the progress tick.
            case 7:
                target.cancelProgressTick();
                if (target.player != null) {
                    target.player.stop();
                    target.player.clearMediaItems();
                }
                target.notifyStateChanged();
                break;
            case 8:
                target.schedulePrefetch();
                break;
            case 9:
                if (target.player != null) {
                    target.player.stop();
                    target.player.clearMediaItems();
                }
                target.notifyStateChanged();
                break;
            case 10:
                target.schedulePrefetch();
                break;
            default:
                target.schedulePrefetch();
                break;
        }
    }
}
