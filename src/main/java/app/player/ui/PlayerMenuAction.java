/*
 * Carries out one player-screen command chosen by an integer code: toasts, dialogs, lyric display
 * toggles, playback controls, favorites and downloads. Most codes act on the activity's views or
 * controller directly. Settings writes and the favorite, lyric and download tasks are handed to
 * AppExecutors.ioExecutor, and tasks posted to the controller's mainHandler run later in posting
 * order. Codes that need a controller or a current track do nothing when either is null.
 */
package app.player.ui;

import android.view.View;
import android.widget.Toast;

import app.concurrent.AppExecutors;
import app.playback.PlayMode;
import app.playback.ResolveResult;
import tasks.SettingWriteTask;
import app.ui.DialogUtils;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.data.AppSettings;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels;

/** Runnable that performs one of the player screen's actions, chosen by index. */
public final class PlayerMenuAction implements Runnable {
    public final int action;
    public final PlayerActivity activity;

    public PlayerMenuAction(PlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int task = this.action;
        PlayerActivity activity = this.activity;
        switch (task) {
            case 0:
                Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                // Reads the lyric preferences here and posts only the view updates to the main
                // thread. Without App or its settings, the defaults are translation shown,
                // romanization hidden and font scale 1.0.
                App appRef = App.instance;
                AppSettings settings = appRef != null ? appRef.settings : null;
                boolean showTranslation = settings == null || settings.bool("lyric_show_translation", true);
                boolean showRomanization = settings != null && settings.bool("lyric_show_romanization", false);
                float fontScale = settings != null ? settings.decimal("lyric_font_scale", 1.0f) : 1.0f;
                AppExecutors.postToMain(new LyricSettingsApplyTask(activity, showTranslation, showRomanization, fontScale));
                break;
            case 2:
                activity.finish();
                break;
            case 3:
                // The dialogs for actions 3, 4 and 20 are not gated on a non-null controller,
                // unlike most other actions.
                SleepTimerDialog.showSleepTimerDialog(activity.ui, activity.controller);
                break;
            case 4:
                EqualizerDialogs.buildEqualizerPanel(activity.ui, activity.controller);
                break;
            case 5:
                // Hides the quality panel and shows the buffering label, followed by " · " and the
                // trimmed artist when one is known; a blank or missing artist leaves only the
                // label.
                activity.qualityPanel.setVisibility(View.GONE);
                ResolveResult snapshot = activity.controller != null ? activity.controller.snapshotState() : null;
                MusicModels.CanonicalTrack track = snapshot != null ? snapshot.track : null;
                String artist = "";
                if (track != null && track.artist != null) {
                    artist = track.artist.trim();
                }
                StringBuilder bufferingText = new StringBuilder(activity.getString(R.string.player_buffering));
                if (!artist.isEmpty()) {
                    bufferingText.append(" · ").append(artist);
                }
                activity.artistView.setText(bufferingText);
                activity.artistView.setTextColor(activity.ui.color(R.color.crystal_shimmer));
                // Control tasks 4 and then 0 are posted, and the handler runs them in that order;
                // action 18 uses the same pair when shuffle is off.
                if (activity.controller != null) {
                    activity.controller.mainHandler.post(new PlaybackControlTask(activity.controller, 4));
                    activity.controller.mainHandler.post(new PlaybackControlTask(activity.controller, 0));
                }
                break;
            case 6:
                // Flips the flag the lyric view currently shows, saves the new value on the I/O
                // executor, then redraws the toggle buttons; with no App settings the change is
                // not saved.
                boolean translationState = !activity.lyricSeekView.showTranslation;
                activity.lyricSeekView.setShowTranslation(translationState);
                App translationApp = App.instance;
                AppSettings translationSettings = translationApp != null ? translationApp.settings : null;
                if (translationSettings != null) {
                    AppExecutors.ioExecutor.execute(new SettingWriteTask(translationSettings, "lyric_show_translation", translationState, 6));
                }
                activity.updateToggleStates();
                break;
            case 7:
                // Same pattern as action 6, for romanization.
                boolean romanizationState = !activity.lyricSeekView.showRomanization;
                activity.lyricSeekView.setShowRomanization(romanizationState);
                App romanizationApp = App.instance;
                AppSettings romanizationSettings = romanizationApp != null ? romanizationApp.settings : null;
                if (romanizationSettings != null) {
                    AppExecutors.ioExecutor.execute(new SettingWriteTask(romanizationSettings, "lyric_show_romanization", romanizationState, 6));
                }
                activity.updateToggleStates();
                break;
            case 8:
                // Shifts the lyric offset by -500; action 9 applies +500.
                if (activity.controller != null) {
                    activity.controller.adjustLyricOffset(-500);
                }
                break;
            case 9:
                if (activity.controller != null) {
                    activity.controller.adjustLyricOffset(500);
                }
                break;
            case 10:
                // Cycles speedIndex through the four SPEED_OPTIONS (e.g. 3 wraps to 0) and uses
                // the chosen option as the lyric font scale. SettingsApplyTask action 2 takes its
                // default branch and saves the value as lyric_font_scale.
                activity.speedIndex = (activity.speedIndex + 1) % 4;
                float newValue = PlayerActivity.SPEED_OPTIONS[activity.speedIndex];
                activity.lyricSeekView.setFontScale(newValue);
                App fontApp = App.instance;
                AppSettings fontSettings = fontApp != null ? fontApp.settings : null;
                if (fontSettings != null) {
                    AppExecutors.ioExecutor.execute(new SettingsApplyTask(fontSettings, newValue, 2));
                }
                activity.updateToggleStates();
                break;
            case 11:
                ResolveResult currentSnapshot = activity.controller != null ? activity.controller.snapshotState() : null;
                MusicModels.CanonicalTrack currentTrack = currentSnapshot != null ? currentSnapshot.track : null;
                // Favoriting needs a current track; without one nothing happens.
                if (currentTrack != null) {
                    AppExecutors.ioExecutor.execute(new TrackFavoriteTask(activity, currentTrack, 1));
                }
                break;
            case 12:
                ResolveResult resultSnapshot = activity.controller != null ? activity.controller.snapshotState() : null;
                MusicModels.CanonicalTrack resultTrack = resultSnapshot != null ? resultSnapshot.track : null;
                if (resultTrack != null) {
                    // When the screen is offline, the download-completed toast is shown instead of
                    // starting the background task.
                    if (activity.offline) {
                        Toast.makeText(activity, R.string.download_completed, Toast.LENGTH_SHORT).show();
                    } else {
                        AppExecutors.ioExecutor.execute(new androidx.media3.common.util.d_2(activity, resultSnapshot, resultTrack, 27));
                    }
                }
                break;
            case 13:
                activity.showQualityDialog();
                break;
            case 14:
                ResolveResult charsSnapshot = activity.controller != null ? activity.controller.snapshotState() : null;
                MusicModels.CanonicalTrack charsTrack = charsSnapshot != null ? charsSnapshot.track : null;
                App lyricApp = App.instance;
                Object lyricSource = lyricApp != null ? lyricApp.playbackController : null;
                // Runs only when both the current track and App's playbackController exist.
                if (charsTrack != null && lyricSource != null) {
                    AppExecutors.ioExecutor.execute(new androidx.media3.common.util.d_2(activity, lyricSource, charsTrack, 28));
                }
                break;
            case 15:
                String[] moreItems = {
                        activity.getString(R.string.equalizer_title),
                        activity.getString(R.string.sleep_timer_title),
                        activity.getString(R.string.equalizer_playback_speed),
                        activity.getString(R.string.player_lyrics_offset)
                };
                // The four labels are shown in this order, with a LyricsMenuListener built with
                // code 0 passed in for the choice.
                DialogUtils.showListDialog(activity.ui, R.string.more_actions, moreItems, new LyricsMenuListener(activity, 0));
                break;
            case 16:
                if (activity.controller != null) {
                    PlayMode nextMode;
                    // Reads the current mode under the controller's lock and moves to the next
                    // PlayMode ordinal, wrapping the last back to the first; setPlayMode is called
                    // after the lock is released.
                    synchronized (activity.controller.lock) {
                        PlayMode[] modes = PlayMode.values();
                        nextMode = modes[(activity.controller.playMode.ordinal() + 1) % modes.length];
                    }
                    activity.controller.setPlayMode(nextMode);
                }
                break;
            case 17:
                if (activity.controller != null) {
                    activity.controller.reloadCurrent();
                }
                break;
            case 18:
                if (activity.controller != null) {
                    ResolveResult timerSnapshot = activity.controller.snapshotState();
                    // With shuffle on, any pending timer is cancelled before control task 2 is
                    // posted; otherwise tasks 4 and then 0 are posted, as in action 5.
                    if (timerSnapshot.shuffle) {
                        MusicPlayerController controller = activity.controller;
                        controller.cancelPendingTimer();
                        controller.mainHandler.post(new PlaybackControlTask(controller, 2));
                    } else {
                        activity.controller.mainHandler.post(new PlaybackControlTask(activity.controller, 4));
                        activity.controller.mainHandler.post(new PlaybackControlTask(activity.controller, 0));
                    }
                }
                break;
            case 19:
                if (activity.controller != null) {
                    MusicPlayerController controller = activity.controller;
                    controller.reportEarlySkip();
                    controller.playNextTrack(false);
                }
                break;
            case 20:
                QueueDialogs.showQueueDialog(activity.ui, activity.controller);
                break;
            case 21:
                // Action 21 and the default are plain download status toasts, and every unlisted
                // code, negatives included, shows download_failed.
                Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
