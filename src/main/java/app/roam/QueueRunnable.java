/*
 * Repository work for the roam panel, meant to run off the main thread; ClickHandler submits kind
 * 1 to the IO executor. Kind 0 fetches lyrics and every other kind toggles the favorite. Each kind
 * ends by posting a task to the main thread that carries the panel, the track and the outcome, so
 * views are touched only there.
 */
package app.roam;

import androidx.media3.common.util.d_2;

import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import app.concurrent.AppExecutors;
import app.result.LoadResult;
import app.playback.Content;
import app.playback.MusicRepository;
import tasks.SettingWriteTask;

/**
 * Roam panel async task: loads the lyrics of a track and posts them to the panel (kind 0), or
 * toggles the liked state, records it, tells the player and posts the new state (kind 1).
 */
public final class QueueRunnable implements Runnable {

    public final int kind;
    public final RoamPanel panel;
    /**
     * Declared as Content, but the only constructor accepts a MusicRepository, so the casts in run
     * hold.
     */
    public final Content repository;
    public final MusicModels.CanonicalTrack track;

    public QueueRunnable(RoamPanel panel, MusicRepository repository, MusicModels.CanonicalTrack track, int kind) {
        this.kind = kind;
        this.panel = panel;
        this.repository = repository;
        this.track = track;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                LoadResult<MusicModels.LyricData> result = ((MusicRepository) repository).fetchLyrics(track);
                // The track is posted together with the lyrics result, so the main-thread task
                // receives both.
                AppExecutors.postToMain(new d_2(panel, track, result, 16));
                return;
            }
            default: {
                MusicRepository musicRepository = (MusicRepository) repository;
                // toggleFavorite returns the new state. recordPlay then logs event 1 when the
                // track is now liked and event 2 when it is unliked.
                boolean liked = musicRepository.toggleFavorite(track);
                musicRepository.recordPlay(track.canonicalId, liked ? 1 : 2);
                MusicPlayerController playerController = RoamPanel.getPlayerController();
                // The instanceof test also rejects null, so without a player only the repository
                // and the panel learn the new state.
                if (playerController instanceof MusicPlayerController) {
                    playerController.updateFavorite(track.canonicalId, liked);
                }
                // The panel update is posted last, after the repository and the player already
                // hold the new state.
                AppExecutors.postToMain(new SettingWriteTask(panel, track, liked, 3));
                return;
            }
        }
    }

}
