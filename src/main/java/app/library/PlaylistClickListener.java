/*
 * Acts on a stored playlist of the Mine page. Deletion goes through a confirm dialog and then an
 * I/O task, while the other kinds open the playlist's detail page through the host.
 */
package app.library;

import androidx.media3.common.util.d_2;

import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.discover.DetailPage;
import app.playback.MusicRepository;
import app.ui.DialogUtils;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.data.PlaylistEntity;

/**
 * A stored playlist on the Mine page. Kind 0 (the favourites loaded by ActionRunnable 10) keeps it
 * as pendingPlaylist and opens it, 1 deletes it after a confirm, 2 opens it.
 */
public final class PlaylistClickListener implements Runnable {
    public final int kind;
    public final MinePage page;
    public final PlaylistEntity playlist;

    public PlaylistClickListener(MinePage page, PlaylistEntity playlist, int kind) {
        this.kind = kind;
        this.page = page;
        this.playlist = playlist;
    }

    @Override
    public final void run() {
        // factory is the page's UiBuilder, which supplies the context for strings, toasts and the
        // dialog.
        UiBuilder ui = page.factory;
        switch (kind) {
            case 1: {
                MusicRepository repo = App.instance != null ? App.instance.playbackController : null;
                // Checked before the dialog, so no confirm appears for a delete that cannot run.
                if (repo == null) {
                    UiHelpers.showToastResource(ui.context, R.string.error_unavailable);
                    return;
                }
                DialogUtils.showMessageDialog(ui, ui.context.getString(R.string.delete),
                        ui.context.getString(R.string.playlist_delete_confirm, playlist.name), R.string.delete, true,
                        () -> AppExecutors.ioExecutor.execute(new d_2(page, repo, playlist, 11)));
                return;
            }
            case 0:
                // Kind 0 shows a toast instead of opening when no favourites playlist was loaded.
                if (playlist == null) {
                    UiHelpers.showToastResource(ui.context, R.string.error_unavailable);
                    return;
                }
                page.pendingPlaylist = playlist;
                // Falls through to open it.
            default:
                // Kind 2, any other kind, and kind 0 after its check all end here; with no host
                // nothing opens.
                if (page.host != null) page.host.pushPage(DetailPage.createFromEntity(ui, page.host, playlist));
        }
    }
}
