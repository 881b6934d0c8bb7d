/*
 * Runs one SettingsPage action chosen by index. SettingsPage.rebuild creates instances with
 * indices 0 to 11 as click handlers, and this class creates indices 12 to 14 itself as callbacks
 * for the dialogs it opens. Actions that open a player dialog, push a page or check for updates
 * first call releaseHandler to close the drawer sheet. They cast the page's activity to
 * MainActivity, so the host has to be a MainActivity for them. A missing activity, player or style
 * helper makes those actions stop silently after the sheet is closed.
 */
package app.ui.settings;

import android.content.Context;
import android.widget.LinearLayout;

import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.data.AppSettings;
import com.zalveria.player.MusicPlayerController;

import app.action.ToggleConsumer;
import app.action.UiHelpers;
import app.concurrent.ActivityIntConsumer;
import app.library.AlbumListController;
import app.player.ui.EqualizerDialogs;
import app.player.ui.SleepTimerDialog;
import app.ui.DialogUtils;
import app.ui.UiBuilder;

public final class SettingsAction implements Runnable {
    public final int index;
    public final SettingsPage page;

    public SettingsAction(SettingsPage page, int index) {
        this.index = index;
        this.page = page;
    }

    @Override
    public final void run() {
        int i = this.index;
        SettingsPage settingsPage = this.page;
        switch (i) {
            case 0:
                // The sheet is closed before the null checks, so it closes even when no player or
                // style helper is available and no dialog opens.
                settingsPage.releaseHandler();
                if (settingsPage.activity != null) {
                    MainActivity activity = (MainActivity) settingsPage.activity;
                    MusicPlayerController player = MainActivity.getPlayer();
                    if (player != null) {
                        UiBuilder ui = activity.styleHelper;
                        if (ui != null) {
                            // The style helper comes from the activity rather than
                            // settingsPage.ui, and the player comes from MainActivity's static
                            // getPlayer.
                            SleepTimerDialog.showSleepTimerDialog(ui, player);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                settingsPage.releaseHandler();
                if (settingsPage.activity != null) {
                    MainActivity activity2 = (MainActivity) settingsPage.activity;
                    MusicPlayerController player2 = MainActivity.getPlayer();
                    if (player2 != null) {
                        UiBuilder ui2 = activity2.styleHelper;
                        if (ui2 != null) {
                            EqualizerDialogs.buildEqualizerPanel(ui2, player2);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 2:
                settingsPage.getClass();
                // The cache dialog receives a callback with index 12, which rebuilds the page, so
                // the cache row can show the new size once the dialog invokes it.
                SettingsAction onCacheDismiss = new SettingsAction(settingsPage, 12);
                UiHelpers.showStreamCacheDialog(settingsPage.ui, onCacheDismiss);
                return;
            case 3:
                settingsPage.getClass();
                // Builds the lyrics dialog here: a translation switch (default on), a romanization
                // switch (default off) and a font-size row showing the current lyric_font_scale
                // (default 1.0). Every control is given onDone, index 13, which rebuilds the page.
                // Nothing opens when App or its settings are missing.
                SettingsAction onDone = new SettingsAction(settingsPage, 13);
                App app = App.instance;
                AppSettings lyricsSettings = app != null ? app.settings : null;
                if (lyricsSettings != null) {
                    UiBuilder ui3 = settingsPage.ui;
                    LinearLayout content = ui3.verticalColumn();
                    Context context = ui3.context;
                    ui3.switchRow(content, R.drawable.ic_translate, R.string.player_lyrics_translate, context.getString(R.string.helper_lyrics_translate_sub), lyricsSettings.bool("lyric_show_translation", true), new ToggleConsumer(lyricsSettings, onDone, 0));
                    content.addView(ui3.hairline());
                    ui3.switchRow(content, R.drawable.ic_music_note, R.string.player_lyrics_roma, context.getString(R.string.helper_lyrics_roma_sub), lyricsSettings.bool("lyric_show_romanization", false), new ToggleConsumer(lyricsSettings, onDone, 1));
                    content.addView(ui3.hairline());
                    content.addView(ui3.listItem(R.drawable.ic_font_size, R.string.player_lyrics_font_size, null, UiHelpers.scaleLabel(lyricsSettings.decimal("lyric_font_scale", 1.0f)), new androidx.media3.common.f(ui3, onDone, 16)));
                    DialogUtils.showDialog(ui3, context.getString(R.string.helper_lyrics_settings_title), content, R.string.cancel, R.string.done, false, new androidx.media3.common.b_2(17));
                    return;
                }
                return;
            case 4:
                settingsPage.getClass();
                SettingsAction onThemeDismiss = new SettingsAction(settingsPage, 14);
                // Index 14 falls into the default branch, which also rebuilds the page.
                UiHelpers.showThemeDialog(settingsPage.ui, settingsPage.activity, onThemeDismiss);
                return;
            case 5:
                settingsPage.releaseHandler();
                if (settingsPage.activity != null) {
                    AlbumListController albumListPage = new AlbumListController(settingsPage.activity, settingsPage.ui);
                    ((MainActivity) settingsPage.activity).pushPage(albumListPage);
                    return;
                }
                return;
            case 6:
                // Export is item 0 and restore is item 1 of the list handed to showListDialog.
                String[] backupOptions = {settingsPage.ui.context.getString(R.string.settings_backup_export), settingsPage.ui.context.getString(R.string.settings_backup_restore)};
                DialogUtils.showListDialog(settingsPage.ui, R.string.settings_storage, backupOptions, new ActivityIntConsumer(1, settingsPage));
                return;
            case 7:
                settingsPage.releaseHandler();
                if (settingsPage.activity != null) {
                    SettingsPage2 localPlaybackPage = new SettingsPage2(settingsPage.activity, settingsPage.ui);
                    ((MainActivity) settingsPage.activity).pushPage(localPlaybackPage);
                    return;
                }
                return;
            case 8:
                settingsPage.releaseHandler();
                if (settingsPage.activity != null) {
                    AboutPage aboutPage = new AboutPage(settingsPage.activity, settingsPage.ui);
                    ((MainActivity) settingsPage.activity).pushPage(aboutPage);
                    return;
                }
                return;
            case 9:
                settingsPage.getClass();
                App app2 = App.instance;
                AppSettings settings9 = app2 != null ? app2.settings : null;
                // Switch to the opposite of the current night mode.
                String system = (settingsPage.ui.context.getResources().getConfiguration().uiMode & 48) == 32 ? "light" : "dark";
                // Night mode is read from the current configuration, not from the saved setting:
                // uiMode & 48 keeps the night bits and 32 means night. A saved "system" on a dark
                // device therefore becomes "light". Without settings nothing is saved, but buildUi
                // is still called on the activity.
                if (settings9 != null) {
                    settings9.putText("theme", system);
                }
                if (settingsPage.activity != null) {
                    ((MainActivity) settingsPage.activity).buildUi();
                    return;
                }
                return;
            case 10:
                // Indices 10 and 11 behave the same; rebuild chooses 11 only for the update row
                // that carries the new-version badge.
                settingsPage.releaseHandler();
                if (settingsPage.activity != null) {
                    ((MainActivity) settingsPage.activity).checkForUpdates();
                    return;
                }
                return;
            case 11:
                settingsPage.releaseHandler();
                if (settingsPage.activity != null) {
                    ((MainActivity) settingsPage.activity).checkForUpdates();
                    return;
                }
                return;
            // Indices 12 and 13, and the default branch that includes 14, only redraw the page's
            // content.
            case 12:
                settingsPage.rebuild();
                return;
            case 13:
                settingsPage.rebuild();
                return;
            default:
                settingsPage.rebuild();
                return;
        }
    }
}
