/*
 * Defers one of two multi-step AppUpdatePrompt flows behind a Runnable: an official update check
 * tied to a TaskModal, or dismissing a dialog and downloading a release. The two constructors
 * store their differing arguments in the untyped payload and extra fields and fix mode. run casts
 * those fields back before calling the matching flow.
 */
package com.zalveria.update;

import android.app.Activity;
import android.app.Dialog;

import com.zalveria.data.AppSettings;

import java.util.function.Consumer;

import app.ui.UiBuilder;

public final class PromptFlowRunnable implements Runnable {
    public final int mode;
    public final Object payload;
    public final Activity activity;
    public final UiBuilder context;
    public final UpdateClient client;
    public final AppSettings settings;
    public final Object extra;

    /**
     * Mode 0: payload holds the TaskModal and extra holds the Consumer callback.
     */
    public PromptFlowRunnable(UpdateClient client, AppUpdatePrompt.TaskModal payload, Activity activity, UiBuilder context, AppSettings settings, Consumer extra) {
        this.mode = 0;
        this.client = client;
        this.payload = payload;
        this.activity = activity;
        this.context = context;
        this.settings = settings;
        this.extra = extra;
    }

    /**
     * Mode 1: payload holds the Dialog and extra holds the Release.
     */
    public PromptFlowRunnable(Dialog payload, Activity activity, UiBuilder context, UpdateClient client, AppSettings settings, UpdateClient.Release release) {
        this.mode = 1;
        this.payload = payload;
        this.activity = activity;
        this.context = context;
        this.client = client;
        this.settings = settings;
        this.extra = release;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        Object extra = this.extra;
        switch (this.mode) {
            case 0:
                AppUpdatePrompt.runOfficialCheck(client, (AppUpdatePrompt.TaskModal) payload, activity, context, settings, (Consumer) extra);
                return;
            default:
                AppUpdatePrompt.dismissAndDownload((Dialog) payload, activity, context, client, settings, (UpdateClient.Release) extra);
                return;
        }
    }
}
