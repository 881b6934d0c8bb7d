/*
 * Applies a background operation's LoadResult to the diagnostics panel on the main thread, and
 * does nothing when the panel is already dismissed. The action code says how the result is shown:
 * 0 and 1 (posted by the all-pool sync and the single-URL save) go through onSyncResult, 2 writes
 * the probe result text, and any other code, such as 3 from the rule import, updates the pool
 * status line. Every branch ends with refresh, so the panel redraws after its fields change.
 */
package app.diag;

import android.widget.TextView;

import app.result.LoadResult;
import app.ui.UiBuilder;

import com.zalveria.R;

public final class DiagResultRunnable implements Runnable {
    public final int action;
    public final DiagnosticsPanel owner;
    public final LoadResult result;

    public DiagResultRunnable(DiagnosticsPanel owner, LoadResult loadResult, int i) {
        this.action = i;
        this.owner = owner;
        this.result = loadResult;
    }

    @Override
    public final void run() {
        // Empty fallback text, used when the result is null or holds no value.
        CharSequence sequence = "";
        switch (this.action) {
            case 0:
                DiagnosticsPanel diagnosticsPanel = this.owner;
                if (!diagnosticsPanel.dismissed) {
                    diagnosticsPanel.onSyncResult(this.result);
                    diagnosticsPanel.refresh();
                    break;
                }
                break;
            case 1:
                DiagnosticsPanel diagnosticsPanel2 = this.owner;
                if (!diagnosticsPanel2.dismissed) {
                    diagnosticsPanel2.onSyncResult(this.result);
                    diagnosticsPanel2.refresh();
                    break;
                }
                break;
            case 2:
                DiagnosticsPanel diagnosticsPanel3 = this.owner;
                if (!diagnosticsPanel3.dismissed) {
                    LoadResult loadResult3 = this.result;
                    // A null result is handled as a failure rather than throwing.
                    if (loadResult3 != null && loadResult3.isSuccess()) {
                        TextView textView = diagnosticsPanel3.probeResult;
                        Object obj = loadResult3.value;
                        // The value is cast to CharSequence, so a non-text success value throws
                        // ClassCastException; a null value shows empty text.
                        textView.setText(obj != null ? (CharSequence) obj : sequence);
                    } else {
                        if (loadResult3 != null) {
                            // The reason text (detail) is shown, or message when it is empty. A
                            // null result shows the failure text with an empty reason.
                            String str2 = loadResult3.detail;
                            sequence = str2;
                            if (str2.isEmpty()) {
                                sequence = loadResult3.message;
                            }
                        }
                        diagnosticsPanel3.probeResult.setText(diagnosticsPanel3.vf.context.getString(R.string.diag_sync_failed, sequence));
                    }
                    diagnosticsPanel3.refresh();
                    break;
                }
                break;
            default:
                DiagnosticsPanel diagnosticsPanel4 = this.owner;
                if (!diagnosticsPanel4.dismissed) {
                    LoadResult loadResult4 = this.result;
                    UiBuilder uiBuilder4 = diagnosticsPanel4.vf;
                    if (loadResult4 != null && loadResult4.isSuccess()) {
                        // Success formats diag_sync_ok with the argument 1 and passes false as the
                        // failure flag.
                        diagnosticsPanel4.showPoolStatus(uiBuilder4.context.getString(R.string.diag_sync_ok, Integer.valueOf(1)), false);
                    } else {
                        // A failure is flagged true and shows the reason text (detail), else message.
                        CharSequence message = loadResult4 == null ? sequence : loadResult4.detail.isEmpty() ? loadResult4.message : loadResult4.detail;
                        diagnosticsPanel4.showPoolStatus(uiBuilder4.context.getString(R.string.diag_sync_failed, message), true);
                    }
                    // Refresh runs after the status line is set, for success and failure alike.
                    diagnosticsPanel4.refresh();
                    break;
                }
                break;
        }
    }
}
