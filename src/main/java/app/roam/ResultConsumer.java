/*
 * Consumer adapter that routes an asynchronous result to one of five targets chosen by kind. For
 * cover loads (kinds 0, 2 and 3), extra holds the key or URL the load was started for. The result
 * is applied only if the target still shows that same cover, so a late load cannot overwrite a
 * newer track's art. Kind 1 persists a picked quality, and the default kind writes a Boolean into
 * a one-element array and can start the player's sleep timer.
 */
package app.roam;

import android.graphics.Bitmap;

import com.zalveria.R;
import com.zalveria.data.AppSettings;
import com.zalveria.player.CoverArt;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels;

import java.util.function.Consumer;

import app.playback.FetchOptions;
import app.playback.PlaybackController;

import app.player.ui.MiniPlayerBar;

import app.ui.settings.SettingsPage2;

import app.ui.UiBuilder;

/**
 * Callback adapters: roam panel glow colors from a cover bitmap (kind 0), save download
 * quality and rebuild settings (kind 1), mini-player cover (kind 2), player screen cover
 * (kind 3), or store a flag result and update position tracking (kind 4).
 */
public final class ResultConsumer implements Consumer {

    public final int kind;
    public final Object target;
    /**
     * Holds the cover key or URL for kinds 0, 2 and 3, AppSettings for kind 1, and a
     * PlaybackController for the default kind.
     */
    public final Object extra;

    public ResultConsumer(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0: {
                RoamPanel panel = (RoamPanel) target;
                String coverKey = (String) extra;
                Bitmap bitmap = (Bitmap) obj;
                // The result is ignored while the panel is paused or after its cover key has
                // changed since the load began. extra must be non-null for equals.
                if (panel.paused || !coverKey.equals(panel.coverKey)) {
                    return;
                }
                if (bitmap == null) {
                    // Without a bitmap the panel animates to its default glow colours.
                    panel.animateGradient(panel.glowColors());
                    return;
                }
                UiBuilder builder = panel.ui;
                int topColor = builder.color(R.color.roam_glow_top);
                int bottomColor = builder.color(R.color.roam_glow_bottom);
                int backgroundColor = builder.color(R.color.background);
                // The three stops are the scheme's background, the bottom glow blended 0.14 toward
                // the accent, and the app background blended 0.04 toward the dominant colour.
                CoverArt.ColorScheme scheme = CoverArt.extractColorScheme(bitmap, topColor, 0.24f);
                int glowColor = CoverArt.blendColors(0.14f, bottomColor, scheme.accent);
                int bgColor = CoverArt.blendColors(0.04f, backgroundColor, scheme.dominant);
                panel.animateGradient(new int[]{scheme.background, glowColor, bgColor});
                return;
            }
            case 1: {
                SettingsPage2 settingsPage2 = (SettingsPage2) target;
                AppSettings appSettings = (AppSettings) extra;
                MusicModels.Quality quality = (MusicModels.Quality) obj;
                // With null settings the quality is not saved, but the page still rebuilds.
                if (appSettings != null) {
                    appSettings.putText("download_quality", quality.code);
                }
                settingsPage2.rebuild();
                return;
            }
            case 2: {
                MiniPlayerBar miniPlayerBar = (MiniPlayerBar) target;
                String coverUrl = (String) extra;
                Bitmap bitmap = (Bitmap) obj;
                // A bitmap that arrives after the bar has moved to another URL is dropped.
                if (coverUrl.equals(miniPlayerBar.loadedCoverUrl)) {
                    miniPlayerBar.discView.setCover(bitmap);
                    return;
                }
                return;
            }
            case 3: {
                PlayerActivity playerActivity = (PlayerActivity) target;
                String coverUrl = (String) extra;
                Bitmap bitmap = (Bitmap) obj;
                // Destroyed or finishing activities are skipped before any view is touched.
                if (playerActivity.isDestroyed() || playerActivity.isFinishing()) {
                    return;
                }
                if (coverUrl.equals(playerActivity.currentCoverUrl)) {
                    playerActivity.coverView.setCoverBitmap(bitmap);
                    playerActivity.applyCoverColors(bitmap);
                    return;
                }
                return;
            }
            default: {
                boolean[] zArr = (boolean[]) target;
                PlaybackController controller = (PlaybackController) extra;
                Boolean cached = (Boolean) obj;
                // The Boolean is unboxed into the first slot of the array, so a null result throws
                // here.
                zArr[0] = cached;
                if (controller == null) {
                    return;
                }
                // Assumes the controller is a MusicPlayerController; any other implementation
                // throws ClassCastException.
                MusicPlayerController playerController = (MusicPlayerController) controller;
                FetchOptions fetchOptions = playerController.snapshotState().options;
                // The timer starts only when the options exist, allow stale data and carry a
                // positive ttl. For example, ttlMs 0 returns without starting it.
                if (fetchOptions == null || !fetchOptions.allowStale) {
                    return;
                }
                long ttlMs = fetchOptions.ttlMs;
                if (ttlMs > 0L) {
                    playerController.startSleepTimer(ttlMs, cached);
                }
                return;
            }
        }
    }

}
