/*
 * Checks for a newer app release, shows an update dialog for it, and downloads, verifies and
 * installs the package. Launch checks run once per process on the I/O executor and keep any newer
 * release in a static cache, and later launch calls reuse that cache. Manual checks and downloads
 * show a TaskModal spinner whose Future is cancelled when the user dismisses it or the host
 * activity is destroyed. Background results are posted back to the main thread before any UI is
 * touched. For a forced release the dialogs are non-cancelable, the skip controls are left out,
 * and failure or permission dialogs lead back to a retry or to the update dialog.
 */
package com.zalveria.update;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.concurrent.AppExecutors;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.data.AppSettings;

import java.time.LocalDate;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import app.result.LoadResult;

import app.ui.UiBuilder;
import app.ui.DialogUtils;
import app.ui.ScreenUtils;

public final class AppUpdatePrompt {
    /**
     * Stores LocalDate.now().toString() from the day the user ticked the skip box; it is compared
     * as a plain string with today's value, so the skip lapses when the date string changes.
     */
    public static final String KEY_IGNORED_DATE = "update_ignored_date";
    /**
     * Stores the release version that was skipped; a skip counts only when both this and the date
     * match.
     */
    public static final String KEY_IGNORED_VERSION = "update_ignored_version";
    /**
     * Written on the I/O thread by the launch check and read on the main thread, hence volatile;
     * null after a successful manual check reports no newer release.
     */
    private static volatile UpdateClient.Release cachedNewRelease;
    /**
     * Set before the launch check is submitted, so a second launch call in the same process skips
     * the network even while the first check is still running; that call then sees a null cache
     * and shows nothing.
     */
    private static volatile boolean checkedThisProcess;

    private AppUpdatePrompt() {
    }

