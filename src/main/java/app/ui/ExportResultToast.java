/*
 * Reports a finished operation's LoadResult as a short toast on the owner's activity. kind 0 shows
 * the generic done message and any other kind shows the backup-export success message. A null or
 * failed result shows the text from UiBuilder.errorMessage instead.
 */
package app.ui;

import android.app.Activity;
import android.widget.Toast;

import com.zalveria.R;

import app.result.LoadResult;

public final class ExportResultToast implements Runnable {

    public final int kind;
    public final ActivityHost owner;
    public final LoadResult result;

    public ExportResultToast(ActivityHost owner, LoadResult result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Activity activity = owner.activity;
                // The activity may have finished while the work ran, so nothing is shown in that
                // case.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                LoadResult result = this.result;
                if (result != null && result.isSuccess()) {
                    Toast.makeText(activity, R.string.done, 0).show();
                } else {
                    // A null result also lands here and is handed to errorMessage as is.
                    String message = UiBuilder.errorMessage(activity, result);
                    Toast.makeText(activity, message, 0).show();
                }
                break;
            }
            default: {
                Activity activity = owner.activity;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                LoadResult result = this.result;
                if (result != null && result.isSuccess()) {
                    Toast.makeText(activity, R.string.backup_export_success, 0).show();
                } else {
                    String message = UiBuilder.errorMessage(activity, result);
                    Toast.makeText(activity, message, 0).show();
                }
                break;
            }
        }
    }
}
