/*
 * Pushes lyric display settings read elsewhere onto the player screen's lyric view, then brings
 * speedIndex and the toggle buttons in line with them; PlayerMenuAction posts it to the main
 * thread.
 */
package app.player.ui;

import com.zalveria.player.PlayerActivity;

/** Applies loaded lyric display settings to the player screen. */
public final class LyricSettingsApplyTask implements Runnable {
    public final PlayerActivity activity;
    public final boolean showTranslation;
    public final boolean showRomanization;
    public final float fontScale;

    public LyricSettingsApplyTask(PlayerActivity activity, boolean showTranslation, boolean showRomanization, float fontScale) {
        this.activity = activity;
        this.showTranslation = showTranslation;
        this.showRomanization = showRomanization;
        this.fontScale = fontScale;
    }

    @Override
    public final void run() {
        PlayerActivity activity = this.activity;
        // The activity can be destroyed between the settings read and this task running, and its
        // views are then left alone.
        if (activity.isDestroyed()) {
            return;
        }
        boolean nowTranslation = showTranslation;
        boolean nowRomanization = showRomanization;
        float currentFontScale = fontScale;
        activity.lyricSeekView.setShowTranslation(nowTranslation);
        activity.lyricSeekView.setShowRomanization(nowRomanization);
        activity.lyricSeekView.setFontScale(currentFontScale);
        // Maps the font scale back to the first of the four SPEED_OPTIONS within 0.08, the same
        // four that PlayerMenuAction action 10 cycles through; e.g. 1.05 would match an option of
        // 1.0 (difference 0.05). With no match, speedIndex keeps its old value.
        for (int i = 0; i < 4; i++) {
            if (Math.abs(PlayerActivity.SPEED_OPTIONS[i] - currentFontScale) < 0.08f) {
                activity.speedIndex = i;
                break;
            }
        }
        activity.updateToggleStates();
    }
}
