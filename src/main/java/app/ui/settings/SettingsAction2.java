/*
 * Carries out every action of the settings page as one Runnable whose kind picks the branch, so
 * rows, dialog callbacks and thread hops all share this one class with the page as owner. Several
 * kinds chain into others. Clearing the general cache runs kind 4 on the I/O executor, which posts
 * kind 6 back to the main thread. Clearing the audio cache goes through a confirm dialog to kind
 * 3, then through the host's clearCache with kind 5, which refreshes the size through kind 7. The
 * dialogs opened by kinds 8, 9 and 16 get kinds 0, 1 and 2 as callbacks, and each of those
 * rebuilds the page.
 */
package app.ui.settings;

import android.widget.ImageView;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.discover.ActionCallback;
import app.discover.ActionRunnable;
import app.playback.MusicRepository;
import app.player.ui.EqualizerDialogs;
import app.player.ui.SleepTimerDialog;
import app.ui.DialogUtils;
import app.ui.ImageLoader;

import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.data.AppDatabase;
import com.zalveria.player.MusicPlayerController;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/** Runs one of the settings page's actions, chosen by kind. */
public final class SettingsAction2 implements Runnable {
    /**
     * Selects the branch of run; any value above 18 falls to the default branch, which checks for
     * updates (the page uses 19).
     */
    public final int kind;
    public final SettingsPage2 owner;

    public SettingsAction2(SettingsPage2 owner, int kind) { this.kind = kind; this.owner = owner; }

