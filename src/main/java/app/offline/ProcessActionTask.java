/*
 * Runs an action picked by code: 0 is the pause-all button's handler and 1 the resume-all
 * button's, each posting a DownloadQueueTask to the IO executor, while every other code ends the
 * current process.
 */
package app.offline;

import android.os.Process;

import com.zalveria.App;

import app.concurrent.AppExecutors;
import app.download.DownloadManager;

import java.util.concurrent.Executor;

public final class ProcessActionTask implements Runnable {
    public final int action;
    public ProcessActionTask(int action) {
        this.action = action;
    }
    @Override
    public final void run() {
        switch (action) {
            case 0: {
                App app = App.instance;
                // With no app instance the switch is left and nothing is queued.
                if (app == null) break;
                DownloadManager downloader = app.downloader;
                if (downloader != null) {
                    Executor executor = AppExecutors.ioExecutor;
                    // The codes cross over here: pause-all sends DownloadQueueTask code 1, which
                    // becomes CoordinatorTask code 3, and resume-all sends 0, which becomes 1.
                    executor.execute(new DownloadQueueTask(downloader, 1));
                }
                return;
            }
            case 1: {
                App app2 = App.instance;
                if (app2 != null) {
                    DownloadManager downloader = app2.downloader;
                    if (downloader != null) {
                        Executor executor = AppExecutors.ioExecutor;
                        executor.execute(new DownloadQueueTask(downloader, 0));
                    }
                }
                return;
            }
            case 2:
                Process.killProcess(Process.myPid());
                return;
            default:
                Process.killProcess(Process.myPid());
                return;
        }
    }
}
