/*
 * Mode 0 gathers the favorite flag and local availability of a track from the repository and
 * download manager and posts a TrackStateTask to the main thread; any other mode flips the
 * favorite, tells the player controller and posts a PlayerUiTask. Both branches cope with
 * App.instance or its members being null by falling back to the track's own flag or the activity's
 * current one. Only the view updates are posted; the lookups run on the thread that runs this
 * task.
 */
package app.player.ui;

import com.zalveria.App;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels;

import app.concurrent.AppExecutors;
import app.download.DownloadManager;
import app.playback.MusicRepository;

/**
 * mode 0：讀取曲目的收藏與本機檔案狀態，再回主執行緒更新播放頁；其他：切換收藏狀態。
 */
public final class TrackFavoriteTask implements Runnable {
    public final int mode;
    public final PlayerActivity activity;
    public final MusicModels.CanonicalTrack track;

    public TrackFavoriteTask(PlayerActivity activity, MusicModels.CanonicalTrack track, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        int t = this.mode;
        MusicModels.CanonicalTrack canonicalTrack = this.track;
        DownloadManager offlineDownloadManager = null;
        PlayerActivity playerActivity = this.activity;
        switch (t) {
            case 0: {
                App app = App.instance;
                MusicRepository repository = app != null ? app.playbackController : null;
                if (app != null) {
                    offlineDownloadManager = app.downloader;
                }
                boolean favorite = canonicalTrack.favorite;
                // The repository's answer wins over the flag cached on the track.
                if (repository != null) {
                    favorite = repository.isFavorite(canonicalTrack.canonicalId);
                }
                // localUri must not be null; an empty string means no local copy.
                boolean hasLocalFile = !canonicalTrack.localUri.isEmpty();
                if (!hasLocalFile && offlineDownloadManager != null) {
                    // 沒有本機 URI 時，改看離線下載是否已完成
                    String path = offlineDownloadManager.getCompletedFilePath(canonicalTrack.canonicalId);
                    hasLocalFile = path != null && !path.isEmpty();
                }
                AppExecutors.postToMain(new TrackStateTask(playerActivity, canonicalTrack, favorite, hasLocalFile));
                return;
            }
            default:
        }
        App app = App.instance;
        MusicRepository repository = app != null ? app.playbackController : null;
        // With no repository the new state is just the opposite of what the activity shows, e.g.
        // true becomes false, and no repository records it.
        boolean favorite = repository != null ? repository.toggleFavorite(canonicalTrack) : !playerActivity.favorite;
        MusicPlayerController controller = playerActivity.controller;
        if (controller != null) {
            // Keeps the controller's copy of the track in step with the new state.
            controller.updateFavorite(canonicalTrack.canonicalId, favorite);
        }
        AppExecutors.postToMain(new PlayerUiTask(playerActivity, favorite, 1));
    }
}
