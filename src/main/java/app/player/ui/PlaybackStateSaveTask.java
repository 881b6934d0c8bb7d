/*
 * Persists playback state and is meant to run on the IO executor; kind selects how payload is
 * read. Kind 0 treats payload as AppSettings and stores only the last queue index and position.
 * Any other kind treats payload as the track list. It upserts each track, replaces the stored
 * queue through the DAO, then writes the index and position into settings fetched from the app.
 */
package app.player.ui;

import com.zalveria.data.AppSettings;
import com.zalveria.data.MusicDao;
import com.zalveria.data.PlayQueueEntity;
import com.zalveria.data.TrackCanonicalEntity;
import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.List;

public final class PlaybackStateSaveTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final int index;
    public final long positionMs;

    public PlaybackStateSaveTask(Object payload, int index, int kind, long positionMs) {
        this.kind = kind;
        this.payload = payload;
        this.index = index;
        this.positionMs = positionMs;
    }

    @Override public void run() {
        int k = kind;
        long p = positionMs;
        int idx = index;
        Object c = payload;
        switch (k) {
            case 0: {
                AppSettings settings = (AppSettings) c;
                // Negative indexes are clamped to 0, so the -1 passed when the queue is cleared is
                // stored as 0.
                settings.putInt("last_queue_index", Math.max(0, idx));
                // The position is clamped into 0..Integer.MAX_VALUE before the int cast, so a
                // negative value stores 0 and a value beyond about 24.8 days of milliseconds
                // cannot wrap to a negative int.
                settings.putInt("last_queue_position_ms", (int) Math.min(Integer.MAX_VALUE, Math.max(0L, p)));
                break;
            }
            default: {
                List<MusicModels.CanonicalTrack> capturedQueue = (List<MusicModels.CanonicalTrack>) c;
                MusicDao dao = StreamResolver.getMusicDao();
                if (dao != null) {
                    ArrayList<TrackCanonicalEntity> trackEntities = new ArrayList<>(capturedQueue.size());
                    ArrayList<PlayQueueEntity> queueEntities = new ArrayList<>(capturedQueue.size());
                    long now = System.currentTimeMillis();
                    for (int i = 0; i < capturedQueue.size(); i++) {
                        MusicModels.CanonicalTrack track = capturedQueue.get(i);
                        trackEntities.add(StreamResolver.toTrackEntity(track));
                        // Each queue row takes its order from list position i, and all rows share
                        // one timestamp, so the stored queue keeps the list's order.
                        queueEntities.add(new PlayQueueEntity(i, track.canonicalId, now));
                    }
                    // The upsert is skipped for an empty list, while replacePlayQueue still runs
                    // with that empty list.
                    if (!trackEntities.isEmpty()) dao.upsertTracks(trackEntities);
                    dao.replacePlayQueue(queueEntities);
                }
                AppSettings settings2 = StreamResolver.getAppSettings();
                if (settings2 != null) {
                    settings2.putInt("last_queue_index", Math.max(0, idx));
                    // Unlike kind 0, a negative position is not clamped to 0 here; the position
                    // write is skipped, leaving the stored value as it was.
                    if (p >= 0) {
                        settings2.putInt("last_queue_position_ms", (int) Math.min(Integer.MAX_VALUE, p));
                    }
                }
                break;
            }
        }
    }
}
