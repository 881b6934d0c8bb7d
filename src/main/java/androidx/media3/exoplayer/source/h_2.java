/*
 * Runs one of eleven app tasks selected by kind, reading its arguments from slots a to d. Some
 * cases do blocking repository or database work and then post the UI part to main with
 * AppExecutors.postToMain. Others build dialogs or update views and must run on main. Kinds 10 and
 * 11 differ only in the page type, the title and the ChoiceListener variant.
 */
package androidx.media3.exoplayer.source;

import android.app.Dialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.analytics.r_2;

import app.action.ActionHandler;
import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.diag.DiagnosticsPanel;
import app.discover.DetailPage;
import app.download.DownloadManager;
import app.library.MinePage;
import app.library.PlaylistUpdateTask;
import app.playback.MusicRepository;
import app.playback.PlaybackController;
import app.result.LoadResult;
import app.ui.DialogUtils;
import app.ui.StateViews;
import app.ui.UiBuilder;
import app.ui.settings.ChoiceListener;
import app.ui.settings.SettingsPage;
import app.ui.settings.SettingsPage2;

import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.data.AppSettings;
import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.MusicDao;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Runnable that runs one of several app tasks, picked by kind. The slots a to d hold that task's
 * arguments in constructor order, and each case casts them to the types its caller passes.
 */
