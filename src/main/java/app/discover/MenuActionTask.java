/*
 * Carries one of several menu-driven actions in seven generic fields whose meaning depends on
 * kind. Each constructor stores its arguments in the slot order that run later casts back. Kind 1
 * searches for an album, then posts a kind 0 instance to the main thread to open the album page.
 * Kind 2 toggles a favorite and posts a FlagImageUpdateTask, and kind 3 applies audio settings.
 * Any other kind detaches one-shot listeners from a dialog.
 */
package app.discover;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import app.action.HostActivity;
import app.concurrent.AppExecutors;
import app.player.ui.EqualizerController;
import app.playback.CacheOptions;
import app.playback.EqualizerPreset;
import app.playback.MusicRepository;
import app.playback.PlaybackController;
import app.result.LoadResult;
import app.ui.DialogUtils;
import app.ui.ScreenUtils;
import app.ui.UiBuilder;
import com.zalveria.MainActivity;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.io.Serializable;
import java.util.WeakHashMap;

public final class MenuActionTask implements Runnable {
    public final int kind;
    /**
     * The slots are typed Object and cast in run, so the constructor used and the kind must agree,
     * or run throws ClassCastException.
     */
    public final Object host;
    public final Object track;
    public final Serializable extra;
    public final Object screen;
    public final Object handler;
    public final Object callback;

    /**
     * Builds the favorite-toggle action, kind 2.
     */
    public MenuActionTask(MusicRepository repo, MusicModels.CanonicalTrack canonicalTrack, boolean[] flags, UiBuilder builder, TrackRowFactory.TrackRowViews iconHolder, Runnable done) {
        this.kind = 2;
        this.host = repo;
        this.track = canonicalTrack;
        this.extra = flags;
        this.screen = builder;
        this.handler = iconHolder;
        this.callback = done;
    }

