package app.discover;

import android.content.Context;

import androidx.media3.common.PlaybackException;

import app.action.UiHelpers;
import app.result.LoadResult;
import app.ui.UiBuilder;

import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

/**
 * Main-thread results. Kind 0 applies a loaded page of the playlist square; kind 1 ends a stream
 * retry that found no playable source (skip on when allowed, else the player's error state).
 * Both are dropped when a newer request has started.
 */
public final class PlaybackErrorTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int requestId;
    public final Object payload;
    public final boolean flag;

    public PlaybackErrorTask(PlaylistPage page, int requestId, LoadResult result, boolean append) {
        this.kind = 0;
        this.target = page;
        this.requestId = requestId;
        this.payload = result;
        this.flag = append;
    }

    public PlaybackErrorTask(MusicPlayerController player, int requestId, boolean canSkip, PlaybackException error) {
        this.kind = 1;
        this.target = player;
        this.requestId = requestId;
        this.payload = error;
        this.flag = canSkip;
    }

    @Override
    public void run() {
        if (kind == 0) {
            PlaylistPage page = (PlaylistPage) target;
            if (page.destroyed || requestId != page.requestId) return;
            LoadResult result = (LoadResult) payload;
            page.loading = false;
            page.loader.setRefreshing(false);
            if (result.isSuccess() && result.value != null) {
                MusicModels.PageResult<MusicModels.PlaylistSummary> data = (MusicModels.PageResult<MusicModels.PlaylistSummary>) result.value;
                if (!flag) page.items.clear();
                page.items.addAll(data.items);
                page.currentPage = data.page;
                page.hasMore = data.hasMore;
                page.status = null;
            } else if (page.items.isEmpty()) {
                page.status = result;
            } else {
                // The pages shown stay, and the grid is not rendered again: that would ask at once
                // for the page that just failed.
                Context context = page.ui.context;
                UiHelpers.showToast(context, UiBuilder.errorMessage(context, result));
                return;
            }
            page.render();
            return;
        }
        MusicPlayerController p = (MusicPlayerController) target;
        if (requestId != p.requestId.get()) return;
        if (flag) {
            synchronized (p.lock) {
                p.skipCount++;
            }
            p.playNextTrack(true);
            return;
        }
        synchronized (p.lock) {
            p.buffering = false;
            p.playing = false;
            p.lastError = LoadResult.fromThrowable((PlaybackException) payload);
        }
        p.notifyStateChanged();
    }
}
