/*
 * Applies one float to a target whose type depends on the action code. Code 0 saves it as the
 * playback speed in an EqualizerController's settings, 1 sets it as the live speed of a
 * MusicPlayerController's player, and any other code saves it as the lyric font scale in
 * AppSettings.
 */
package app.player.ui;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import com.zalveria.data.AppSettings;
import com.zalveria.player.MusicPlayerController;

/** Runnable that executes settings-related playback updates. */
public final class SettingsApplyTask implements Runnable {
    public final int action;
    public final Object target;
    public final float value;

    /**
     * The target must be the type its action expects; otherwise the cast in run throws
     * ClassCastException.
     */
    public SettingsApplyTask(Object target, float value, int action) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int task = this.action;
        float targetValue = this.value;
        Object target = this.target;
        switch (task) {
            case 0:
                ((EqualizerController) target).settings.putFloat("playback_speed", targetValue);
                break;
            case 1:
                Player player = ((MusicPlayerController) target).player;
                if (player != null) {
                    // The single-argument PlaybackParameters changes speed only and leaves pitch
                    // at 1.
                    player.setPlaybackParameters(new PlaybackParameters(targetValue));
                }
                break;
            default:
                ((AppSettings) target).putFloat("lyric_font_scale", targetValue);
                break;
        }
    }
}
