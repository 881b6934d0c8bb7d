/*
 * Wraps each ResolveResult, together with the title, subtitle, duration, artwork and queue views
 * fixed at construction, in a ViewUpdateTask and posts it to the main thread. The callback itself
 * never touches a view or reads the result, so all view work happens in the posted task.
 */
package app.player.ui;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.concurrent.AppExecutors;
import app.discover.ViewUpdateTask;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;
import app.ui.UiBuilder;

/**
 * 收到播放狀態後，轉到主執行緒更新播放中資訊與佇列。
 */
public final class NowPlayingUiUpdater
implements ResolveCallback {
    public final TextView titleView;
    /**
     * Passed through unchanged to the update task with the views.
     */
    public final UiBuilder styler;
    public final TextView subtitleView;
    public final QueueDialogs.QueueAdapter queueAdapter;
    public final RecyclerView queueView;
    public final TextView durationView;
    public final ImageView artView;

    public NowPlayingUiUpdater(TextView titleView, UiBuilder styler, TextView subtitleView, QueueDialogs.QueueAdapter queueAdapter, RecyclerView queueView, TextView durationView, ImageView artView) {
        this.titleView = titleView;
        this.styler = styler;
        this.subtitleView = subtitleView;
        this.queueAdapter = queueAdapter;
        this.queueView = queueView;
        this.durationView = durationView;
        this.artView = artView;
    }

    @Override
    public final void onResult(ResolveResult resolveResult) {
        // The trailing 2 is handed to ViewUpdateTask along with the views; nothing is done here
        // beyond posting.
        AppExecutors.postToMain(new ViewUpdateTask(resolveResult, this.titleView, this.styler, this.subtitleView, this.queueAdapter, this.queueView, this.durationView, this.artView, 2));
    }
}
