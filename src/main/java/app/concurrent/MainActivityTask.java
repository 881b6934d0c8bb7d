/*
 * Runs one MainActivity action chosen by kind: kind 1 reselects the current tab, kind 0 posts a
 * refresh to each retained page, and any other kind opens the queue dialog for the current player.
 */
package app.concurrent;

import com.zalveria.MainActivity;
import com.zalveria.player.MusicPlayerController;

import app.player.ui.QueueDialogs;
import app.ui.SheetContent;
import app.ui.UiBuilder;

/**
 * Tasks run for {@link MainActivity}: refreshing the visible and retained pages, reselecting the
 * current tab, and updating the queue dialog for the current player.
 */
public final class MainActivityTask implements Runnable {

    private static final int POST_PAGE_REFRESH = 0;
    private static final int SELECT_TAB = 1;

    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case SELECT_TAB:
                // Passing the current tab re-runs selection on the tab already shown.
                activity.selectTab(activity.currentTab);
                break;
            case POST_PAGE_REFRESH:
                // Skips a finishing or destroyed activity, so no page refresh or update check is
                // posted after teardown.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    break;
                }
                // Refresh the current page, every back-stack page, and the cached pages not already covered.
                MainActivity.postPageAction(activity.currentPage);
                for (SheetContent sheet : activity.backStack) {
                    if (sheet != activity.currentPage) {
                        MainActivity.postPageAction(sheet);
                    }
                }
                for (SheetContent sheet : activity.cachedPages) {
                    // Null entries are skipped, and pages already on the back stack or shown are
                    // not refreshed twice.
                    if (sheet != null && sheet != activity.currentPage && !activity.backStack.contains(sheet)) {
                        MainActivity.postPageAction(sheet);
                    }
                }
                if (activity.overlay != null) {
                    activity.overlay.loadUpdateInfo();
                }
                break;
            // Shows nothing when there is no player or no UiBuilder.
            default: {
                MusicPlayerController controller = MainActivity.getPlayer();
                if (controller != null) {
                    UiBuilder ui = activity.styleHelper;
                    if (ui != null) {
                        QueueDialogs.showQueueDialog(ui, controller);
                    }
                }
                break;
            }
        }
    }
}
