/*
 * Deferred click on a dialog button: run() asks the ButtonAction to handle the click and dismisses
 * the dialog only when it returns true.
 */
package app.ui;

import android.app.Dialog;
import android.widget.TextView;

public final class DialogButtonClick implements Runnable {
    
    public final int kind;
    public final DialogUtils.ButtonAction listener;
    public final Dialog dialog;
    public final TextView[] buttons;

    public DialogButtonClick(DialogUtils.ButtonAction listener, Dialog dialog, TextView[] buttons, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.dialog = dialog;
        this.buttons = buttons;
    }

    @Override
    public void run() {
        int kind = this.kind;
        Dialog dialog = this.dialog;
        DialogUtils.ButtonAction listener = this.listener;
        TextView[] buttons = this.buttons;
        {
            // The first entry of buttons is always passed as the clicked view, so the array must
            // be non-empty, and listener and dialog must be non-null or run() throws.
            if (listener.onAction(dialog, buttons[0])) {
                dialog.dismiss();
            }
        }
    }
}
