/*
 * Opens a detail page for a track's artist or album after dismissing the menu's dialogs. Without a
 * repository the page is built at once with an empty id. With a repository the lookup moves to the
 * io executor: an h_2 task for artists, or MenuActionTask kind 1 for albums, which searches and
 * then posts the page opening back to the main thread.
 */
package app.discover;

import android.app.Dialog;

import app.action.HostActivity;
import app.concurrent.AppExecutors;
import app.playback.MusicRepository;
import app.ui.UiBuilder;
import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.source.MusicModels;

/**
 * Kind 0 opens a page for the track's artist, and any other kind opens a page for its album.
 */
public final class TrackActionTask implements Runnable {
    public final int kind;
    public final Dialog[] dialogs;
    public final UiBuilder screen;
    public final HostActivity host;
    public final MusicModels.CanonicalTrack track;

    public TrackActionTask(Dialog[] openDialogs, UiBuilder builder, HostActivity hostActivity, MusicModels.CanonicalTrack canonicalTrack, int code) {
        this.kind = code;
        this.dialogs = openDialogs;
        this.screen = builder;
        this.host = hostActivity;
        this.track = canonicalTrack;
    }

    @Override public final void run() {
        int val = this.kind;
        HostActivity h = this.host;
        UiBuilder scr = this.screen;
        MusicModels.CanonicalTrack canonicalTrack = this.track;
        Dialog[] dialogs = this.dialogs;
        switch (val) {
        case 0: {
                // The dialogs are dismissed before the null checks, so the menu closes even when
                // no page opens.
                TrackMenu.dismissDialog(dialogs);
                String artistName = canonicalTrack.artist;
                // A missing builder, context or host ends the action silently.
                if (scr == null || scr.context == null || h == null) {
                    return;
                }
                App app = App.instance;
                MusicRepository repo = null;
                if (app != null) {
                    repo = app.playbackController;
                }
                if (repo == null) {
                    // The artist page gets empty id and cover values, and the cast requires the
                    // host to be a MainActivity.
                    DetailPage c = DetailPage.createArtist(scr, h, "", artistName, "");
                    ((MainActivity)h).pushPage(c);
                } else {
                    AppExecutors.ioExecutor.execute(new androidx.media3.exoplayer.source.h_2(repo, artistName, scr, h, 7));
                }
                return;
            }
        default: {
                TrackMenu.dismissDialog(dialogs);
                String albumName = canonicalTrack.album;
                String artistName = canonicalTrack.artist;
                // The track's own cover is passed on and kept unless the album search finds a
                // non-empty cover.
                String coverUrl = canonicalTrack.coverUrl;
                if (scr == null || scr.context == null || h == null) {
                    return;
                }
                App app = App.instance;
                MusicRepository repo = null;
                if (app != null) {
                    repo = app.playbackController;
                }
                if (repo == null) {
                    DetailPage c = DetailPage.createAlbum(scr, h, "", albumName, artistName, coverUrl);
                    ((MainActivity)h).pushPage(c);
                } else {
                    // The arguments follow the kind 1 constructor's order: cover, artist, album,
                    // repository, builder and host.
                    AppExecutors.ioExecutor.execute(new MenuActionTask(coverUrl, artistName, albumName, repo, scr, h));
                }
                return;
            }
        }
    }
}