    @Override
    public final void run() {
        int kind = this.kind; SettingsPage2 owner = this.owner;
        // Kinds 0 to 2 are the callbacks given to the theme, lyric font size and stream cache
        // dialogs; each redraws the page so the row labels show the current values.
        switch (kind) {
            case 0:
                owner.rebuild();
                return;
            case 1:
                owner.rebuild();
                return;
            case 2:
                owner.rebuild();
                return;
            // Runs after the audio cache clear is confirmed, and hands kind 5 to the host's
            // clearCache. The host must be a MainActivity, or the cast throws.
            case 3: {
                SettingsAction2 clearCacheTask = new SettingsAction2(owner, 5);
                ((MainActivity) owner.host).clearCache(clearCacheTask);
                return;
            }
            // Runs on the I/O executor, queued by kind 13, because it deletes files and writes to
            // the database. The in-memory bitmap cache is emptied first, then the images folder
            // under the app cache dir, then the stored lyric cache. With no App instance only the
            // bitmap cache is cleared, yet the toast still follows.
            case 4: {
                Map<ImageView, String> viewUrls = ImageLoader.imageTags;
                ImageLoader.BitmapCache.cache.evictAll();
                App app = App.instance;
                if (app != null) {
                    SettingsPage2.deleteRecursively(new File(app.getCacheDir(), "images"));

                    AppDatabase db = app.database;
                    if (db != null) {
                        db.musicDao().clearLyricCache();
                    }
                }
                // Toasts must be shown from the main thread, not from this worker, so the result
                // is posted there as kind 6.
                AppExecutors.postToMain(new SettingsAction2(owner, 6));
                return;
            }
            // Callback from the host's audio cache clear; after the toast it starts a new size
            // read so the clear-audio-cache row can show the new size.
            case 5:
                UiHelpers.showToastResource(owner.builder.context, R.string.settings_cache_cleared);
                owner.updateCacheSize();
                return;
            // The toast is skipped once onDestroy has set destroyed, that is, after the sheet was
            // hidden.
            case 6:
                if (!owner.destroyed) {
                    UiHelpers.showToastResource(owner.builder.context, R.string.settings_cache_cleared);
                    return;
                }
                return;
            // Runs on the I/O executor from updateCacheSize. A negative size from getCacheSize is
            // clamped, so -1 becomes 0, before the value is posted to the main thread together
            // with the page.
            case 7: {
                long size = Math.max(0L, ((MainActivity) owner.host).getCacheSize());
                AppExecutors.postToMain(new androidx.media3.exoplayer.audio.d_2(owner, size, 2));
                return;
            }
            case 8: {
                SettingsAction2 themeChanged = new SettingsAction2(owner, 0);
                UiHelpers.showThemeDialog(owner.builder, owner.host, themeChanged);
                return;
            }
            case 9: {
                SettingsAction2 lyricFontChanged = new SettingsAction2(owner, 1);
                UiHelpers.showLyricFontSizeDialog(owner.builder, lyricFontChanged);
                return;
            }
            // Without a playback repository the folder filter opens at once with an empty folder
            // list and a null last argument; otherwise the lookup goes to the I/O executor along
            // with the page and the repository.
            case 10: {
                App app = App.instance;
                MusicRepository repository = (app != null) ? app.playbackController : null;
                if (repository == null) {
                    UiHelpers.showLocalFolderFilter(owner.builder, Collections.emptyList(), null);
                    return;
                }
                AppExecutors.ioExecutor.execute(new ActionRunnable(owner, repository, 25));
                return;
            }
            case 11:
                if (owner.host != null) {
                    ((MainActivity) owner.host).startBackupExport();
                    return;
                }
                return;
            // Restore is only reached through a confirm dialog, and its confirm callback is bound
            // to the host rather than to this page.
            case 12:
                if (owner.host != null) {
                    HostActivity host = owner.host;
                    DialogUtils.showMessageDialog(owner.builder, owner.builder.context.getString(R.string.settings_backup_restore), owner.builder.context.getString(R.string.backup_restore_confirm), R.string.confirm, false, new ActionCallback(host, 8));
                    return;
                }
                return;
            // Clearing the general cache asks for no confirmation and moves straight to kind 4 off
            // the main thread.
            case 13:
                AppExecutors.ioExecutor.execute(new SettingsAction2(owner, 4));
                return;
            // Clearing the audio cache needs confirmation; kind 3 is the dialog's callback.
            case 14:
                if (owner.host != null) {
                    DialogUtils.showMessageDialog(owner.builder, owner.builder.context.getString(R.string.settings_clear_audio_cache), owner.builder.context.getString(R.string.settings_clear_audio_cache_confirm), R.string.confirm, false, new SettingsAction2(owner, 3));
                    return;
                }
                return;
            case 15:
                if (owner.host != null) {
                    HostActivity host = owner.host;
                    AboutPage aboutPage = new AboutPage(host, owner.builder);
                    ((MainActivity) host).pushPage(aboutPage);
                    return;
                }
                return;
            case 16: {
                SettingsAction2 cacheChanged = new SettingsAction2(owner, 2);
                UiHelpers.showStreamCacheDialog(owner.builder, cacheChanged);
                return;
            }
            // Kinds 17 and 18 open the equalizer panel and the sleep timer only when the host, a
            // player controller and the host's styleHelper all exist; otherwise the tap does
            // nothing.
            case 17: {
                MainActivity activity = (MainActivity) owner.host;
                if (activity != null) {
                    MusicPlayerController controller = MainActivity.getPlayer();
                    if (controller != null && activity.styleHelper != null) {
                        EqualizerDialogs.buildEqualizerPanel(activity.styleHelper, controller);
                        return;
                    }
                    return;
                }
                return;
            }
            case 18: {
                MainActivity activity = (MainActivity) owner.host;
                if (activity != null) {
                    MusicPlayerController controller = MainActivity.getPlayer();
                    if (controller != null && activity.styleHelper != null) {
                        SleepTimerDialog.showSleepTimerDialog(activity.styleHelper, controller);
                        return;
                    }
                    return;
                }
                return;
            }
            // Reached by kind 19 from the update row, and by any kind not listed above.
            default:
                if (owner.host != null) {
                    ((MainActivity) owner.host).checkForUpdates();
                    return;
                }
                return;
        }
    }
}
