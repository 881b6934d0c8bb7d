/*
 * Closes a dialog held in a one-element array, then reports a fixed int to an optional
 * IntConsumer.
 */
package app.ui;

import android.app.Dialog;

import java.util.function.IntConsumer;

public final class DialogDismissAction implements Runnable {
    
    public final int kind;
    /**
     * The array works as a mutable holder: slot 0 is read only when run() executes, so the dialog
     * can be stored there after this action is created.
     */
    public final Dialog[] dialogs;
    public final IntConsumer consumer;
    public final int value;

    public DialogDismissAction(Dialog[] dialogs, IntConsumer consumer, int value, int kind) {
        this.kind = kind;
        this.dialogs = dialogs;
        this.consumer = consumer;
        this.value = value;
    }

    @Override
    public void run() {
        int kind = this.kind;
        int value = this.value;
        IntConsumer consumer = this.consumer;
        Dialog[] dialogs = this.dialogs;
        {
            Dialog dialog = dialogs[0];
            if (dialog != null) {
                dialog.dismiss();
            }
            // The dialog is dismissed before the value is delivered; a null dialog or null
            // consumer just skips that step.
            if (consumer != null) {
                consumer.accept(value);
            }
        }
    }
}
