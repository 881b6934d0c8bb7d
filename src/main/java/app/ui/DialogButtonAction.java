/*
 * Dialog button handler that runs an optional Runnable and then returns true, which
 * DialogButtonClick takes as the signal to dismiss the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.widget.TextView;

public final class DialogButtonAction implements DialogUtils.ButtonAction {
    
    public final int kind;
    public final Runnable action;

    public DialogButtonAction(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public boolean onAction(Dialog dialog, TextView clicked) {
        int kind = this.kind;
        Runnable action = this.action;
        {
            if (action != null) {
                action.run();
            }
            // Returns true even when action is null, so a button with no action still closes its
            // dialog.
            return true;
        }
    }
}
