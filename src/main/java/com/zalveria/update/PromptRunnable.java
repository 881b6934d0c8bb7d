/*
 * Queues one step of the update download sequence in AppUpdatePrompt as a Runnable: downloading in
 * the background, finishing the download, or showing a download failure. Every instance carries
 * the same seven values: the TaskModal, activity, cancelable flag, UI builder, client, settings
 * and release. run passes them to whichever step the stored mode selects.
 */
package com.zalveria.update;

import android.app.Activity;

import com.zalveria.data.AppSettings;

import app.ui.UiBuilder;

/** 触发器 */
public final class PromptRunnable implements Runnable {
    public final int mode;
    public final AppUpdatePrompt.TaskModal modal;
    public final Activity activity;
    /**
     * cancelable is never read here; it is forwarded unchanged to each step.
     */
    public final boolean cancelable;
    public final UiBuilder context;
    public final UpdateClient client;
    public final AppSettings settings;
    public final UpdateClient.Release release;//版本

    /**
     * Without a mode argument, mode is 2, which takes the default branch: downloadInBackground.
     */
    public PromptRunnable(AppUpdatePrompt.TaskModal modal, Activity activity, boolean cancelable, UiBuilder context, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        this.mode = 2;
        this.modal = modal;
        this.activity = activity;
        this.cancelable = cancelable;
        this.context = context;
        this.client = client;
        this.settings = settings;
        this.release = release;
    }

    /**
     * The explicit mode lets callers pick the failure or finish step while keeping the same seven
     * captured values.
     */
    public PromptRunnable(AppUpdatePrompt.TaskModal modal, Activity activity, boolean cancelable, UiBuilder context, UpdateClient client, AppSettings settings, UpdateClient.Release release, int mode) {
        this.mode = mode;
        this.modal = modal;
        this.activity = activity;
        this.cancelable = cancelable;
        this.context = context;
        this.client = client;
        this.settings = settings;
        this.release = release;
    }

    @Override
    public final void run() {
        // Mode 0 shows the download failure and mode 1 finishes the download. Any other value
        // downloads and verifies, so an unexpected mode never does nothing.
        switch (mode) {
            case 0:
                AppUpdatePrompt.showDownloadFailure(modal, activity, cancelable, context, client, settings, release);
                return;
            case 1:
                AppUpdatePrompt.finishDownload(modal, activity, cancelable, context, client, settings, release);
                return;
            default:
                // downloadInBackground takes client and release first, so the argument order here
                // differs from the other two branches.
                AppUpdatePrompt.downloadInBackground(client, release, activity, modal, cancelable, context, settings);
                return;
        }
    }
}
