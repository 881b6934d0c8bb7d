/*
 * Dismisses a dialog, then runs an optional follow-up Runnable.
 */
package app.ui;

import android.app.Dialog;

public final class DismissAction implements Runnable {
    
    public final int kind;
    public final Dialog dialog;
    public final Runnable onDismiss;

    public DismissAction(Dialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.onDismiss = null;
    }

    @Override
    public void run() {
        int kind = this.kind;
        Runnable onDismiss = this.onDismiss;
        Dialog dialog = this.dialog;
        {
            // dialog is dismissed without a null check, so it must be non-null by the time run()
            // executes.
            dialog.dismiss();
            if (onDismiss != null) {
                onDismiss.run();
            }
        }
    }
}
