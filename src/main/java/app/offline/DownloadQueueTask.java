/*
 * Forwards a queue-wide command to the download manager by submitting a CoordinatorTask on the IO
 * executor: code 0 becomes coordinator code 1 and any other code becomes 3. ProcessActionTask
 * sends 0 from resume-all and 1 from pause-all.
 */
package app.offline;

import app.concurrent.AppExecutors;
import app.download.CoordinatorTask;
import app.download.DownloadManager;
import app.playback.DownloadObserver;

public final class DownloadQueueTask implements Runnable {
    public final int action;
    public final DownloadObserver target;
    public DownloadQueueTask(DownloadManager downloader, int action) {
        this.action = action;
        this.target = downloader;
    }
    @Override
    public final void run() {
        switch (action) {
            case 0:
                // The cast holds because the constructor accepts only a DownloadManager.
                AppExecutors.ioExecutor.execute(new CoordinatorTask((DownloadManager) target, 1));
                return;
            default:
                AppExecutors.ioExecutor.execute(new CoordinatorTask((DownloadManager) target, 3));
        }
    }
}
