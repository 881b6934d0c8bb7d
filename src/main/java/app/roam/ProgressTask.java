/*
 * Runnable that carries one progress sample, a position and a duration, to a receiver chosen by
 * mode. Mode 0 writes the sample into the roam panel's state and refreshes its bar and lyrics. Any
 * other mode fans the sample out to every ResolveCallback registered on a MusicPlayerController.
 */
package app.roam;

import com.zalveria.player.MusicPlayerController;

import app.playback.ResolveCallback;

/**
 * Progress updates: roam panel position, duration, progress bar and lyrics (mode 0),
 * or notify all player progress listeners (mode 1).
 */
public final class ProgressTask implements Runnable {

    /**
     * The value 0 targets a RoamPanel; every other value treats owner as a MusicPlayerController.
     */
    public final int mode;
    public final Object owner;
    public final long position;
    public final long duration;

    public ProgressTask(Object owner, long position, long duration, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.position = position;
        this.duration = duration;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                RoamPanel panel = (RoamPanel) owner;
                // Samples are dropped while the panel is paused or when the player is not on the
                // panel's track, so a stale tick cannot move another track's progress.
                if (panel.paused || !panel.isCurrentTrackPlaying()) {
                    return;
                }
                // Negative values clamp to 0; for example, a position of -20 is stored as 0. The
                // bar itself uses durationFor(currentTrack), not the raw duration hint.
                panel.positionMs = Math.max(0L, position);
                panel.durationHintMs = Math.max(0L, duration);
                panel.updateProgress(panel.positionMs, panel.durationFor(panel.currentTrack()));
                panel.updateLyrics();
                return;
            }
            default: {
                MusicPlayerController controller = (MusicPlayerController) owner;
                // Listeners are called in list order on whichever thread runs this task.
                for (ResolveCallback listener : controller.listeners) {
                    listener.onProgress(position, duration);
                }
                return;
            }
        }
    }

}
