/*
 * Logs one event for a track's canonicalId through the repository, on whichever thread runs it;
 * RoamActionTask submits it to the IO executor when a track is disliked. The mode picks the event
 * code passed to recordPlay.
 */
package app.roam;

import com.zalveria.source.MusicModels;

import app.playback.Content;
import app.playback.MusicRepository;

/**
 * Records an event for a track in the repository: event 8 (mode 0) or event 6 (other modes).
 */
public final class TrackMarkTask implements Runnable {

    public final int mode;
    /**
     * Declared as Content, but the constructor accepts only a MusicRepository, so the casts in run
     * hold.
     */
    public final Content repository;
    public final MusicModels.CanonicalTrack track;

    public TrackMarkTask(MusicRepository repository, MusicModels.CanonicalTrack track, int mode) {
        this.mode = mode;
        this.repository = repository;
        this.track = track;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Mode 0, the one used by the dislike action, records event 8.
                String songId = this.track.canonicalId;
                ((MusicRepository) this.repository).recordPlay(songId, 8);
                return;
            }
            default: {
                // Every other mode records event 6.
                String songId = this.track.canonicalId;
                ((MusicRepository) this.repository).recordPlay(songId, 6);
                return;
            }
        }
    }
}
