/*
 * Handles the steps of clearing the recent-play list, chosen by the action code. Action 2 comes
 * from the toolbar trash tap: it does nothing when the list is empty and otherwise shows a
 * confirmation dialog whose confirm step is action 0. Action 0 queues a history-clearing
 * RecentHistoryTask, and that task posts action 1 back, which reloads the list starting from the
 * skeleton.
 */
package app.library;

import app.concurrent.AppExecutors;
import app.playback.MusicRepository;
import app.ui.DialogUtils;

import com.zalveria.App;
import com.zalveria.R;

public final class RecentClearAction implements Runnable {
    public final RecentSection owner;
    public final int action;

    public RecentClearAction(RecentSection owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void run() {
        int action = this.action;
        RecentSection owner = this.owner;
        switch (action) {
            case 0: {
                // Without a controller the confirmed delete is dropped without any message.
                MusicRepository controller = App.instance != null ? App.instance.playbackController : null;
                if (controller != null) {
                    AppExecutors.ioExecutor.execute(new RecentHistoryTask(owner, controller, 0));
                }
                break;
            }
            case 1: {
                owner.loadTracks(true);
                break;
            }
            default: {
                if (owner.tracks.isEmpty()) {
                    break;
                }
                DialogUtils.showMessageDialog(owner.ui,
                        owner.ui.context.getString(R.string.recent_clear),
                        owner.ui.context.getString(R.string.recent_clear_confirm),
                        R.string.delete, true,
                        new RecentClearAction(owner, 0));
                break;
            }
        }
    }
}