    @Override public final void run() {
        int code = this.kind;
        Object callbackArg = this.callback;
        Object handlerArg = this.handler;
        Object extraArg = this.extra;
        Object trackArg = this.track;
        Object hostArg = this.host;
        Object screenArg = this.screen;
        switch (code) {
        case 0: {
                UiBuilder u = (UiBuilder) screenArg;
                HostActivity h = (HostActivity) hostArg;
                String albumId = (String) trackArg;
                String albumName = (String) extraArg;
                String artistName = (String) handlerArg;
                String coverUrl = (String) callbackArg;
                Activity activity = ScreenUtils.findActivity(u.context);
                // No page opens when the activity is finishing or destroyed; a context with no
                // activity still proceeds.
                if (activity != null && (activity.isFinishing() || activity.isDestroyed())) break;
                DetailPage page = DetailPage.createAlbum(u, h, albumId, albumName, artistName, coverUrl);
                ((MainActivity) h).pushPage(page);
                break;
            }
        case 1: {
                String coverUrl = (String) trackArg;
                String artistName = (String) extraArg;
                String albumName = (String) handlerArg;
                MusicRepository repo = (MusicRepository) callbackArg;
                UiBuilder u = (UiBuilder) screenArg;
                HostActivity h = (HostActivity) hostArg;
                // The query is the album name alone when the artist is null or empty, otherwise
                // "album artist": "Blue" and "Ann" give "Blue Ann".
                String query = (artistName == null || artistName.isEmpty()) ? albumName : (albumName + " " + artistName);
                // The search is a blocking call for one album result, which is why TrackActionTask
                // submits this kind to the io executor.
                LoadResult<?> result = repo.search(query, 1, "album");
                // The id stays empty when the search fails or finds no album. The track's cover is
                // kept unless the first album has a non-empty cover.
                String id = "";
                if (result.isSuccess()) {
                    Object data = result.value;
                    MusicModels.SearchBundle bundle;
                    if (data != null && !(bundle = (MusicModels.SearchBundle) data).albums.isEmpty()) {
                        MusicModels.AlbumDetail detail = bundle.albums.get(0);
                        if (detail != null) {
                            id = detail.id;
                            if (detail.coverUrl != null && !detail.coverUrl.isEmpty()) {
                                String cu = detail.coverUrl;
                                coverUrl = cu;
                            }
                        }
                    }
                }
                // Kind 0 reads its slots as screen, host, album id, album name, artist name and
                // cover, the same order passed to the generic constructor here.
                AppExecutors.postToMain(new MenuActionTask(u, h, id, albumName, artistName, coverUrl, 0));
                break;
            }
        case 2: {
                MusicRepository repo = (MusicRepository) hostArg;
                MusicModels.CanonicalTrack canonicalTrack = (MusicModels.CanonicalTrack) trackArg;
                boolean[] flags = (boolean[]) extraArg;
                UiBuilder u = (UiBuilder) screenArg;
                TrackRowFactory.TrackRowViews iconHolder = (TrackRowFactory.TrackRowViews) handlerArg;
                Runnable done = (Runnable) callbackArg;
                // toggleFavorite returns the new state, and recordPlay gets 1 when the track
                // became a favorite and 2 when it did not.
                boolean fav = repo.toggleFavorite(canonicalTrack);
                repo.recordPlay(canonicalTrack.canonicalId, fav ? 1 : 2);
                // The icon update runs on the main thread, since this kind does repository work
                // first.
                AppExecutors.postToMain(new FlagImageUpdateTask(flags, fav, u, iconHolder, done));
                break;
            }
        case 3: {
                boolean[] flags = (boolean[]) screenArg;
                EqualizerPreset[] eq = (EqualizerPreset[]) hostArg;
                int[] am1 = (int[]) trackArg;
                int[] am2 = (int[]) extraArg;
                PlaybackController pc = (PlaybackController) handlerArg;
                EqualizerController eqc = (EqualizerController) callbackArg;
                // Only the first element of the flag and preset arrays is used to build the
                // settings.
                CacheOptions proc = new CacheOptions(flags[0], eq[0], am1, am2);
                // The playback controller takes priority and must be a MusicPlayerController; the
                // equalizer controller is used only when the playback controller is null.
                if (pc != null) {
                    MusicPlayerController mpc = (MusicPlayerController) pc;
                    mpc.volumeController.applySettings(proc);
                    mpc.notifyStateChanged();
                } else if (eqc != null) {
                    eqc.applySettings(proc);
                }
                break;
            }
        default: {
                boolean[] flags = (boolean[]) screenArg;
                View view = (View) hostArg;
                View.OnLayoutChangeListener layoutListener = (View.OnLayoutChangeListener) trackArg;
                View.OnAttachStateChangeListener[] attachListeners = (View.OnAttachStateChangeListener[]) extraArg;
                View anchorView = (View) handlerArg;
                Dialog dialog = (Dialog) callbackArg;
                WeakHashMap<Dialog, Runnable> wm = DialogUtils.pendingDialogs;
                // flags[0] is a once-only guard, so running this more than once removes the
                // listeners and dialog entry a single time.
                if (!flags[0]) {
                    flags[0] = true;
                    view.removeOnLayoutChangeListener(layoutListener);
                    // The attach listener sits in a one-element array, so it can be set after this
                    // task is created. A null entry means none was registered.
                    View.OnAttachStateChangeListener attachListener = attachListeners[0];
                    if (attachListener != null) {
                        anchorView.removeOnAttachStateChangeListener(attachListener);
                    }
                    DialogUtils.pendingDialogs.remove(dialog);
                }
                break;
            }
        }
    }

    public MenuActionTask(Object screen, Object host, Object track, Serializable extra, Object handler, Object callback, int code) {
        this.kind = code;
        this.screen = screen;
        this.host = host;
        this.track = track;
        this.extra = extra;
        this.handler = handler;
        this.callback = callback;
    }

    public MenuActionTask(String coverUrl, String artistName, String albumName, MusicRepository repo, UiBuilder builder, HostActivity hostActivity) {
        this.kind = 1;
        this.track = coverUrl;
        this.extra = artistName;
        this.handler = albumName;
        this.callback = repo;
        this.screen = builder;
        this.host = hostActivity;
    }
}
