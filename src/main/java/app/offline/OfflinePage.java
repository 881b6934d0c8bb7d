/*
 * Builds the offline downloads page, a toolbar over a scrolling body whose contents
 * OfflineRefreshTask rebuilds from a loaded snapshot. reload queues the load on the IO executor
 * with whatever downloader and DAO currently exist. While resumed, the page is registered as a
 * download manager listener, and each update posts a CacheClearAction that reloads unless the page
 * is destroyed. The subscribed flag keeps registration single across resume and pause, and
 * destroyed keeps late results away from the views.
 */
package app.offline;

import android.widget.LinearLayout;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.MusicDao;

import app.action.HostActivity;
import app.concurrent.AppExecutors;
import app.discover.ActionCallback;
import app.download.DownloadManager;
import app.playback.DownloadObserver;
import app.ui.DialogUtils;
import app.ui.SheetContent;
import app.ui.UiBuilder;
import androidx.media3.common.util.d_2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executor;

/** Page for offline download management and local cache control. */
public final class OfflinePage implements SheetContent, DownloadObserver.Listener {
    public final UiBuilder builder;
    public final HostActivity host;
    public final LinearLayout root;
    public final LinearLayout body;
    public List<DownloadTaskEntity> downloads = Collections.emptyList();
    /**
     * Maps a download's canonicalId to its track; each refresh clears and refills this same
     * instance.
     */
    public final LinkedHashMap tracksById = new LinkedHashMap<>();
    public long cacheBytes;
    public boolean loading = true;
    public boolean subscribed;
    public boolean destroyed;

    public OfflinePage(HostActivity host, UiBuilder builder) {
        this.builder = builder;
        this.host = host;
        root = builder.pageColumn();
        root.addView(builder.toolbarRes(R.string.offline_title,
                host != null ? new ActionCallback(host, 5) : null));

        body = builder.verticalColumn();
        builder.setPaddingRes(body, R.dimen.space_md, R.dimen.space_sm);
        // Full width, zero height with weight 1, so the scroll area fills the space below the
        // toolbar.
        root.addView(builder.scrollable(body), new LinearLayout.LayoutParams(-1, 0, 1f));
        // Content starts loading at construction, independent of onResume.
        reload();
    }

    @Override
    public LinearLayout getContainer() {
        return root;
    }

    public void confirmDelete(DownloadTaskEntity task) {
        DialogUtils.showMessageDialog(builder, builder.context.getString(R.string.delete),
                builder.context.getString(R.string.offline_delete_task_confirm),
                R.string.delete, true, new DownloadActionTask(this, task, 3));
    }

    @Override
    public void onPause() {
        // The flag makes repeated pauses no-ops and lets the next onResume register again.
        if (subscribed) {
            subscribed = false;
            App app = App.instance;
            if (app != null) {
                DownloadManager downloader = app.downloader;
                if (downloader != null) {
                    downloader.listeners.remove(this);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Set before unsubscribing, so refresh results and reload posts already queued see it and
        // leave the views alone.
        destroyed = true;
        if (subscribed) {
            subscribed = false;
            App app = App.instance;
            if (app != null) {
                DownloadManager downloader = app.downloader;
                if (downloader != null) {
                    downloader.listeners.remove(this);
                }
            }
        }
    }

    @Override
    public void onResume() {
        DownloadManager downloader = App.instance != null ? App.instance.downloader : null;
        if (downloader != null && !subscribed) {
            downloader.listeners.addIfAbsent(this);
            var tasks = downloader.getTasks();
            AppExecutors.postToMain(new androidx.media3.common.f(this, tasks, 12));
            subscribed = true;
        }
        // Runs on every resume, subscribed or not, so changes made while paused are picked up.
        reload();
    }

    public void reload() {
        var app = App.instance;
        DownloadManager downloader = app != null ? app.downloader : null;
        // Either may be null when the app or its database is not ready; they are passed on as is.
        MusicDao dao = app != null && app.database != null ? app.database.musicDao() : null;
        Executor executor = AppExecutors.ioExecutor;
        executor.execute(new d_2(this, downloader, dao, 15));
    }

    @Override
    public void onDownloadsUpdated(List<DownloadTaskEntity> tasks) {
        // The passed list is not used; a full reload is posted instead through CacheClearAction
        // code 7, which falls to its destroyed-checked default.
        AppExecutors.postToMain(new CacheClearAction(this, 7));
    }
}
