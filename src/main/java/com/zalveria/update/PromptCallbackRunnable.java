/*
 * Wraps one of three AppUpdatePrompt update checks as a Runnable, capturing the activity, UI
 * builder, client, settings and result callback. The mode stored at construction picks the check
 * when run executes, and the captured values are passed through unchanged.
 */
package com.zalveria.update;

import android.app.Activity;

import com.zalveria.data.AppSettings;

import java.util.function.Consumer;

import app.ui.UiBuilder;

public final class PromptCallbackRunnable implements Runnable {
    public final int mode;
    public final Activity activity;
    public final UiBuilder context;
    public final UpdateClient client;
    public final AppSettings settings;
    public final Consumer callback;

    /**
     * Mode 0 runs checkOfficialOnLaunch, 1 runs checkManuallyWithTask and any other value runs
     * checkManually.
     */
    public PromptCallbackRunnable(Activity activity, UiBuilder context, UpdateClient client, AppSettings settings, Consumer callback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.context = context;
        this.client = client;
        this.settings = settings;
        this.callback = callback;
    }

    /**
     * Omitting the mode gives 0, the launch-time official check.
     */
    public PromptCallbackRunnable(Activity activity, UiBuilder context, UpdateClient client, AppSettings settings, Consumer callback) {
        this.mode = 0;
        this.client = client;
        this.activity = activity;
        this.callback = callback;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        UiBuilder context = this.context;
        UpdateClient client = this.client;
        AppSettings settings = this.settings;
        Consumer callback = this.callback;
        switch (this.mode) {
            case 0:
                AppUpdatePrompt.checkOfficialOnLaunch(activity, context, client, settings, callback);
                return;
            case 1:
                AppUpdatePrompt.checkManuallyWithTask(activity, context, client, settings, callback);
                return;
            // Any mode other than 0 or 1, for example 2, lands here and runs the plain manual
            // check.
            default:
                AppUpdatePrompt.checkManually(activity, context, client, settings, callback);
                return;
        }
    }
}
