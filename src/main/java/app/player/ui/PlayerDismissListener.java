/*
 * Detaches a ResolveCallback from the player when its dialog is dismissed, so the callback stops
 * getting state updates once the dialog is gone. The player is cast to MusicPlayerController for
 * removeListener, so it must be of that type.
 */
package app.player.ui;

import android.content.DialogInterface;

import com.zalveria.player.MusicPlayerController;

import app.playback.PlaybackController;
import app.playback.ResolveCallback;

/**
 * 對話框關閉時取消註冊播放狀態監聽。
 */
public final class PlayerDismissListener
implements DialogInterface.OnDismissListener {
    public final int mode;
    public final PlaybackController player;
    public final ResolveCallback listener;

    public PlayerDismissListener(PlaybackController playbackController, ResolveCallback resolveCallback, int mode) {
        this.mode = mode;
        this.player = playbackController;
        this.listener = resolveCallback;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int t = this.mode;
        ResolveCallback resolveCallback = this.listener;
        PlaybackController playbackController = this.player;
        // Both mode branches remove the same listener from the same player.
        switch (t) {
            default: {
                ((MusicPlayerController) playbackController).removeListener(resolveCallback);
                return;
            }
            case 0:
        }
        ((MusicPlayerController) playbackController).removeListener(resolveCallback);
    }
}
