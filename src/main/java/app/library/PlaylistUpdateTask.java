/*
 * Copies a finished library load into the page's fields and redraws it. If the page has marked a
 * refresh as pending, the whole result is discarded instead.
 */
package app.library;

import com.zalveria.data.PlaylistEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies loaded library state to {@link MinePage} unless a refresh is pending.
 */
public final class PlaylistUpdateTask implements Runnable {

    public final MinePage host;
    public final PlaylistEntity playlist;
    public final List tracks;
    public final int sortMode;
    public final int position;
    public final int count;
    public final List pendingTracks;
    public final List pendingIds;

    public PlaylistUpdateTask(MinePage host, PlaylistEntity playlist, List tracks, int sortMode, int position, int count, ArrayList pendingTracks, ArrayList pendingIds) {
        this.host = host;
        this.playlist = playlist;
        this.tracks = tracks;
        this.sortMode = sortMode;
        this.position = position;
        this.count = count;
        this.pendingTracks = pendingTracks;
        this.pendingIds = pendingIds;
    }

    @Override
    public final void run() {
        // Dropping the result here keeps an older load from overwriting state that the pending
        // refresh will set.
        if (host.refreshPending) {
            return;
        }
        host.pendingPlaylist = playlist;
        host.favoriteTracks = tracks;
        // The count is derived from the stored list, so it always matches the tracks just
        // assigned.
        host.trackCount = host.favoriteTracks.size();
        // The constructor's sortMode, position and count arguments land in the recent, local and
        // offline counters, and the two lists become the user and collected playlists.
        host.recentCount = sortMode;
        host.localCount = position;
        host.offlineCount = count;
        host.userPlaylists = pendingTracks;
        host.collectedPlaylists = pendingIds;
        host.updateUi();
    }
}
