/*
 * Runs one of several offline-page steps chosen by an integer code, so one Runnable type serves as
 * button handler, dialog confirmation and main-thread callback for OfflinePage. The codes chain: 0
 * shows the clear-completed dialog, whose confirm runs 2, which queues work on the IO executor.
 * Code 1 shows the clear-cache dialog, whose confirm runs 3, which asks MainActivity to clear the
 * cache and passes 4 to run afterwards, which shows a toast and reloads. Codes 5 and 6 reload, and
 * every other code reloads only if the page is not destroyed.
 */
package app.offline;

import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.R;

import app.action.UiHelpers;

import app.discover.ActionRunnable;

import app.concurrent.AppExecutors;
import app.ui.DialogUtils;
import app.ui.UiBuilder;

public final class CacheClearAction implements Runnable {
    public final int action;
    public final OfflinePage page;
    public CacheClearAction(OfflinePage page, int action) {
        this.action = action;
        this.page = page;
    }
    @Override
    public final void run() {
        switch (action) {
            case 0: {
                OfflinePage page = this.page;
                UiBuilder ui = page.builder;
                DialogUtils.showMessageDialog(ui, ui.context.getString(R.string.offline_clear_completed), page.builder.context.getString(R.string.offline_clear_completed_confirm), R.string.delete, true,
                        new CacheClearAction(this.page, 2));
                return;
            }
            case 1: {
                OfflinePage page = this.page;
                // Code 3 casts the host to MainActivity, so without a host no dialog is offered.
                if (page.host != null) {
                    UiBuilder ui = page.builder;
                    DialogUtils.showMessageDialog(ui, ui.context.getString(R.string.settings_clear_audio_cache),
                            ui.context.getString(R.string.offline_clear_cache_confirm),
                            R.string.confirm, false,
                            new CacheClearAction(this.page, 3));
                }
                return;
            }
            case 2: {
                App app = App.instance;
                // Work is queued only when the app and its downloader both exist; otherwise the
                // confirmed tap does nothing.
                if (app != null && app.downloader != null) {
                    AppExecutors.ioExecutor.execute(new ActionRunnable(this.page, app, 14));
                }
                return;
            }
            case 3: {
                OfflinePage page3 = this.page;
                ((MainActivity) page3.host).clearCache(new CacheClearAction(page3, 4));
                return;
            }
            case 4:
                UiHelpers.showToastResource(page.builder.context, R.string.settings_cache_cleared);
                page.reload();
                return;
            case 5:
                this.page.reload();
                return;
            case 6:
                this.page.reload();
                return;
            default:
                // Listener posts can arrive after onDestroy. This check stops a reload of a hidden
                // page.
                if (!this.page.destroyed) {
                    page.reload();
                }
        }
    }
}
