/*
 * Storage contract for tracks, their per-source references, playlists and their entries, play
 * history, the saved play queue, cached lyrics, download tasks and search history. Most methods
 * are left to an implementation; the default methods compose them into multi-step operations, so
 * changing what a primitive such as clearPlaylistTracks or upsertPlayHistory does changes those
 * composites too.
 */
package com.zalveria.data;

import java.util.List;

public interface MusicDao {

    void upsertTrack(TrackCanonicalEntity track);

    void upsertTracks(List<TrackCanonicalEntity> tracks);

    TrackCanonicalEntity findTrackById(String canonicalId);

    List<TrackCanonicalEntity> findTracksByIds(List<String> canonicalIds);

    List<TrackCanonicalEntity> listRecentCanonicalTracks(int limit);

    List<TrackCanonicalEntity> findLocalTracks();

    void updateTrackLocalUri(String canonicalId, String localUri, long updatedAt);

    /**
     * Returns a long, unlike upsertSourceRefs, which returns nothing for its batch.
     */
    long upsertSourceRef(TrackSourceRefEntity ref);

    void upsertSourceRefs(List<TrackSourceRefEntity> refs);

    List<TrackSourceRefEntity> getSourceRefsForTrack(String canonicalId);

    List<TrackSourceRefEntity> getSourceRefsForTracks(List<String> canonicalIds);

    TrackSourceRefEntity findSourceRef(String sourceId, String remoteTrackId);

    /**
     * Both mark methods address a reference by canonicalId and sourceId rather than by its own id;
     * only the ok variant takes a time.
     */
    void markSourceRefOk(String canonicalId, String sourceId, long lastOkAt);

    void markSourceRefFailed(String canonicalId, String sourceId);

    // ===== Playlist =====
    long insertPlaylist(PlaylistEntity playlist);

    void updatePlaylist(PlaylistEntity playlist);

    void deletePlaylistById(long id);

    List<PlaylistEntity> getAllPlaylists();

    PlaylistEntity getPlaylistById(long id);

    PlaylistEntity getFavoritePlaylist();

    List<PlaylistEntity> getPlaylistsByType(String type);

    /**
     * Returns the existing favorite's id when getFavoritePlaylist finds one; otherwise inserts a
     * new favorite and returns insertPlaylist's result, so repeated calls do not create a second
     * favorite once one exists.
     */
    default long ensureFavoritePlaylist(String name, long now) {
        PlaylistEntity fav = getFavoritePlaylist();
        if (fav != null) return fav.id;
        // Null cover, empty description, sortOrder -100, and createdAt equal to updatedAt, both
        // set to now.
        PlaylistEntity p = new PlaylistEntity(name, PlaylistEntity.TYPE_FAVORITE, null, "", -100, now, now);
        return insertPlaylist(p);
    }

    // ===== PlaylistTrack =====
    void upsertPlaylistTrack(PlaylistTrackEntity track);

    void upsertPlaylistTracks(List<PlaylistTrackEntity> tracks);

    void deletePlaylistTrack(long playlistId, String canonicalId);

    void clearPlaylistTracks(long playlistId);

    /**
     * Clearing first means the playlist ends with exactly the given entries; a null or empty list
     * leaves it empty instead of unchanged. The entries' own playlistId is not checked against the
     * argument.
     */
    default void replacePlaylistTracks(long playlistId, List<PlaylistTrackEntity> tracks) {
        clearPlaylistTracks(playlistId);
        if (tracks != null && !tracks.isEmpty()) upsertPlaylistTracks(tracks);
    }

    /**
     * Entries are removed before the playlist row, so no entries are left pointing at a deleted
     * playlist id.
     */
    default void deletePlaylistAndTracks(long playlistId) {
        clearPlaylistTracks(playlistId);
        deletePlaylistById(playlistId);
    }

    int countTracksInPlaylist(long playlistId);

    int countTrackInPlaylist(long playlistId, String canonicalId);

    int maxPositionInPlaylist(long playlistId);

    List<PlaylistTrackEntity> getPlaylistTrackEntries(long playlistId);

    List<TrackCanonicalEntity> getTracksInPlaylist(long playlistId);

    // ===== PlayHistory =====
    void upsertPlayHistory(PlayHistoryEntity history);

    /**
     * Read-modify-write on one history row; negative listen times count as 0. Example: an existing
     * row with playCount 3 and totalListenMs 60000 given listenMs -500 becomes playCount 4, total
     * still 60000, and lastPlayedAt replaced. With no row, a new one starts at playCount 1.
     */
    default void recordPlay(String canonicalId, long lastPlayedAt, long listenMs) {
        PlayHistoryEntity existing = getPlayHistory(canonicalId);
        if (existing == null) {
            upsertPlayHistory(new PlayHistoryEntity(canonicalId, lastPlayedAt, 1, Math.max(0, listenMs)));
        } else {
            existing.lastPlayedAt = lastPlayedAt;
            existing.playCount += 1;
            existing.totalListenMs += Math.max(0, listenMs);
            upsertPlayHistory(existing);
        }
    }

    PlayHistoryEntity getPlayHistory(String canonicalId);

    List<PlayHistoryEntity> getRecentHistory(int limit);

    List<TrackCanonicalEntity> getRecentHistoryTracks(int limit);

    List<PlayHistoryEntity> getAllHistory();

    void clearPlayHistory();

    // ===== PlayQueue =====
    void insertPlayQueue(List<PlayQueueEntity> entries);

    void clearPlayQueue();

    /**
     * Same clear-then-insert pattern as replacePlaylistTracks: a null or empty list leaves the
     * saved queue empty.
     */
    default void replacePlayQueue(List<PlayQueueEntity> entries) {
        clearPlayQueue();
        if (entries != null && !entries.isEmpty()) insertPlayQueue(entries);
    }

    List<PlayQueueEntity> getPlayQueue();

    List<TrackCanonicalEntity> getPlayQueueTracks();

    // ===== LyricCache =====
    void upsertLyricCache(LyricCacheEntity lyric);

    LyricCacheEntity getLyricCache(String canonicalId);

    void updateLyricOffset(String canonicalId, int offsetMs, long updatedAt);

    void clearLyricCache();

    /**
     * Removes references by source alone, whatever tracks they belong to.
     */
    void deleteSourceRefsForSource(String sourceId);

    // ===== DownloadTask =====
    long insertDownloadTask(DownloadTaskEntity task);

    void updateDownloadTask(DownloadTaskEntity task);

    List<DownloadTaskEntity> getActiveDownloads();

    List<DownloadTaskEntity> getAllDownloadTasks();

    DownloadTaskEntity findDownloadTask(String canonicalId, String targetQuality);

    DownloadTaskEntity findCompletedDownloadForTrack(String canonicalId);

    DownloadTaskEntity getDownloadTaskById(long id);

    void deleteDownloadTaskById(long id);

    void deleteCompletedDownloads();

    List<DownloadTaskEntity> getCompletedDownloads();

    // ===== SearchHistory =====
    void upsertSearchHistory(SearchHistoryEntity search);

    List<SearchHistoryEntity> getRecentSearches(int limit);

    void deleteSearchKeyword(String keyword);

    void clearSearchHistory();
}
