/*
 * Writes the favorite and offline results from TrackFavoriteTask into PlayerActivity fields and
 * redraws the action icons.
 */
package app.player.ui;

import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels;

/**
 * 在主執行緒把收藏與離線狀態寫回播放頁；頁面已銷毀或曲目已切換時略過。
 */
public final class TrackStateTask implements Runnable {
    public final PlayerActivity activity;
    public final MusicModels.CanonicalTrack track;
    public final boolean favorite;
    public final boolean available;

    public TrackStateTask(PlayerActivity activity, MusicModels.CanonicalTrack track, boolean favorite, boolean available) {
        this.activity = activity;
        this.track = track;
        this.favorite = favorite;
        this.available = available;
    }

    @Override
    public final void run() {
        PlayerActivity playerActivity = this.activity;
        if (playerActivity.isDestroyed()) return;
        MusicModels.CanonicalTrack canonicalTrack = this.track;
        // A result for a track the activity has moved past is dropped, so a slow lookup can't
        // overwrite the newer track's icons.
        if (!canonicalTrack.canonicalId.equals(playerActivity.currentTrackId)) return;
        playerActivity.favorite = this.favorite;
        playerActivity.offline = this.available;
        playerActivity.refreshActionIcons();
    }
}
