/*
 * Links the player's seek bar to PlayerActivity. Starting a drag sets the activity's seeking flag,
 * moving the bar rewrites the position label, and letting go clears the flag and seeks the
 * controller. Progress is read as a 0..1000 fraction of the snapshot's bufferedMs.
 */
package app.player.ui;

import android.widget.SeekBar;

import com.zalveria.player.LyricView;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.player.PlayerActivity;

/**
 * 播放進度條：拖曳時即時顯示時間，放開後跳到對應位置。
 */
public final class PlayerSeekListener
implements SeekBar.OnSeekBarChangeListener {
    public final PlayerActivity activity;

    public PlayerSeekListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes from code are ignored, so only drags rewrite the label.
        if (!fromUser) {
            return;
        }
        MusicPlayerController playbackController = this.activity.controller;
        if (playbackController == null) {
            return;
        }
        // 進度條以 0..1000 表示比例
        long positionMs = Math.round((double) progress / 1000.0 * (double) playbackController.snapshotState().bufferedMs);
        this.activity.positionView.setText(LyricView.formatTime(positionMs));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.activity.seeking = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Cleared before the controller check, so a missing controller can't leave seeking stuck
        // at true.
        this.activity.seeking = false;
        MusicPlayerController playbackController = this.activity.controller;
        if (playbackController == null) {
            return;
        }
        long totalMs = playbackController.snapshotState().bufferedMs;
        long positionMs = Math.round((double) seekBar.getProgress() / 1000.0 * (double) totalMs);
        this.activity.controller.seekTo(positionMs);
    }
}