public final class h_2 implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;

    public h_2(Object a, Object b, Object c, Object d, int kind) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public final void run() {
        // A kind with no case here, such as 4, does nothing.
        switch (kind) {
            case 2: {
                // Main thread, after App init: build the UI, or show the failure in the loader.
                Throwable error = (Throwable) b;
                if (error == null) {
                    ((MainActivity) a).buildUi();
                    return;
                }
                FrameLayout loader = (FrameLayout) d;
                loader.removeAllViews();
                // The loader is emptied first so only the error view shows. The params mean
                // MATCH_PARENT width (-1), WRAP_CONTENT height (-2) and Gravity.CENTER (17).
                loader.addView(StateViews.errorState((UiBuilder) c, LoadResult.fromThrowable(error), null), new FrameLayout.LayoutParams(-1, -2, 17));
                return;
            }
            case 3: {
                // IO: create the playlist, then hand it (null on failure) to the callback on main.
                PlaylistEntity playlist = ((MusicRepository) a).createPlaylist((String) b, (String) c);
                Consumer<PlaylistEntity> callback = (Consumer<PlaylistEntity>) d;
                // The callback runs on main even when creation failed and playlist is null.
                AppExecutors.postToMain(() -> callback.accept(playlist));
                return;
            }
            case 5: {
                // IO: queue every selected track, then leave selection mode on main.
                DetailPage section = (DetailPage) a;
                DownloadManager downloader = (DownloadManager) c;
                for (MusicModels.CanonicalTrack track : (List<MusicModels.CanonicalTrack>) b) {
                    // Every track is queued with the same quality d, and the toast comes only
                    // after the whole loop.
                    downloader.enqueue(track, (MusicModels.Quality) d);
                }
                AppExecutors.postToMain(() -> {
                    UiHelpers.showToastResource(section.uiFactory.context, R.string.collection_toast_downloaded);
                    section.setSelectionMode(false);
                });
                return;
            }
            case 7: {
                // IO: look the artist up, then open the artist page on main (empty id if not found).
                String artistName = (String) b;
                UiBuilder ui = (UiBuilder) c;
                HostActivity host = (HostActivity) d;
                // Only page 1 of artist-type results is searched, and only its first artist is
                // used.
                LoadResult<?> result = ((MusicRepository) a).search(artistName, 1, "artist");
                MusicModels.ArtistDetail artist = null;
                // A failure, a null value or an empty artist list leaves artist null.
                if (result.isSuccess() && result.value != null && !((MusicModels.SearchBundle) result.value).artists.isEmpty()) {
                    artist = ((MusicModels.SearchBundle) result.value).artists.get(0);
                }
                // The artist page still opens when nothing is found, keeping the searched name
                // with an empty id and avatar.
                String id = artist != null ? artist.id : "";
                String avatar = artist != null ? artist.avatarUrl : "";
                AppExecutors.postToMain(() -> host.pushPage(DetailPage.createArtist(ui, host, id, artistName, avatar)));
                return;
            }
            case 8: {
                // IO: everything the Mine page shows, applied on main by PlaylistUpdateTask.
                MusicRepository repo = (MusicRepository) b;
                DownloadManager downloader = (DownloadManager) c;
                MusicDao dao = repo.dao;
                // Only tasks in the "COMPLETED" state count as offline, and a null downloader
                // gives 0.
                int offline = 0;
                if (downloader != null) {
                    for (DownloadTaskEntity task : downloader.getTasks()) {
                        if ("COMPLETED".equals(task.state)) offline++;
                    }
                }
                ArrayList<PlaylistEntity> user = new ArrayList<>();
                ArrayList<PlaylistEntity> collected = new ArrayList<>();
                // A playlist goes to collected when its type equals TYPE_COLLECTED, and to user
                // otherwise.
                for (PlaylistEntity p : repo.getUserPlaylists()) {
                    (PlaylistEntity.TYPE_COLLECTED.equals(p.type) ? collected : user).add(p);
                }
                // All reads happen here on IO, so the posted task only applies results on main. A
                // null DAO gives a null favorite playlist and zero history and local counts.
                AppExecutors.postToMain(new PlaylistUpdateTask((MinePage) a, dao != null ? dao.getFavoritePlaylist() : null,
                        repo.getFavoriteTracks(), dao != null ? dao.getAllHistory().size() : 0,
                        dao != null ? dao.findLocalTracks().size() : 0, offline, user, collected));
                return;
            }
            case 10: {
                SettingsPage page = (SettingsPage) a;
                UiHelpers.showQualityDialog(page.ui, R.string.quality_title, (MusicModels.Quality) b,
                        new ChoiceListener(page, (AppSettings) c, d, 0));
                return;
            }
            case 11: {
                SettingsPage2 page = (SettingsPage2) a;
                UiHelpers.showQualityDialog(page.builder, R.string.settings_preferred_quality, (MusicModels.Quality) b,
                        new ChoiceListener(page, (AppSettings) c, d, 1));
                return;
            }
            case 13: {
                // IO: new playlist from the player's name dialog, with the playing track in it.
                MusicRepository repo = (MusicRepository) b;
                PlaylistEntity playlist = repo.createPlaylist((String) c, "");
                // If creation returns null the add is never attempted, so added stays false.
                boolean added = playlist != null && repo.addTrackToPlaylist(playlist.id, (MusicModels.CanonicalTrack) d);
                UiHelpers.showToastResource((PlayerActivity) a, added ? R.string.done : R.string.error_unavailable);
                return;
            }
            case 14: {
                // Main: the player's add-to-playlist picker; item 0 makes a new playlist.
                PlayerActivity activity = (PlayerActivity) a;
                // A null list is treated as empty, which leaves only the create item.
                List<PlaylistEntity> playlists = b != null ? (List<PlaylistEntity>) b : Collections.emptyList();
                MusicRepository repo = (MusicRepository) c;
                MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) d;
                // No picker is shown once the activity is finishing or destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                String[] items = new String[playlists.size() + 1];
                items[0] = activity.getString(R.string.mine_new_playlist);
                for (int i = 0; i < playlists.size(); i++) items[i + 1] = playlists.get(i).name;
                DialogUtils.showListDialog(activity.ui, R.string.add_to_playlist, items, index -> {
                    if (index == 0) {
                        EditText name = activity.ui.textField(R.string.playlist_name_hint, "");
                        // ActionHandler gets the name field, repository and track, and handles the
                        // confirm.
                        DialogUtils.showConfirmDialog(activity.ui, R.string.playlist_create_title, name, new ActionHandler(activity, name, repo, track));
                    } else {
                        long id = playlists.get(index - 1).id;
                        // The add and its result toast both run on the IO executor.
                        AppExecutors.ioExecutor.execute(() -> UiHelpers.showToastResource(activity,
                                repo.addTrackToPlaylist(id, track) ? R.string.done : R.string.error_unavailable));
                    }
                });
                return;
            }
            case 15: {
                // Click on the sleep sheet's custom row: minutes dialog, confirmed by r_2.
                UiBuilder ui = (UiBuilder) a;
                EditText minutes = ui.textField(R.string.sleep_timer_custom_hint, "");
                // The field accepts digits only.
                minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
                DialogUtils.showConfirmDialog(ui, R.string.sleep_timer_custom, minutes,
                        new r_2(minutes, ui, (PlaybackController) b, ((boolean[]) c)[0], ((Dialog[]) d)[0]));
                return;
            }
            case 16: {
                // Main: diagnostics status, unless the panel was dismissed meanwhile.
                DiagnosticsPanel panel = (DiagnosticsPanel) a;
                String poolUrl = (String) b;
                // A status update that arrives after dismissal is discarded.
                if (panel.dismissed) return;
                // The URL field is rewritten only when it is unfocused and its text differs, so
                // text the user is typing is not overwritten.
                if (!panel.poolUrlInput.hasFocus() && !poolUrl.equals(panel.poolUrlInput.getText().toString())) {
                    panel.poolUrlInput.setText(poolUrl);
                }
                // A null source list is rendered as empty, while the log list d is passed as is.
                panel.renderSources(c != null ? (List<MusicModels.SourceHealthSnapshot>) c : Collections.emptyList());
                panel.renderLogs((List<String>) d);
                return;
            }
        }
    }
}
