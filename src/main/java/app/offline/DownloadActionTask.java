/*
 * Handles per-download row actions for OfflinePage, each instance bound to one task and an integer
 * code. Code 0 shares a completed download through MainActivity's backup controller on the IO
 * executor. Codes 1 and 2 only open the delete confirmation. Any other code, such as the 3 that
 * confirmDelete passes, queues the deletion work on the IO executor.
 */
package app.offline;

import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.data.DownloadTaskEntity;

import app.concurrent.AppExecutors;
import app.ui.ActivityHost;

public final class DownloadActionTask implements Runnable {
    public final int action;
    public final OfflinePage page;
    public final DownloadTaskEntity task;
    public DownloadActionTask(OfflinePage page, DownloadTaskEntity task, int action) {
        this.action = action;
        this.page = page;
        this.task = task;
    }
    @Override
    public final void run() {
        switch (action) {
            case 0: {
                OfflinePage page = this.page;
                // Sharing needs a MainActivity host; with none the tap is ignored.
                if (page.host != null) {
                    long id = this.task.id;
                    ActivityHost activityHost = ((MainActivity) page.host).backupController;
                    // Remember which task is being shared before the background work starts
                    activityHost.requestId = id;
                    AppExecutors.ioExecutor.execute(new androidx.media3.exoplayer.audio.d_2(activityHost, id, 5));
                }
                return;
            }
            case 1:
                this.page.confirmDelete(task);
                return;
            case 2:
                this.page.confirmDelete(task);
                return;
            default: {
                OfflinePage page = this.page;
                App app = App.instance;
                // Without the app or its downloader the confirmed delete is dropped.
                if (app == null || app.downloader == null) return;
                java.util.concurrent.Executor executor = AppExecutors.ioExecutor;
                executor.execute(new androidx.media3.common.util.d_2(page, app, task, 14));
                return;
            }
        }
    }
}
