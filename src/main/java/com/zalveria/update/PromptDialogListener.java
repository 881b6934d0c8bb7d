/*
 * Adapts a dialog button press to one of two AppUpdatePrompt handlers for a given release. The
 * mode set at construction picks the handler. onAction passes along the dialog and text view it
 * receives, together with the stored activity, UI builder, client, settings and release.
 */
package com.zalveria.update;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.zalveria.data.AppSettings;

import app.ui.DialogUtils;
import app.ui.UiBuilder;

public final class PromptDialogListener implements DialogUtils.ButtonAction {
    public final int mode;
    public final Activity activity;
    public final UiBuilder context;
    public final UpdateClient client;
    public final AppSettings settings;
    public final UpdateClient.Release release;

    public PromptDialogListener(Activity activity, UiBuilder context, UpdateClient client, AppSettings settings, UpdateClient.Release release, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.context = context;
        this.client = client;
        this.settings = settings;
        this.release = release;
    }

    @Override
    public final boolean onAction(Dialog dialog, TextView text) {
        // Mode 0 installs and any other mode downloads; the handler's boolean is returned
        // unchanged as the button action's result.
        switch (mode) {
            case 0:
                return AppUpdatePrompt.installAndShow(this.activity, this.context, this.client, this.settings, this.release, dialog, text);
            default:
                return AppUpdatePrompt.downloadFromDialog(this.activity, this.context, this.client, this.settings, this.release, dialog, text);
        }
    }
}
