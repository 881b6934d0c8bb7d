/*
 * Stores the chosen speed in the caller's one-slot array, applies it to the player when there is
 * one, and then runs onDone, which must not be null.
 */
package app.player.ui;

import com.zalveria.player.MusicPlayerController;

/**
 * 記錄選取的數值並套用到播放器，完成後執行回呼。
 */
public final class SpeedApplyTask implements Runnable {
    public final float[] result;
    public final float speed;
    public final MusicPlayerController player;
    public final Runnable onDone;

    public SpeedApplyTask(float[] result, float speed, MusicPlayerController musicPlayerController, androidx.media3.common.util.d_2 onDone) {
        this.result = result;
        this.speed = speed;
        this.player = musicPlayerController;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        float value;
        // Stored first, so the slot holds the speed even when there is no player.
        this.result[0] = value = this.speed;
        MusicPlayerController musicPlayerController = this.player;
        if (musicPlayerController != null) {
            musicPlayerController.setPlaybackSpeed(value);
        }
        this.onDone.run();
    }
}
