/*
 * Carries out a mini player bar action picked by mode. Mode 0 posts control tasks to the player
 * controller's main handler, choosing which ones from the shuffle flag in its state snapshot. Any
 * other mode runs the owner's action if one is set, and otherwise opens the queue dialog.
 */
package app.player.ui;

import android.os.Handler;

import app.playback.PlaybackController;
import app.playback.ResolveResult;

import com.zalveria.player.MusicPlayerController;

public final class PlaybackTask implements Runnable {

    public final int mode;
    public final MiniPlayerBar owner;

    public PlaybackTask(MiniPlayerBar owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // The controller is read from the owner when the task runs, not when it is built.
                PlaybackController controller = owner.controller;
                if (controller == null) {
                    return;
                }
                // The cast requires the controller to be a MusicPlayerController; any other
                // implementation throws ClassCastException.
                MusicPlayerController musicController = (MusicPlayerController) controller;
                ResolveResult state = musicController.snapshotState();
                Handler handler = musicController.mainHandler;
                // With shuffle on, the pending timer is cancelled first. Otherwise two tasks are
                // posted, and the handler runs them in posting order: 4, then 0.
                if (state.shuffle) {
                    musicController.cancelPendingTimer();
                    handler.post(new PlaybackControlTask(musicController, 2));
                } else {
                    handler.post(new PlaybackControlTask(musicController, 4));
                    handler.post(new PlaybackControlTask(musicController, 0));
                }
                return;
            }
            default: {
                // The owner's action takes priority over the queue dialog; if both it and the
                // controller are null, nothing happens.
                Runnable action = owner.action;
                if (action != null) {
                    action.run();
                    return;
                }
                PlaybackController controller = owner.controller;
                if (controller != null) {
                    QueueDialogs.showQueueDialog(owner.uiFactory, controller);
                }
                return;
            }
        }
    }
}
