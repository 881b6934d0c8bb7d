/*
 * Runs one of several small UI-related actions chosen by the action code; first and second carry
 * arguments whose types that code fixes, so a wrong pairing fails with a ClassCastException. The
 * actions save play mode and quality, clear the play queue, scroll a list, show diagnostics logs,
 * write bytes into a pipe, open a save-document picker, export a backup to a chosen URI, and load
 * a bitmap into an ImageView; any other code shows the update prompt. Some cases block on I/O and
 * report back by posting to the main thread.
 */
package app.player.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.backup.BackupManager;
import com.zalveria.data.AppSettings;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;
import com.zalveria.source.rule.PipeUtils;
import com.zalveria.update.AppUpdatePrompt;

import app.concurrent.AppExecutors;
import app.diag.DiagnosticsPanel;
import app.playback.PlayMode;
import app.playback.PlaybackController;
import app.playback.ResolveResult;
import app.result.LoadResult;
import app.ui.ActivityHost;
import app.ui.BottomSheets;
import app.ui.ExportResultToast;
import app.ui.ImageLoader;
import app.ui.UiBuilder;
import app.ui.UiTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

public final class UiActionTask implements Runnable {
    public final int action;
    public final Object first;
    public final Object second;

    public UiActionTask(Object first, Object second, int action) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override public void run() {
        int a = action;
        Object f = first;
        Object s = second;
        switch (a) {
            case 0: {
                AppSettings settings = (AppSettings) f;
                // The stored text is the enum constant's name, so it follows any renaming of
                // PlayMode constants.
                settings.putText("play_mode", ((PlayMode) s).name());
                break;
            }
            case 1: {
                AppSettings settings = (AppSettings) f;
                // The quality's code is stored, not its enum name.
                settings.putText("play_quality", ((MusicModels.Quality) s).code);
                break;
            }
            case 2: {
                PlaybackController controller = (PlaybackController) f;
                Dialog dialog = (Dialog) s;
                // A null controller skips everything, including dismissing the dialog; a non-null
                // one must be a MusicPlayerController for the cast.
                if (controller != null) {
                    MusicPlayerController player = (MusicPlayerController) controller;
                    // 清空队列和播放状态；递增请求代次让进行中的解析作废。
                    synchronized (player.lock) {
                        player.requestId.incrementAndGet();
                        player.tracks.clear();
                        player.shuffleOrder.clear();
                        player.currentIndex = -1;
                        player.shufflePos = -1;
                        player.buffering = false;
                        player.playing = false;
                        player.positionMs = 0L;
                        player.durationMs = 0L;
                        player.lastSaveTime = 0L;
                        player.lyrics = null;
                        player.lastError = null;
                        player.lastFailedId = "";
                    }
                    // Cancelling the timer and saving run outside the lock; saveQueue with an
                    // empty list writes an empty queue, and its -1 index is stored as 0.
                    player.cancelPendingTimer();
                    StreamResolver.saveQueue(-1, 0L, Collections.emptyList());
                    // The reset is followed by a PlaybackControlTask on the main handler, and the
                    // dialog is dismissed last.
                    player.mainHandler.post(new PlaybackControlTask(player, 7));
                    dialog.dismiss();
                }
                break;
            }
            case 3: {
                androidx.recyclerview.widget.RecyclerView rv = (androidx.recyclerview.widget.RecyclerView) f;
                ResolveResult result = (ResolveResult) s;
                // Scrolls one row above result.index, clamped to 0; e.g. index 5 gives position 4,
                // and index 0 gives 0.
                rv.scrollToPosition(Math.max(0, result.index - 1));
                break;
            }
            case 4: {
                DiagnosticsPanel diagnosticsPanel = (DiagnosticsPanel) f;
                String text = (String) s;
                UiBuilder factory = diagnosticsPanel.vf;
                // Nothing happens once the panel is dismissed.
                if (!diagnosticsPanel.dismissed) {
                    // Null text is treated as empty. The clipboard copy is tried first, and any
                    // failure there is ignored, so the sheet still appears.
                    String logContent = text == null ? "" : text;
                    try {
                        ClipboardManager clipboard = (ClipboardManager) factory.context.getSystemService("clipboard");
                        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(
                                factory.context.getString(R.string.diag_logs_section), logContent));
                    } catch (Throwable ignored) {}
                    // An empty log shows the placeholder string, while the clipboard still
                    // receives the empty text.
                    TextView view = factory.styledText(logContent.isEmpty() ? factory.context.getString(R.string.diag_empty_logs) : logContent, R.dimen.text_micro, R.color.text_primary);
                    view.setTypeface(Typeface.MONOSPACE);
                    view.setTextIsSelectable(true);
                    BottomSheets.createSheet(factory, factory.context.getString(R.string.diag_export_log), view);
                }
                break;
            }
            case 5: {
                ParcelFileDescriptor[] pipes = (ParcelFileDescriptor[]) f;
                byte[] bytes = (byte[]) s;
                ThreadPoolExecutor executor = PipeUtils.executor;
                // Only the write end pipes[1] is used. The auto-close stream closes that
                // descriptor when the block exits, and I/O errors during the write are swallowed.
                try (OutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pipes[1])) {
                    outputStream.write(bytes);
                    outputStream.flush();
                } catch (IOException ignored) {
                }
                break;
            }
            case 6: {
                ActivityHost host = (ActivityHost) f;
                String name = (String) s;
                Activity activity = host.activity;
                // The picker opens only for an activity that is neither finishing nor destroyed;
                // 3203 is passed as the request code.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("audio/*");
                    intent.putExtra(Intent.EXTRA_TITLE, name);
                    host.startActivitySafely(intent, 3203);
                }
                break;
            }
            case 7: {
                ActivityHost host = (ActivityHost) f;
                Uri uri = (Uri) s;
                HashSet<String> hashSet = BackupManager.TEXT_KEYS;
                App app = App.instance;
                LoadResult<Boolean> result;
                // A missing activity, URI, app or database gives the failure result without
                // writing anything.
                if (host.activity == null || uri == null || app == null || app.database == null) {
                    result = LoadResult.failure(3);
                } else {
                    File filesDir = host.activity.getFilesDir();
                    try {
                        // The backup text is built before the output stream opens and is written
                        // as UTF-8; any throwable from export or writing becomes the result.
                        String backup = BackupManager.exportBackup(app.database, app.settings, filesDir);
                        try (OutputStream out = host.activity.getContentResolver().openOutputStream(uri)) {
                            if (out == null) {
                                result = LoadResult.failure(3);
                            } else {
                                out.write(backup.getBytes(StandardCharsets.UTF_8));
                                out.flush();
                                result = LoadResult.success(true);
                            }
                        }
                    } catch (Throwable e) {
                        result = LoadResult.fromThrowable(e);
                    }
                }
                // Every path reaches this post, so the toast reports success or failure on the
                // main thread.
                AppExecutors.postToMain(new ExportResultToast(host, result, 1));
                break;
            }
            case 8: {
                ImageView view = (ImageView) f;
                String target = (String) s;
                // The view's target is checked before and after the blocking load, so a bitmap for
                // a view since bound to another target is neither cached nor posted.
                if (!ImageLoader.isTargetChanged(view, target)) {
                    try {
                        Bitmap bitmap = ImageLoader.loadImage(target);
                        if (bitmap != null && !ImageLoader.isTargetChanged(view, target)) {
                            ImageLoader.BitmapCache.cache.put(target, bitmap);
                            AppExecutors.postToMain(new UiTask(view, target, bitmap, 4));
                        }
                    } catch (OutOfMemoryError oom) {
                        // On OutOfMemoryError the whole bitmap cache is evicted and nothing is
                        // shown; other exceptions are ignored.
                        ImageLoader.BitmapCache.cache.evictAll();
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            default:
                // The default case requires first to be an Activity and second a UiBuilder.
                AppUpdatePrompt.show((android.app.Activity) f, (UiBuilder) s);
                break;
        }
    }
}
