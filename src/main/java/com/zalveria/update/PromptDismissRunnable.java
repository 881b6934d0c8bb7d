/*
 * Runs one of two follow-up actions on a single stored target whose type depends on mode:
 * cancelling a TaskModal, or starting an install check for an Activity.
 */
package com.zalveria.update;

import android.app.Activity;

public final class PromptDismissRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public PromptDismissRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((AppUpdatePrompt.TaskModal) target).cancel();
                return;
            default:
                AppUpdatePrompt.installIfPermitted((Activity) target);
                return;
        }
    }
}
