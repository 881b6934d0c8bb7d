/*
 * Runs one of four small tasks selected by kind. The long value is the cache size for kind 2, the
 * seek position for kind 3 and the download task id for other kinds, and kind 4 does not read it.
 * Kinds 2 and 3 touch UI or player objects directly. Kind 4 and the default do database or
 * repository work, and the default posts its follow-up to main.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Player;

import app.concurrent.AppExecutors;
import app.download.DownloadManager;
import app.playback.MusicRepository;
import app.player.ui.StreamResolver;
import app.player.ui.UiActionTask;
import app.ui.ActivityHost;
import app.ui.settings.SettingsPage2;

import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.MusicDao;
import com.zalveria.player.MusicPlayerController;

import java.io.File;

/**
 * Runnable chosen by kind: 2 shows the audio cache size on the settings page (main), 3 seeks the
 * player (main), 4 records an 80% play (IO), 5 opens the save picker for a download's export (IO).
 */
public final class d_2 implements Runnable {
    public final int kind;
    public final Object target;
    public final long value;

    public d_2(Object target, long value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                SettingsPage2 page = (SettingsPage2) target;
                page.cacheSize = value;
                // The page is rebuilt after storing the size so the new figure is shown.
                page.rebuild();
                return;
            }
            case 3: {
                MusicPlayerController controller = (MusicPlayerController) target;
                Player player = controller.player;
                // With no player the seek is skipped, but listeners are still notified.
                if (player != null) player.seekTo(value);
                controller.notifyStateChanged();
                return;
            }
            case 4: {
                MusicRepository repository = StreamResolver.getSourceRouter();
                // Here target is the track's String key, and the play goes unrecorded when no
                // repository is available.
                if (repository != null) repository.recordPlay((String) target, 4);
                return;
            }
            // Any kind other than 2, 3 or 4 reaches this export branch.
            default: {
                MusicDao dao = DownloadManager.getMusicDao();
                DownloadTaskEntity task = dao != null ? dao.getDownloadTaskById(value) : null;
                // A missing DAO, task or file path leaves the name empty, and the picker task is
                // still posted.
                String name = task != null && task.filePath != null ? new File(task.filePath).getName() : "";
                AppExecutors.postToMain(new UiActionTask((ActivityHost) target, name, 6));
            }
        }
    }
}
