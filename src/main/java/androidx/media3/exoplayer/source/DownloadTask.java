package androidx.media3.exoplayer.source;

import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.discover.CollectionActionTask;
import app.download.DownloadManager;
import app.playback.MusicRepository;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.source.MusicModels;

import java.util.List;

/**
 * Bulk download (kind 4, on the IO executor): queues every track at the download quality, then
 * toasts and runs the callback on the main thread.
 */
public final class DownloadTask implements Runnable {
    public final UiBuilder ui;
    public final List<MusicModels.CanonicalTrack> tracks;
    public final CollectionActionTask done;

    public DownloadTask(MusicRepository repository, UiBuilder ui, List<MusicModels.CanonicalTrack> tracks, CollectionActionTask done, int kind) {
        this.ui = ui;
        this.tracks = tracks;
        this.done = done;
    }

    @Override
    public void run() {
        DownloadManager downloader = App.instance != null ? App.instance.downloader : null;
        MusicModels.Quality quality = UiHelpers.getDownloadQuality();
        int queued = 0;
        if (downloader != null) {
            for (MusicModels.CanonicalTrack track : tracks) {
                if (downloader.enqueue(track, quality) >= 0) queued++;
            }
        }
        UiHelpers.showToastResource(ui.context, queued > 0 ? R.string.download_started : R.string.download_failed);
        if (done != null) AppExecutors.postToMain(done);
    }
}
