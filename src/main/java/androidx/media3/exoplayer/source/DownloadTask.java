/*
 * Adds a fixed list of tracks to a playlist the user picks. run must be called off main because it
 * loads playlists, and it then posts a picker to main. Picking an existing playlist, or confirming
 * a new name, sends the insert back to the IO executor. There add counts successes, shows a toast
 * and posts the optional done callback to main.
 */
package androidx.media3.exoplayer.source;

import android.widget.EditText;

import app.concurrent.AppExecutors;
import app.discover.CollectionActionTask;
import app.playback.MusicRepository;
import app.action.UiHelpers;
import app.ui.DialogUtils;
import app.ui.UiBuilder;

import com.zalveria.R;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.source.MusicModels;

import java.util.List;

/**
 * Add to playlist (kind 4, on the IO executor): loads the user's playlists, then on main a picker
 * whose item 0 makes a new playlist; the tracks are added on io, then a toast and the callback.
 */
public final class DownloadTask implements Runnable {
    public final MusicRepository repository;
    public final UiBuilder ui;
    public final List<MusicModels.CanonicalTrack> tracks;
    public final CollectionActionTask done;

    public DownloadTask(MusicRepository repository, UiBuilder ui, List<MusicModels.CanonicalTrack> tracks, CollectionActionTask done, int kind) {
        this.repository = repository;
        this.ui = ui;
        this.tracks = tracks;
        this.done = done;
    }

    @Override
    public void run() {
        List<PlaylistEntity> playlists = repository.getUserPlaylists();
        AppExecutors.postToMain(() -> {
            // Item 0 is the create entry, so playlist i sits at index i + 1, and two playlists
            // give three items.
            String[] items = new String[playlists.size() + 1];
            items[0] = ui.context.getString(R.string.mine_new_playlist);
            for (int i = 0; i < playlists.size(); i++) items[i + 1] = playlists.get(i).name;
            DialogUtils.showListDialog(ui, R.string.add_to_playlist, items, index -> {
                if (index > 0) {
                    // The index is shifted back by one to skip the create entry.
                    long id = playlists.get(index - 1).id;
                    AppExecutors.ioExecutor.execute(() -> add(id));
                    return;
                }
                EditText name = ui.textField(R.string.playlist_name_hint, "");
                DialogUtils.showConfirmDialog(ui, R.string.playlist_create_title, name, (dialog, button) -> {
                    String title = name.getText().toString();
                    AppExecutors.ioExecutor.execute(() -> {
                        // Creating the playlist and adding the tracks both run on IO, and a null
                        // result adds nothing and shows no toast.
                        PlaylistEntity created = repository.createPlaylist(title, "");
                        if (created != null) add(created.id);
                    });
                    return true;
                });
            });
        });
    }

    private void add(long playlistId) {
        int added = 0;
        // A track counts only when addTrackToPlaylist returns true. For example, three tracks with
        // one rejected give added = 2 and the done toast.
        for (MusicModels.CanonicalTrack track : tracks) if (repository.addTrackToPlaylist(playlistId, track)) added++;
        UiHelpers.showToastResource(ui.context, added > 0 ? R.string.done : R.string.error_unavailable);
        // The callback is posted even when no track was added.
        if (done != null) AppExecutors.postToMain(done);
    }
}
