/*
 * Reports a play for the track id in key to the repository from StreamResolver.getSourceRouter(),
 * and does nothing when that is null. Mode 0 passes 7 to recordPlay, and any other mode passes 3.
 */
package app.player.ui;

import app.playback.MusicRepository;

public final class NotifyTask implements Runnable {
    public final String key;
    public final int mode;

    public NotifyTask(String trackId, int eventType) {
        mode = eventType;
        key = trackId;
    }

    @Override
    public void run() {
        switch(mode) {
            case 0:
                MusicRepository repo = StreamResolver.getSourceRouter();
                if (repo != null) {
                    repo.recordPlay(key, 7);
                }
                break;
            default:
                MusicRepository r = StreamResolver.getSourceRouter();
                if (r != null) {
                    r.recordPlay(key, 3);
                }
                break;
        }
    }
}
