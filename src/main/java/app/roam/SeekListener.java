/*
 * Connects the roam panel's progress SeekBar to the player. While the user drags, only the elapsed
 * label changes, and the panel's seeking flag is set from touch start to release. On release, the
 * bar position is converted to milliseconds and sent to the player, or the bar resets when no seek
 * is possible.
 */
package app.roam;

import android.widget.SeekBar;

import app.action.UiHelpers;

import com.zalveria.player.MusicPlayerController;

/**
 * Roam panel progress SeekBar listener: updates the elapsed label while dragging and
 * seeks the player on release.
 */
public final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    public final RoamPanel owner;

    public SeekListener(RoamPanel panel) {
        owner = panel;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label, so progress set from code does not rewrite it.
        if (fromUser) {
            RoamPanel panel = owner;
            long duration = panel.durationFor(panel.currentTrack());
            // The label is computed from the bar's position and the current track's duration
            // through progressToMs.
            panel.elapsedText.setText(UiHelpers.formatDuration(RoamPanel.progressToMs(progress, duration)));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        owner.seeking = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        RoamPanel panel = owner;
        panel.seeking = false;
        MusicPlayerController controller = RoamPanel.getPlayerController();
        long duration = panel.durationFor(panel.currentTrack());
        long position = RoamPanel.progressToMs(seekBar.getProgress(), duration);
        // A seek needs a controller, the panel's track playing and a known duration. Otherwise,
        // for example with duration 0, the bar is reset to 0.
        if (controller != null && panel.isCurrentTrackPlaying() && duration > 0L) {
            // The panel position is set before seekTo, so updateLyrics uses the new time
            // immediately.
            panel.positionMs = position;
            controller.seekTo(position);
            panel.updateLyrics();
            return;
        }
        panel.updateProgress(0L, duration);
    }

}
