/*
 * Runs one diagnostics panel action, chosen by an integer code, on whichever thread runs it. Codes
 * 0, 1, 3, 6 and 7 look up the active source and hand work to the IO executor, and do nothing when
 * no source is active. Code 2 opens the system document picker, 8 pops the host's page, 4 and 5
 * run the probe, and 9 and every other code refresh the panel unless it was dismissed. Worker
 * runnables later post a DiagResultRunnable or a new DiagActionRunnable back to the main thread,
 * so this class serves both as an entry point and as a completion step.
 */
package app.diag;

import android.content.Intent;

import app.action.HostActivity;
import app.concurrent.AppExecutors;
import app.library.ResultConsumer;
import app.playback.MusicRepository;
import app.ui.ActivityHost;

import com.zalveria.MainActivity;

public final class DiagActionRunnable implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 9 falls to the default refresh.
     */
    public final int action;
    public final DiagnosticsPanel owner;

    public DiagActionRunnable(DiagnosticsPanel owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int action = this.action;
        DiagnosticsPanel owner = this.owner;
        switch (action) {
            case 0:
                // Dereferences owner, so a null panel throws NullPointerException here before any
                // work is queued.
                owner.getClass();
                MusicRepository activeSource = DiagnosticsPanel.getActiveSource();
                if (activeSource != null) {
                    // The URL is read from the input field on this thread and trimmed; an empty
                    // string is still passed on, and DiagSyncRunnable treats it as clearing the
                    // saved pool.
                    String string = owner.poolUrlInput.getText().toString().trim();
                    // Action 0 in DiagSyncRunnable saves and syncs this URL, then posts result
                    // code 1.
                    AppExecutors.ioExecutor.execute(new DiagSyncRunnable(owner, activeSource, string, 0));
                    break;
                }
                break;
            case 1:
                owner.getClass();
                MusicRepository activeSource2 = DiagnosticsPanel.getActiveSource();
                if (activeSource2 != null) {
                    // Task code 4 reaches DiagTaskRunnable's default branch, which syncs all
                    // configured pool URLs.
                    AppExecutors.ioExecutor.execute(new DiagTaskRunnable(owner, activeSource2, 4));
                    break;
                }
                break;
            case 2:
                HostActivity hostActivity = owner.host;
                if (hostActivity != null) {
                    // The consumer is stored on the backup controller before the intent is
                    // launched, so the picked document has a receiver.
                    ResultConsumer resultConsumer = new ResultConsumer(3, owner);
                    // Assumes the host is a MainActivity; any other HostActivity throws
                    // ClassCastException.
                    ActivityHost activityHost = ((MainActivity) hostActivity).backupController;
                    activityHost.resultConsumer = resultConsumer;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/json", "text/plain"});
                    activityHost.startActivitySafely(intent, 3204);
                    break;
                }
                break;
            case 3:
                owner.getClass();
                MusicRepository activeSource3 = DiagnosticsPanel.getActiveSource();
                if (activeSource3 != null) {
                    // Task code 3 resets every circuit breaker.
                    AppExecutors.ioExecutor.execute(new DiagTaskRunnable(owner, activeSource3, 3));
                    break;
                }
                break;
            case 4:
                // Codes 4 and 5 differ only in the flag passed to runProbe.
                owner.runProbe(false);
                break;
            case 5:
                owner.runProbe(true);
                break;
            case 6:
                owner.getClass();
                MusicRepository activeSource4 = DiagnosticsPanel.getActiveSource();
                if (activeSource4 != null) {
                    // Task code 1 builds the redacted health and trace report.
                    AppExecutors.ioExecutor.execute(new DiagTaskRunnable(owner, activeSource4, 1));
                    break;
                }
                break;
            case 7:
                owner.getClass();
                MusicRepository activeSource5 = DiagnosticsPanel.getActiveSource();
                if (activeSource5 != null) {
                    // Task code 2 clears the request log, then posts code 9 back here to refresh.
                    AppExecutors.ioExecutor.execute(new DiagTaskRunnable(owner, activeSource5, 2));
                    break;
                }
                break;
            case 8:
                HostActivity hostActivity2 = owner.host;
                if (hostActivity2 != null) {
                    ((MainActivity) hostActivity2).popPage();
                    break;
                }
                break;
            case 9:
                // Code 9 is posted after background work, so the dismissed check keeps a closed
                // panel from being refreshed.
                if (!owner.dismissed) {
                    owner.refresh();
                    break;
                }
                break;
            // Code 10, posted after the breaker reset, lands here and acts like 9.
            default:
                if (!owner.dismissed) {
                    owner.refresh();
                    break;
                }
                break;
        }
    }
}
