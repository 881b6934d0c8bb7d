/*
 * Does one of several jobs picked by kind, and first, second and third mean different things for
 * each kind. Kinds 0 and 1 read a document through a content Uri, then post a follow-up UiTask to
 * the main thread. Kind 0 restores a backup and posts kind 3, which toasts the outcome and runs a
 * success callback. Kind 1 reads UTF-8 text and posts kind 2, which hands the text to a Consumer.
 * Any other kind applies a bitmap to an ImageView if the view is still meant for that URL.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.backup.BackupManager;
import com.zalveria.data.AppDatabase;
import com.zalveria.data.AppSettings;

import app.concurrent.AppExecutors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.function.Consumer;

import app.result.LoadResult;

public final class UiTask implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public UiTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object first = this.first;
        Object second = this.second;
        Object third = this.third;

        switch (kind) {
            case 0: {
                // Restores a backup from the picked document, then reports on the main thread
                ActivityHost host = (ActivityHost) first;
                Uri uri = (Uri) second;
                Runnable success = (Runnable) third;

                HashSet textKeys = BackupManager.TEXT_KEYS;

                App app = App.instance;
                Context context = host.activity;
                LoadResult result;

                AppDatabase db;
                // A missing activity, Uri, App or database gives failure code 3 without opening
                // anything. A null stream gives code 4 and an oversize document gives code 5.
                if (context != null && uri != null && app != null && (db = app.database) != null) {
                    AppSettings settings = app.settings;
                    File baseDir = context.getFilesDir();

                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        if (in != null) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buffer = new byte[16384];
                            while (true) {
                                int read = in.read(buffer);
                                if (read == -1) {
                                    // The whole document is decoded as UTF-8 before importBackup
                                    // applies it to the database, the settings and the files
                                    // directory.
                                    result = BackupManager.importBackup(
                                        out.toString(StandardCharsets.UTF_8.name()),
                                        db, settings, baseDir
                                    );
                                    break;
                                }

                                // Backups larger than 16 MiB are refused
                                if (out.size() + read > 16777216) {
                                    result = LoadResult.failure(5);
                                    break;
                                }
                                out.write(buffer, 0, read);
                            }
                        } else {
                            result = LoadResult.failure(4);
                        }
                    } catch (Throwable t) {
                        // Failures while opening, reading or importing become a failure result, so
                        // the kind-3 report is posted on every path.
                        result = LoadResult.fromThrowable(t);
                    }
                } else {
                    result = LoadResult.failure(3);
                }

                // Kind 3 receives host, result and the success callback in the same three slots.
                UiTask backupRestoreToast = new UiTask(host, result, success, 3);
                AppExecutors.postToMain(backupRestoreToast);
                return;
            }

            case 1: {
                // Reads the picked document as UTF-8 text; null on failure or above 8 MiB
                ActivityHost host = (ActivityHost) first;
                Uri uri = (Uri) second;
                Consumer<String> callback = (Consumer<String>) third;

                // text stays null for a null stream, a document over 8 MiB or any exception, and
                // the callback task is posted either way.
                String text = null;

                Context context = host.activity;
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    if (in != null) {
                        byte[] buffer = new byte[16384];
                        while (true) {
                            int read = in.read(buffer);
                            if (read == -1) {
                                byte[] bytes = out.toByteArray();
                                text = new String(bytes, StandardCharsets.UTF_8);
                                break;
                            }

                            // Unlike kind 0 there is no failure code here: oversize input just
                            // ends the read with text still null.
                            if (out.size() + read > 8388608) {
                                break;
                            }
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (Throwable t) {
                    text = null;
                }
                UiTask callbackTask = new UiTask(host, text, callback, 2);
                AppExecutors.postToMain(callbackTask);
                return;
            }

            case 2: {
                ActivityHost host = (ActivityHost) first;
                String text = (String) second;
                Consumer<String> callback = (Consumer<String>) third;

                Activity activity = host.activity;
                // Null text means the read failed, and the callback is then skipped, so the caller
                // receives nothing rather than an error.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (text == null) {
                        return;
                    }
                    callback.accept(text);
                }
                return;
            }

            case 3: {
                ActivityHost host = (ActivityHost) first;
                LoadResult result = (LoadResult) second;
                Runnable success = (Runnable) third;

                Activity activity = host.activity;
                // success runs only after a successful restore and only while the activity is
                // alive; a failed or null result shows the errorMessage text instead.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (result != null && result.isSuccess()) {
                        Toast.makeText(activity, R.string.backup_restore_success, 0).show();
                        if (success != null) {
                            success.run();
                        }
                    } else {
                        String message = UiBuilder.errorMessage(activity, result);
                        Toast.makeText(activity, message, 0).show();
                    }
                }
                return;
            }

            default: {
                ImageView imageView = (ImageView) first;
                String url = (String) second;
                Bitmap bitmap = (Bitmap) third;

                // The bitmap is skipped when loadInto has since keyed the view to another URL, so
                // a slow earlier load cannot overwrite a newer image.
                if (!ImageLoader.isTargetChanged(imageView, url)) {
                    imageView.setImageBitmap(bitmap);
                }
                return;
            }
        }
    }
}
