package androidx.media3.exoplayer.audio;

import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.discover.DetailPage;
import app.download.DownloadManager;
import app.download.TaskRunnable;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.data.DownloadTaskEntity;

/**
 * Runnable chosen by kind: 0 pauses (flag false) or resumes (flag true) one offline-page download,
 * 1 shows a playlist delete's outcome (flag = ok) on its page and closes the page on success (main).
 */
public final class e_2 implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public e_2(boolean paused, DownloadTaskEntity task) {
        this(0, task, paused);
    }

    public e_2(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            DetailPage page = (DetailPage) target;
            UiHelpers.showToastResource(page.uiFactory.context, flag ? R.string.delete_playlist_success : R.string.error_generic);
            if (flag) page.actions.popPage();
            return;
        }
        DownloadManager downloader = App.instance != null ? App.instance.downloader : null;
        if (downloader == null) return;
        long id = ((DownloadTaskEntity) target).id;
        // The cancel mark stops a running download; resuming clears it first.
        if (flag) downloader.cancelledIds.remove(id);
        else downloader.cancelledIds.add(id);
        AppExecutors.ioExecutor.execute(new TaskRunnable(downloader, id, flag ? 1 : 0));
    }
}