    /**
     * Blocking progress dialog tied to one background Future; result handlers call finish and then
     * read cancelled to decide whether to show anything.
     */
    public static final class TaskModal {
        /**
         * Package-visible so posted result handlers can tell a user or lifecycle cancel from a
         * normal finish; it can be set before any Future is bound.
         */
        volatile boolean cancelled;
        private final Activity host;
        private final Dialog dialog;
        /**
         * Only onActivityDestroyed does anything: when the host dies, cancel stops the background
         * work and dismisses the dialog that belongs to that activity's window.
         */
        private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Callbacks registered on the Application fire for every activity, so the identity
                // check limits the cancel to this modal's host.
                if (activity == TaskModal.this.host) {
                    TaskModal.this.cancel();
                }
            }
        };
        /**
         * May still be null when cancel runs, because the task is submitted after the modal is
         * built; bindFuture covers that gap.
         */
        private volatile Future<?> future;
        /**
         * Set once by finish, so a dismissal that finish itself causes is not mistaken for a user
         * dismissal.
         */
        private volatile boolean closed;

        /**
         * Shows the dialog at once and registers the lifecycle callbacks; the caller must end with
         * finish or cancel, which is where the callbacks are unregistered.
         */
        public TaskModal(Activity activity, UiBuilder ui, int messageRes, boolean cancelable) {
            host = activity;
            dialog = new Dialog(ui.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(false);
            // A back-press dismissal (only possible when cancelable) becomes a cancel; when finish
            // dismisses, closed is already true, so no second cancel runs.
            dialog.setOnDismissListener(d -> {
                if (!closed) cancel();
            });
            Application host_app = activity.getApplication();
            if (host_app != null) host_app.registerActivityLifecycleCallbacks(lifecycle);

            LinearLayout content = ui.verticalColumn();
            content.setGravity(Gravity.CENTER_HORIZONTAL);
            ui.setPaddingRes(content, R.dimen.space_20, R.dimen.space_20);
            content.setBackground(ui.strokedBackground(R.color.card, R.color.outline_soft, R.dimen.radius_dialog));
            content.setClipToOutline(true);

            ProgressBar spinner = new ProgressBar(ui.context);
            spinner.setIndeterminate(true);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(ui.color(R.color.accent)));
            // 36dp, e.g. 72px at density 2.0.
            int spin = spinnerSizePx(activity);
            content.addView(spinner, new LinearLayout.LayoutParams(spin, spin));

            TextView label = ui.styledText(activity.getText(messageRes), R.dimen.text_body, R.color.text_secondary);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
            labelParams.topMargin = ui.dimension(R.dimen.space_12);
            // The bottom gap is needed only when a cancel button follows the label.
            if (cancelable) {
                labelParams.bottomMargin = ui.dimension(R.dimen.space_12);
            }
            content.addView(label, labelParams);

            if (cancelable) {
                TextView cancel = ui.secondaryButton(ui.context.getString(R.string.cancel), 0, () -> cancel());
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
                content.addView(cancel, buttonParams);
            }

            dialog.setContentView(content);
            DialogUtils.showWithAnimation(ui, dialog, content);
        }

        /**
         * If cancel already ran before the Future existed (for example the host was destroyed
         * first), the newly bound task is cancelled immediately instead of running on.
         */
        public void bindFuture(Future<?> future) {
            this.future = future;
            if (cancelled && future != null) {
                future.cancel(true);
            }
        }

        /**
         * Cancels with interruption, then finishes; finish makes repeated cancels harmless.
         */
        public void cancel() {
            cancelled = true;
            Future<?> current = future;
            if (current != null) {
                current.cancel(true);
            }
            finish();
        }

        /**
         * Idempotent through closed. Dismiss may throw if the window is already gone, so it is
         * wrapped, and unregistering sits in finally so it happens whatever dismiss does.
         */
        public void finish() {
            if (closed) return;
            closed = true;
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Throwable ignored) {
            } finally {
                Application h = host.getApplication();
                if (h != null) h.unregisterActivityLifecycleCallbacks(lifecycle);
            }
        }
    }

    public static void checkOnLaunch(
        Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings,
        Consumer<UpdateClient.Release> callback
    ) {
        // Delegates with userInitiated set to false.
        checkOnLaunch(activity, ui, client, settings, false, callback);
    }

    public static void checkOnLaunch(
        Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings,
        boolean userInitiated, Consumer<UpdateClient.Release> callback
    ) {
        // Missing arguments make the call a silent no-op.
        if (activity == null || ui == null || client == null) {
            return;
        }
        // Repeat calls only replay a cached release, on the main thread, and the dialog is shown
        // only if that release is forced.
        if (checkedThisProcess) {
            UpdateClient.Release cached = cachedNewRelease;
            if (cached != null) {
                AppExecutors.postToMain(() -> showIfForced(activity, callback, cached, settings, ui, client));
            }
            return;
        }
        checkedThisProcess = true;
        // The network check must not run on the main thread; its result is posted back by
        // checkOfficialOnLaunch.
        AppExecutors.ioExecutor.execute(() -> checkOfficialOnLaunch(activity, ui, client, settings, callback));
    }

    public static void checkManually(Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings) {
        checkManually(activity, ui, client, settings, null);
    }

    public static void checkManually(
        Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings,
        Consumer<UpdateClient.Release> callback
    ) {
        if (activity == null || ui == null || client == null) return;

        // Posted to the main thread because the modal builds views, so this may be called from any
        // thread.
        AppExecutors.postToMain(() -> checkManuallyWithTask(activity, ui, client, settings, callback));
    }

    /**
     * Runs on the I/O executor; every UI step happens inside the posted block.
     */
    static void runOfficialCheck(UpdateClient client, TaskModal modal, Activity activity, UiBuilder ui, AppSettings settings, Consumer<UpdateClient.Release> onResult) {
        LoadResult<UpdateClient.Release> result = client.checkOfficial("1.0.7", 10007);
        AppExecutors.postToMain(() -> {
            // The spinner is closed whatever the outcome, and nothing more is shown if the host is
            // gone or the user cancelled the check.
            modal.finish();
            if (!isHostAlive(activity) || modal.cancelled) {
                return;
            }
            // A failed or missing result offers Retry, which re-enters checkManually with the same
            // callback and shows a fresh modal.
            if (result == null || !result.isSuccess()) {
                DialogUtils.showMessageDialog(
                    ui, activity.getText(R.string.error_title), UiBuilder.errorMessage(activity, result),
                    R.string.retry, false, () -> checkManually(activity, ui, client, settings, onResult)
                );
                return;
            }
            UpdateClient.Release release = result.value;
            // A successful result with a null value means no newer release, so the cache is
            // cleared and later launch calls show nothing.
            if (release == null) {
                cachedNewRelease = null;
                if (onResult != null) onResult.accept(null);
                DialogUtils.showInfoDialog(ui, null, ui.context.getText(R.string.update_latest));
                return;
            }
            // Cache first, then the callback, then the dialog, so the callback can already read
            // cachedRelease.
            cachedNewRelease = release;
            if (onResult != null) onResult.accept(release);
            show(activity, ui, client, settings, release);
        });
    }

    /**
     * Silent launch path: failures and no-update results leave the cache untouched and show
     * nothing.
     */
    static void checkOfficialOnLaunch(Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings, Consumer<UpdateClient.Release> onResult) {
        LoadResult<UpdateClient.Release> result = client.checkOfficial("1.0.7", 10007);
        if (result == null || !result.isSuccess()) return;
        UpdateClient.Release release = result.value;
        if (release == null) return;
        cachedNewRelease = release;
        AppExecutors.postToMain(() -> showOnLaunchIfDue(activity, onResult, release, settings, ui, client));
    }

    /**
     * The callback fires whenever the host is alive, even when the dialog is suppressed. Soft
     * releases are never shown at launch, and a non-forced release is held back when today's skip
     * matches its version; a forced release ignores the skip.
     */
    static void showOnLaunchIfDue(Activity activity, Consumer<UpdateClient.Release> onResult, UpdateClient.Release release, AppSettings settings, UiBuilder ui, UpdateClient client) {
        if (!isHostAlive(activity)) return;
        if (onResult != null) onResult.accept(release);
        if (release.isSoft()) return;
        if (!release.isForce() && isIgnoredToday(settings, release.version)) return;
        show(activity, ui, client, settings, release);
    }

    /**
     * Used for the cached replay; only a forced release reopens its dialog here.
     */
    static void showIfForced(Activity activity, Consumer<UpdateClient.Release> onResult, UpdateClient.Release release, AppSettings settings, UiBuilder ui, UpdateClient client) {
        if (!isHostAlive(activity)) return;
        if (onResult != null) onResult.accept(release);
        if (release.isForce()) show(activity, ui, client, settings, release);
    }

    public static void cacheRelease(UpdateClient.Release release) { cachedNewRelease = release; }

    public static UpdateClient.Release cachedRelease() { return cachedNewRelease; }

    /** Shows the update dialog for the newer release the last check found, if any. */
    public static void show(Activity activity, UiBuilder ui) {
        // Falls back to the app-wide client and settings; with no App instance, or an empty cache,
        // nothing is shown.
        App app = App.instance;
        if (app != null) show(activity, ui, app.updateClient, app.settings, cachedNewRelease);
    }

    /**
     * Builds and shows the update card; force decides whether back press or an outside tap may
     * close it.
     */
    public static void show(Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        if (!isHostAlive(activity) || ui == null || release == null) return;

        Dialog dialog = new Dialog(ui.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean force = release.isForce();
        dialog.setCancelable(!force);
        dialog.setCanceledOnTouchOutside(!force);

        // 卡片容器：整卡设 outline 圆角，ScrollView 内的更新日志可滚动；按钮区钉在底部。
        LinearLayout card = ui.verticalColumn();
        ui.setPaddingRes(card, R.dimen.space_20, R.dimen.space_20);
        card.setBackground(ui.strokedBackground(R.color.card, R.color.outline_soft, R.dimen.radius_dialog));
        card.setClipToOutline(true);

        ViewGroup banner = ui.imageHeader(R.drawable.emilia_banner_bg, R.dimen.radius_card, 244, 212, 112, GradientDrawable.Orientation.LEFT_RIGHT);
        android.view.View tint = new UiBuilder.ExactMeasureView(ui.context);
        tint.setBackground(ui.gradientOverlay(R.color.primary_container, 72, 48, 18, R.dimen.radius_card, GradientDrawable.Orientation.LEFT_RIGHT));
        // Inserted at child index 2 of the header that imageHeader returns, so it is drawn above
        // the first two children and below the info row added next; addView throws if that header
        // has fewer than two children.
        banner.addView(tint, 2, new FrameLayout.LayoutParams(-1, -1));

        ViewGroup head = ui.horizontalRow();
        ui.setPaddingRes(head, R.dimen.space_12, R.dimen.space_sm);
        View icon = ui.appIconView(dpPx(activity, 56), R.dimen.radius_card);
        // The cast assumes appIconView has already given the icon LinearLayout params.
        LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) icon.getLayoutParams();
        ip.rightMargin = ui.dimension(R.dimen.space_12);
        head.addView(icon, ip);

        ViewGroup meta = ui.verticalColumn();
        TextView badge = ui.styledText(
            activity.getString(force ? R.string.update_mode_force : R.string.update_dialog_badge),
            R.dimen.text_micro, force ? R.color.error : R.color.accent
        );
        badge.setTypeface(null, Typeface.BOLD);
        meta.addView(badge);
        // Size is converted from bytes to MiB as a format argument, e.g. 5,242,880 bytes / 1024 /
        // 1024 = 5.0.
        TextView title = ui.title(activity.getString(R.string.update_available, release.version, release.size / 1024.0 / 1024.0));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = ui.dimension(R.dimen.space_xxs);
        meta.addView(title, titleParams);
        // Zero width with weight 1 lets the text column take all the row width left beside the
        // icon.
        head.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        banner.addView(head, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout notiBox = ui.verticalColumn();
        // Banner, force notice and notes all go into notiBox, so they scroll together while the
        // buttons stay outside the scroll view.
        ui.addWithBottomMargin(notiBox, banner);
        if (force) {
            TextView forceLabel = ui.styledText(activity.getText(R.string.update_force_notice), R.dimen.text_caption, R.color.error);
            LinearLayout.LayoutParams forceParams = new LinearLayout.LayoutParams(-1, -2);
            forceParams.bottomMargin = ui.dimension(R.dimen.space_sm);
            notiBox.addView(forceLabel, forceParams);
        }
        // The notes header and body are added only for non-empty notes.
        if (release.notes != null && !release.notes.isEmpty()) {
            notiBox.addView(ui.sectionHeader(R.string.update_notes_label));
            TextView note = ui.styledText(release.notes, R.dimen.text_caption, R.color.text_secondary);
            note.setLineSpacing(0, 1.25f);
            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
            noteParams.bottomMargin = ui.dimension(R.dimen.space_sm);
            notiBox.addView(note, noteParams);
        }
        // 内容区限制最大高度，过长的更新日志在内部滚动，按钮始终可见。
        android.widget.ScrollView notiScroll = new android.widget.ScrollView(ui.context) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // 上限取卡片参考高度的 0.56 倍，至少 1px。
                int screen = ScreenUtils.getViewHeight(ui.context, card);
                // Example: a reference height of 2000px gives an AT_MOST cap of 1120px; the inner
                // max guards against zero or negative heights, the outer one keeps the cap at
                // least 1px.
                int cap = Math.max(1, Math.round(Math.max(1, screen) * 0.56f));
                super.onMeasure(widthMeasureSpec, android.view.View.MeasureSpec.makeMeasureSpec(cap, android.view.View.MeasureSpec.AT_MOST));
            }
        };
        notiScroll.setVerticalScrollBarEnabled(false);
        notiScroll.setClipToPadding(false);
        notiScroll.addView(notiBox, new android.widget.FrameLayout.LayoutParams(-1, -2));
        // An anonymous params subclass sets the bottom margin inline.
        card.addView(notiScroll, new LinearLayout.LayoutParams(-1, -2) {{ bottomMargin = ui.dimension(R.dimen.space_sm); }});

        // Assigned exactly once in each branch, so the later-button lambda can capture it; it
        // stays null for forced releases.
        CheckBox ignoreToday;
        if (!force) {
            ignoreToday = new CheckBox(ui.context);
            ignoreToday.setText(R.string.update_skip_today);
            ignoreToday.setTextColor(ui.color(R.color.text_secondary));
            ignoreToday.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_caption));
            ignoreToday.setButtonTintList(ColorStateList.valueOf(ui.color(R.color.accent)));
            LinearLayout.LayoutParams ignoreParams = new LinearLayout.LayoutParams(-2, -2);
            ignoreParams.bottomMargin = ui.dimension(R.dimen.space_sm);
            card.addView(ignoreToday, ignoreParams);
        } else {
            ignoreToday = null;
        }

        ViewGroup row = ui.horizontalRow();
        // Without a later button the download button takes the whole row through its weight; with
        // one, each button gets half.
        if (!force) {
            TextView action = ui.secondaryButton(ui.context.getString(R.string.update_dialog_later), 0, () -> ignoreAndDismiss(ignoreToday, settings, release, dialog));
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, -2, 1);
            actionParams.rightMargin = ui.dimension(R.dimen.space_sm);
            row.addView(action, actionParams);
        }
        View download = ui.primaryButtonRes(R.string.update_dialog_now, R.drawable.ic_download, () -> dismissAndDownload(dialog, activity, ui, client, settings, release));
        row.addView(download, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));

        dialog.setContentView(card);
        DialogUtils.showWithAnimation(ui, dialog, card);
    }

    /**
     * Runs on the main thread after a successful download and verify. A cancelled non-forced
     * download stops here, while a forced one carries on if the host is alive. After install
     * starts, a forced release reopens its dialog so the user cannot move on without updating.
     */
    static void finishDownload(TaskModal modal, Activity activity, boolean force, UiBuilder ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        modal.finish();
        if (!isHostAlive(activity) || (modal.cancelled && !force)) {
            return;
        }
        if (UpdateInstaller.canInstallPackages(activity)) {
            UpdateInstaller.install(activity);
            if (force) show(activity, ui, client, settings, release);
            return;
        }
        // The forced permission dialog cannot be dismissed; its button checks permission,
        // installs, and reopens the update dialog.
        if (force) {
            // 强制更新：必须获取安装权限才能放行，禁止"暂不授权"跳过。
            Dialog lockDialog = DialogUtils.showDialog(
                ui, null,
                ui.styledText(activity.getText(R.string.update_install_permission), R.dimen.text_body, R.color.text_secondary),
                0,
                R.string.update_go_permission,
                false,
                (d, message) -> installAndShow(activity, ui, client, settings, release, d, message)
            );
            lockDialog.setCancelable(false);
            lockDialog.setCanceledOnTouchOutside(false);
        } else {
            // The non-forced path asks for permission and then shows a second dialog to confirm
            // the install.
            DialogUtils.showMessageDialog(ui, null, activity.getText(R.string.update_install_permission),
                R.string.update_go_permission, false, () -> promptInstallAfterPermission(activity, ui));
        }
    }

    /**
     * Like finishDownload, a cancelled non-forced download ends quietly; a forced one always shows
     * a retry dialog that cannot be dismissed.
     */
    static void showDownloadFailure(TaskModal modal, Activity activity, boolean force, UiBuilder ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        modal.finish();
        if (!isHostAlive(activity) || (modal.cancelled && !force)) {
            return;
        }
        if (force) {
            // 强制更新：下载失败也必须重试，阻断跳过。
            Dialog failRetry = DialogUtils.showDialog(
                ui, null,
                ui.styledText(activity.getText(R.string.update_failed), R.dimen.text_body, R.color.text_secondary),
                0,
                R.string.retry,
                false,
                (d, message) -> downloadFromDialog(activity, ui, client, settings, release, d, message)
            );
            failRetry.setCancelable(false);
            failRetry.setCanceledOnTouchOutside(false);
        } else {
            DialogUtils.showMessageDialog(ui, null, ui.context.getText(R.string.update_failed), R.string.retry, false, () -> retryDownload(activity, ui, client, settings, release));
        }
    }

    /**
     * The modal can be cancelled only for non-forced releases, so a forced download can be stopped
     * only by the host being destroyed.
     */
    public static void downloadAndInstall(Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        if (!isHostAlive(activity) || ui == null || client == null || release == null) return;

        boolean force = release.isForce();
        TaskModal modal = showTaskModal(activity, ui, R.string.update_downloading, !force);
        Future<?> future = AppExecutors.ioExecutor.submit(() -> downloadInBackground(client, release, activity, modal, force, ui, settings));
        // Binding after submit is safe because bindFuture cancels the task at once if the modal
        // was already cancelled.
        modal.bindFuture(future);
    }

    // 后台下载并校验安装包，结果回到主线程处理。
    static void downloadInBackground(UpdateClient client, UpdateClient.Release release, Activity activity, TaskModal modal, boolean force, UiBuilder ui, AppSettings settings) {
        // Any exception from download or verify leads to the failure path, and a cancelled
        // non-forced download that throws still shows nothing there.
        try {
            // The package is written under the app cache directory and verified before success is
            // posted.
            UpdateInstaller.verify(activity, client.download(release, activity.getCacheDir()));
            AppExecutors.postToMain(() -> finishDownload(modal, activity, force, ui, client, settings, release));
        } catch (Exception e) {
            AppExecutors.postToMain(() -> showDownloadFailure(modal, activity, force, ui, client, settings, release));
        }
    }

    private static void retryDownload(Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        // Starts the whole flow again with a new modal and Future.
        downloadAndInstall(activity, ui, client, settings, release);
    }

    public static int spinnerSizePx(Activity activity) {
        return dpPx(activity, 36);
    }

    static boolean downloadFromDialog(Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings, UpdateClient.Release release, Dialog dialog, TextView message) {
        // Adapts downloadAndInstall to the dialog-and-message callback shape that showDialog
        // takes.
        downloadAndInstall(activity, ui, client, settings, release);
        return true;
    }

    static boolean installAndShow(Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings, UpdateClient.Release release, Dialog dialog, TextView message) {
        // Installs only if permission is now granted, then always reopens the forced update
        // dialog, so leaving settings without granting brings the user back to it.
        installIfPermitted(activity);
        show(activity, ui, client, settings, release);
        return true;
    }

    // 请求安装权限后提示安装包已校验，确认后再安装。
    private static void promptInstallAfterPermission(Activity activity, UiBuilder ui) {
        // The permission result is not checked here; the follow-up dialog's button checks again
        // through installIfPermitted.
        UpdateInstaller.permission(activity);
        DialogUtils.showMessageDialog(ui, null, activity.getText(R.string.update_verified), R.string.update_install,
            false, () -> installIfPermitted(activity));
    }

    private static void ignoreAndDismiss(CheckBox ignoreToday, AppSettings settings, UpdateClient.Release release, Dialog dialog) {
        // Both keys are written only when the box exists and is ticked, so plain Later dismisses
        // without recording a skip.
        if (ignoreToday != null && ignoreToday.isChecked() && settings != null) {
            settings.putText(KEY_IGNORED_DATE, LocalDate.now().toString());
            settings.putText(KEY_IGNORED_VERSION, release.version);
        }
        dialog.dismiss();
    }

    static void dismissAndDownload(Dialog dialog, Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        // Closes the update card before the download modal appears over it.
        dialog.dismiss();
        downloadAndInstall(activity, ui, client, settings, release);
    }

    static void checkManuallyWithTask(Activity activity, UiBuilder ui, UpdateClient client, AppSettings settings, Consumer<UpdateClient.Release> callback) {
        if (!isHostAlive(activity)) return;
        // The checking modal is always cancelable, unlike a forced download's modal.
        TaskModal modal = showTaskModal(activity, ui, R.string.update_checking, true);
        Future<?> future = AppExecutors.ioExecutor.submit(() -> runOfficialCheck(client, modal, activity, ui, settings, callback));
        modal.bindFuture(future);
    }

    public static boolean isIgnoredToday(AppSettings settings, String targetVersion) {
        // Missing settings or an empty target never count as skipped; the empty-string defaults
        // make an unset skip fail the comparison.
        if (settings == null || targetVersion == null || targetVersion.isEmpty()) return false;
        return isIgnoredOnDate(
            settings.text(KEY_IGNORED_DATE, ""),
            settings.text(KEY_IGNORED_VERSION, ""),
            LocalDate.now().toString(),
            targetVersion
        );
    }

    /**
     * Pure string comparison: true only when today equals savedDate and the target equals
     * savedVersion, so a newer version on the same day still counts as not skipped.
     */
    public static boolean isIgnoredOnDate(String savedDate, String savedVersion, String today, String targetVersion) {
        return today != null && !today.isEmpty()
            && today.equals(savedDate)
            && targetVersion != null && !targetVersion.isEmpty()
            && targetVersion.equals(savedVersion);
    }

    static void installIfPermitted(Activity activity) {
        // permission reports whether installing is allowed; install is called only then.
        if (UpdateInstaller.permission(activity)) {
            UpdateInstaller.install(activity);
        }
    }

    private static TaskModal showTaskModal(Activity activity, UiBuilder ui, int messageRes, boolean cancelable) {
        return new TaskModal(activity, ui, messageRes, cancelable);
    }

    private static int dpPx(Activity activity, float dp) {
        // Rounds the dp conversion, e.g. 56dp at density 2.75 gives 154px.
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics()
        ));
    }

    private static boolean isHostAlive(Activity activity) {
        // Shared guard before any dialog is shown on this activity.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
