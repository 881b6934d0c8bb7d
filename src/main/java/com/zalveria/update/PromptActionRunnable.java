/*
 * Defers one of two AppUpdatePrompt entry points behind a Runnable so it can be posted or
 * scheduled later with its arguments captured. Each constructor stores the same six values in
 * final fields and fixes mode. run then forwards the values unchanged, to showIfForced for mode 0
 * or to showOnLaunchIfDue otherwise.
 */
package com.zalveria.update;

import android.app.Activity;

import com.zalveria.data.AppSettings;

import java.util.function.Consumer;

import app.ui.UiBuilder;

public final class PromptActionRunnable implements Runnable {
    public final int mode;
    public final Activity activity;
    public final Consumer callback;
    public final UiBuilder context;
    public final UpdateClient.Release release;
    public final UpdateClient client;
    public final AppSettings settings;

    /**
     * The two constructors differ only in parameter order, and the order picks the mode. With
     * settings before context, mode is 0: showIfForced.
     */
    public PromptActionRunnable(Activity activity, Consumer callback, UpdateClient.Release release, AppSettings settings, UiBuilder context, UpdateClient client) {
        this.mode = 0;
        this.activity = activity;
        this.callback = callback;
        this.release = release;
        this.settings = settings;
        this.context = context;
        this.client = client;
    }

    /**
     * Putting context before settings selects mode 1, which run sends to showOnLaunchIfDue.
     */
    public PromptActionRunnable(Activity activity, Consumer callback, UpdateClient.Release release, UiBuilder context, UpdateClient client, AppSettings settings) {
        this.mode = 1;
        this.activity = activity;
        this.callback = callback;
        this.release = release;
        this.context = context;
        this.client = client;
        this.settings = settings;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                AppUpdatePrompt.showIfForced(activity, callback, release, settings, context, client);
                return;
            // Any mode other than 0 reaches this branch, though the constructors only ever set 0
            // or 1.
            default:
                AppUpdatePrompt.showOnLaunchIfDue(activity, callback, release, settings, context, client);
                return;
        }
    }
}
