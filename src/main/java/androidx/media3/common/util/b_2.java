package androidx.media3.common.util;

import app.action.UiHelpers;
import app.discover.TrackGroupAdapter;
import app.player.ui.StreamResolver;
import app.playback.MusicRepository;
import app.result.LoadResult;

import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.util.List;

/**
 * Runnable chosen by kind: 3 plays a discover queue from a row, 4 loads the lyrics of the track
 * being played (IO), 6 reports a failed stream resolve (main).
 */
public final class b_2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;
    public final int value;

    public b_2(TrackGroupAdapter adapter, List queue, int index, int kind) {
        this.kind = kind;
        this.target = adapter;
        this.arg = queue;
        this.value = index;
    }

    public b_2(MusicPlayerController controller, int requestId, Object arg, int kind) {
        this.kind = kind;
        this.target = controller;
        this.arg = arg;
        this.value = requestId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                TrackGroupAdapter adapter = (TrackGroupAdapter) target;
                UiHelpers.playTracks(adapter.owner.ui.context, (List) arg, value);
                return;
            }
            case 4: {
                MusicPlayerController controller = (MusicPlayerController) target;
                MusicRepository repository = StreamResolver.getSourceRouter();
                if (repository == null) return;
                LoadResult<MusicModels.LyricData> result = repository.fetchLyrics((MusicModels.CanonicalTrack) arg);
                // Lyrics of a track that is no longer the requested one are dropped.
                if (value != controller.requestId.get() || !result.isSuccess() || result.value == null) return;
                synchronized (controller.lock) {
                    controller.lyrics = result.value;
                }
                controller.notifyStateChanged();
                return;
            }
            default: {
                MusicPlayerController controller = (MusicPlayerController) target;
                if (value != controller.requestId.get()) return;
                // The previous track must not go on playing under the failed one's title.
                if (controller.player != null) controller.player.stop();
                synchronized (controller.lock) {
                    controller.buffering = false;
                    controller.playing = false;
                    controller.lastError = (LoadResult<?>) arg;
                }
                controller.notifyStateChanged();
            }
        }
    }
}
