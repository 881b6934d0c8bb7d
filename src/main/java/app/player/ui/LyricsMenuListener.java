/*
 * In mode 0, menu index 0 opens the equalizer panel, 1 the sleep timer, 2 the speed dialog and 3 a
 * list of lyric offsets, and that list reports back to a new instance in mode 1. In mode 1, index
 * 0 moves the lyric offset back 500 ms, index 1 moves it forward 500 ms, and any other index
 * cancels the current offset.
 */
package app.player.ui;

import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels;

import java.util.function.IntConsumer;

import app.ui.DialogUtils;

/**
 * mode 0：播放頁選單項目；其他：歌詞偏移選單（-0.5 秒、+0.5 秒、重設）。
 */
public final class LyricsMenuListener implements IntConsumer {
    public final int mode;
    public final PlayerActivity activity;

    public LyricsMenuListener(PlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void accept(int n) {
        int t = this.mode;
        PlayerActivity playerActivity = this.activity;
        switch (t) {
            default: {
                MusicPlayerController playbackController = playerActivity.controller;
                // With no controller there is nothing to adjust, so the pick is dropped.
                if (playbackController == null) {
                    return;
                }
                if (n == 0) {
                    playbackController.adjustLyricOffset(-500);
                    return;
                }
                if (n == 1) {
                    playbackController.adjustLyricOffset(500);
                    return;
                }
                // 重設：把目前的偏移量抵銷回 0
                MusicModels.LyricData lyrics = playbackController.snapshotState().lyrics;
                int offset = 0;
                if (lyrics != null) {
                    offset = lyrics.offsetMs;
                }
                // The reset is relative: a current offset of +1500 ms sends -1500; an offset of
                // zero or missing lyrics skip the call.
                if (offset != 0) {
                    playerActivity.controller.adjustLyricOffset(-offset);
                }
                return;
            }
            case 0:
        }
        // Indices above 3 do nothing.
        switch (n) {
            default: {
                break;
            }
            case 3: {
                String[] options = new String[]{"-0.5 s", "+0.5 s", playerActivity.getString(R.string.player_lyrics_offset_reset)};
                // The offset list reuses this class in mode 1, so its picks come back through the
                // default branch above.
                DialogUtils.showListDialog(playerActivity.ui, R.string.player_lyrics_offset, options, new LyricsMenuListener(playerActivity, 1));
                break;
            }
            case 2: {
                playerActivity.showPlaybackSpeedDialog();
                break;
            }
            case 1: {
                SleepTimerDialog.showSleepTimerDialog(playerActivity.ui, playerActivity.controller);
                break;
            }
            case 0: {
                EqualizerDialogs.buildEqualizerPanel(playerActivity.ui, playerActivity.controller);
            }
        }
    }
}
