/*
 * Implements MusicDao by hand over a Room database, routing every write and read through a few
 * shared helpers. Upserts pass an entity to one of nine insertion adapters built in the
 * constructor. Each adapter pairs an INSERT OR REPLACE statement with a lambda that binds the
 * entity's fields in column order. Targeted updates and deletes compile a statement and run it
 * inside a transaction through execute. Reads bind arguments into a pooled RoomSQLiteQuery and map
 * each cursor row with one of the static readers. Because bind picks the SQLite call from each
 * argument's runtime type, every method just passes plain values in placeholder order.
 */
package com.zalveria.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class MusicDao_Impl implements MusicDao {
  /**
   * Database that all adapters, statements and queries run against; the same instance is handed to
   * every adapter so their inserts run on it.
   */
  private final RoomDatabase __db;
  /**
   * One insertion adapter per table, each created once in the constructor and reused by every
   * upsert on that table.
   */
  private final EntityInsertionAdapter<TrackCanonicalEntity> __insertionAdapterOfTrack;
  private final EntityInsertionAdapter<TrackSourceRefEntity> __insertionAdapterOfSourceRef;
  private final EntityInsertionAdapter<PlaylistEntity> __insertionAdapterOfPlaylist;
  private final EntityInsertionAdapter<PlaylistTrackEntity> __insertionAdapterOfPlaylistTrack;
  private final EntityInsertionAdapter<PlayHistoryEntity> __insertionAdapterOfPlayHistory;
  private final EntityInsertionAdapter<PlayQueueEntity> __insertionAdapterOfPlayQueue;
  private final EntityInsertionAdapter<LyricCacheEntity> __insertionAdapterOfLyricCache;
  private final EntityInsertionAdapter<DownloadTaskEntity> __insertionAdapterOfDownloadTask;
  private final EntityInsertionAdapter<SearchHistoryEntity> __insertionAdapterOfSearchHistory;

  public MusicDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The binder's argument order must match the column list exactly, since bind fills positions
    // 1, 2, 3 in sequence; swapping two fields would write each into the other's column. INSERT OR
    // REPLACE deletes any row that clashes on a unique key and inserts the new one, which is what
    // lets the upsert methods replace rather than fail.
    __insertionAdapterOfTrack = adapter("INSERT OR REPLACE INTO `track_canonical` (`canonicalId`,`title`,`artist`,`album`,`versionTag`,`durationMs`,`coverUrl`,`localUri`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)",
        (st, e) -> bind(st, e.canonicalId, e.title, e.artist, e.album, e.versionTag, e.durationMs, e.coverUrl, e.localUri, e.updatedAt));
    // nullif(?, 0) turns an id of 0 into NULL, so an entity not yet stored is written without a
    // fixed key rather than as row 0, while a nonzero id targets that row; playlist and
    // download_task use the same form.
    __insertionAdapterOfSourceRef = adapter("INSERT OR REPLACE INTO `track_source_ref` (`id`,`canonicalId`,`sourceId`,`remoteTrackId`,`qualitiesJson`,`confidence`,`lastOkAt`,`failStreak`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)",
        (st, e) -> bind(st, e.id, e.canonicalId, e.sourceId, e.remoteTrackId, e.qualitiesJson, e.confidence, e.lastOkAt, e.failStreak));
    __insertionAdapterOfPlaylist = adapter("INSERT OR REPLACE INTO `playlist` (`id`,`name`,`type`,`coverUrl`,`description`,`sortOrder`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)",
        (st, e) -> bind(st, e.id, e.name, e.type, e.coverUrl, e.description, e.sortOrder, e.createdAt, e.updatedAt));
    __insertionAdapterOfPlaylistTrack = adapter("INSERT OR REPLACE INTO `playlist_track` (`playlistId`,`canonicalId`,`position`,`addedAt`) VALUES (?,?,?,?)",
        (st, e) -> bind(st, e.playlistId, e.canonicalId, e.position, e.addedAt));
    __insertionAdapterOfPlayHistory = adapter("INSERT OR REPLACE INTO `play_history` (`canonicalId`,`lastPlayedAt`,`playCount`,`totalListenMs`) VALUES (?,?,?,?)",
        (st, e) -> bind(st, e.canonicalId, e.lastPlayedAt, e.playCount, e.totalListenMs));
    __insertionAdapterOfPlayQueue = adapter("INSERT OR REPLACE INTO `play_queue` (`slotIndex`,`canonicalId`,`addedAt`) VALUES (?,?,?)",
        (st, e) -> bind(st, e.slotIndex, e.canonicalId, e.addedAt));
    __insertionAdapterOfLyricCache = adapter("INSERT OR REPLACE INTO `lyric_cache` (`canonicalId`,`lrcText`,`tlyricText`,`romalrcText`,`yrcText`,`offsetMs`,`updatedAt`) VALUES (?,?,?,?,?,?,?)",
        (st, e) -> bind(st, e.canonicalId, e.lrcText, e.tlyricText, e.romalrcText, e.yrcText, e.offsetMs, e.updatedAt));
    __insertionAdapterOfDownloadTask = adapter("INSERT OR REPLACE INTO `download_task` (`id`,`canonicalId`,`targetQuality`,`state`,`filePath`,`lyricPath`,`bytesDone`,`bytesTotal`,`errorCode`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)",
        (st, e) -> bind(st, e.id, e.canonicalId, e.targetQuality, e.state, e.filePath, e.lyricPath, e.bytesDone, e.bytesTotal, e.errorCode, e.updatedAt));
    __insertionAdapterOfSearchHistory = adapter("INSERT OR REPLACE INTO `search_history` (`keyword`,`searchedAt`) VALUES (?,?)",
        (st, e) -> bind(st, e.keyword, e.searchedAt));
  }

  /**
   * Wraps a SQL string and a binder in an anonymous EntityInsertionAdapter, so each table needs
   * only its statement and field list: createQuery returns the fixed text and bind forwards to the
   * lambda.
   */
  private <T> EntityInsertionAdapter<T> adapter(String sql, BiConsumer<SupportSQLiteStatement, T> binder) {
    return new EntityInsertionAdapter<T>(__db) {
      @Override
      protected String createQuery() {
        return sql;
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, T entity) {
        binder.accept(statement, entity);
      }
    };
  }

  /**
   * Binds args to placeholders in order by runtime type: null as NULL, String as text, Float or
   * Double as a real, and any other Number as an integer via longValue. For example a float
   * confidence of 0.8 goes through bindDouble, while an int failStreak of 2 goes through bindLong.
   * Taking SupportSQLiteProgram lets the same code fill compiled statements and RoomSQLiteQuery
   * objects.
   */
  private static void bind(SupportSQLiteProgram p, Object... args) {
    for (int i = 0; i < args.length; i++) {
      Object v = args[i];
      // SQLite placeholders are numbered from 1, hence i + 1.
      if (v == null) p.bindNull(i + 1);
      else if (v instanceof String) p.bindString(i + 1, (String) v);
      else if (v instanceof Float || v instanceof Double) p.bindDouble(i + 1, ((Number) v).doubleValue());
      else p.bindLong(i + 1, ((Number) v).longValue());
    }
  }

  /**
   * Fails fast if called inside a suspending transaction, where Room forbids blocking calls, then
   * runs the single insert in its own transaction.
   */
  private <T> void insert(EntityInsertionAdapter<T> adapter, T entity) {
    __db.assertNotSuspendingTransaction();
    __db.runInTransaction(() -> adapter.insert(entity));
  }

  /**
   * The whole list goes in one transaction, so a failure partway through rolls back the rows
   * already written by this call.
   */
  private <T> void insertAll(EntityInsertionAdapter<T> adapter, List<T> entities) {
    __db.assertNotSuspendingTransaction();
    __db.runInTransaction(() -> adapter.insert(entities));
  }

  /**
   * Returns the rowid SQLite reports for the inserted row, after the same transaction and
   * suspending-transaction check as insert.
   */
  private <T> long insertAndReturnId(EntityInsertionAdapter<T> adapter, T entity) {
    __db.assertNotSuspendingTransaction();
    return __db.runInTransaction(() -> adapter.insertAndReturnId(entity));
  }

  /**
   * Runs a one-off UPDATE or DELETE: the statement is compiled fresh on each call, bound, executed
   * in a transaction, and closed in finally even when binding or execution throws. An IOException
   * from close is dropped so it does not replace the result of the update itself.
   */
  private void execute(String sql, Object... args) {
    final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
    try {
      bind(_stmt, args);
      __db.runInTransaction(_stmt::executeUpdateDelete);
    } finally {
      try {
        _stmt.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Reads every row of a SELECT: arguments are bound into a pooled RoomSQLiteQuery sized to
   * args.length placeholders, and the cursor is opened through DBUtil without copying. reader maps
   * the current row on each moveToNext. The cursor is closed and the query released back to the
   * pool in finally, even if reader throws. An empty result yields an empty list, never null.
   */
  private <T> List<T> query(String sql, Function<Cursor, T> reader, Object... args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    bind(_statement, args);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Presized from the cursor's row count so the list does not grow while filling.
      final List<T> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) _result.add(reader.apply(_cursor));
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first mapped row, or null when nothing matches; without a LIMIT in the SQL it
   * still maps every row before taking the first.
   */
  private <T> T queryOne(String sql, Function<Cursor, T> reader, Object... args) {
    List<T> rows = query(sql, reader, args);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /**
   * Reads column 0 of the first row as an int. Every caller passes COUNT(*) or COALESCE(MAX(...))
   * without GROUP BY, which always yields exactly one row, so queryOne does not return null here.
   */
  private int queryInt(String sql, Object... args) {
    return queryOne(sql, c -> c.getInt(0), args);
  }

  /**
   * Builds an IN clause with one placeholder per value, e.g. count 3 turns "SELECT * FROM
   * track_canonical WHERE canonicalId" into "... WHERE canonicalId IN (?,?,?)". The caller then
   * passes the list as the matching args.
   */
  private static String in(String sql, int count) {
    StringBuilder sb = StringUtil.newStringBuilder();
    sb.append(sql).append(" IN (");
    StringUtil.appendPlaceholders(sb, count);
    return sb.append(")").toString();
  }

  /**
   * Resolves a column by name, so readers do not depend on SELECT * column order; a missing column
   * throws instead of reading a wrong index.
   */
  private static int col(Cursor c, String name) {
    return CursorUtil.getColumnIndexOrThrow(c, name);
  }

  /**
   * Each reader maps the cursor's current row into an entity and relies on the cursor sitting on a
   * row, which the loop in query ensures.
   */
  private static TrackCanonicalEntity track(Cursor c) {
    return new TrackCanonicalEntity(c.getString(col(c, "canonicalId")), c.getString(col(c, "title")), c.getString(col(c, "artist")),
        c.getString(col(c, "album")), c.getString(col(c, "versionTag")), c.getLong(col(c, "durationMs")),
        c.getString(col(c, "coverUrl")), c.getString(col(c, "localUri")), c.getLong(col(c, "updatedAt")));
  }

  private static TrackSourceRefEntity sourceRef(Cursor c) {
    TrackSourceRefEntity e = new TrackSourceRefEntity(c.getString(col(c, "canonicalId")), c.getString(col(c, "sourceId")),
        c.getString(col(c, "remoteTrackId")), c.getString(col(c, "qualitiesJson")), c.getFloat(col(c, "confidence")),
        c.getLong(col(c, "lastOkAt")), c.getInt(col(c, "failStreak")));
    // id is not a constructor parameter, so it is set after construction; playlist and download
    // rows are read the same way.
    e.id = c.getLong(col(c, "id"));
    return e;
  }

  private static PlaylistEntity playlist(Cursor c) {
    PlaylistEntity e = new PlaylistEntity(c.getString(col(c, "name")), c.getString(col(c, "type")), c.getString(col(c, "coverUrl")),
        c.getString(col(c, "description")), c.getInt(col(c, "sortOrder")), c.getLong(col(c, "createdAt")), c.getLong(col(c, "updatedAt")));
    e.id = c.getLong(col(c, "id"));
    return e;
  }

  private static PlaylistTrackEntity playlistTrack(Cursor c) {
    return new PlaylistTrackEntity(c.getLong(col(c, "playlistId")), c.getString(col(c, "canonicalId")),
        c.getInt(col(c, "position")), c.getLong(col(c, "addedAt")));
  }

  private static PlayHistoryEntity history(Cursor c) {
    return new PlayHistoryEntity(c.getString(col(c, "canonicalId")), c.getLong(col(c, "lastPlayedAt")),
        c.getInt(col(c, "playCount")), c.getLong(col(c, "totalListenMs")));
  }

  private static PlayQueueEntity queueEntry(Cursor c) {
    return new PlayQueueEntity(c.getInt(col(c, "slotIndex")), c.getString(col(c, "canonicalId")), c.getLong(col(c, "addedAt")));
  }

  private static LyricCacheEntity lyric(Cursor c) {
    return new LyricCacheEntity(c.getString(col(c, "canonicalId")), c.getString(col(c, "lrcText")), c.getString(col(c, "tlyricText")),
        c.getString(col(c, "romalrcText")), c.getString(col(c, "yrcText")), c.getInt(col(c, "offsetMs")), c.getLong(col(c, "updatedAt")));
  }

  private static DownloadTaskEntity download(Cursor c) {
    DownloadTaskEntity e = new DownloadTaskEntity(c.getString(col(c, "canonicalId")), c.getString(col(c, "targetQuality")),
        c.getString(col(c, "state")), c.getString(col(c, "filePath")), c.getString(col(c, "lyricPath")), c.getLong(col(c, "bytesDone")),
        c.getLong(col(c, "bytesTotal")), c.getString(col(c, "errorCode")), c.getLong(col(c, "updatedAt")));
    e.id = c.getLong(col(c, "id"));
    return e;
  }

  private static SearchHistoryEntity search(Cursor c) {
    return new SearchHistoryEntity(c.getString(col(c, "keyword")), c.getLong(col(c, "searchedAt")));
  }

  @Override
  public void upsertTrack(TrackCanonicalEntity track) {
    insert(__insertionAdapterOfTrack, track);
  }

  @Override
  public void upsertTracks(List<TrackCanonicalEntity> tracks) {
    insertAll(__insertionAdapterOfTrack, tracks);
  }

  @Override
  public TrackCanonicalEntity findTrackById(String canonicalId) {
    return queryOne("SELECT * FROM track_canonical WHERE canonicalId = ? LIMIT 1", MusicDao_Impl::track, canonicalId);
  }

  @Override
  public List<TrackCanonicalEntity> findTracksByIds(List<String> canonicalIds) {
    // toArray supplies the ids in the same order as the placeholders built by in. Result order
    // follows the database, not the input list, and ids with no row are simply absent.
    return query(in("SELECT * FROM track_canonical WHERE canonicalId", canonicalIds.size()), MusicDao_Impl::track, canonicalIds.toArray());
  }

  @Override
  public List<TrackCanonicalEntity> listRecentCanonicalTracks(int limit) {
    return query("SELECT * FROM track_canonical ORDER BY updatedAt DESC LIMIT ?", MusicDao_Impl::track, limit);
  }

  @Override
  public List<TrackCanonicalEntity> findLocalTracks() {
    // The empty string is bound as a parameter so that rows whose localUri is NULL or empty are
    // both excluded; titles sort ignoring case.
    return query("SELECT * FROM track_canonical WHERE localUri IS NOT NULL AND localUri != ? ORDER BY title COLLATE NOCASE", MusicDao_Impl::track, "");
  }

  @Override
  public void updateTrackLocalUri(String canonicalId, String localUri, long updatedAt) {
    // Matching no track changes nothing; an UPDATE never creates the row.
    execute("UPDATE track_canonical SET localUri = ?, updatedAt = ? WHERE canonicalId = ?", localUri, updatedAt, canonicalId);
  }

  @Override
  public long upsertSourceRef(TrackSourceRefEntity ref) {
    return insertAndReturnId(__insertionAdapterOfSourceRef, ref);
  }

  @Override
  public void upsertSourceRefs(List<TrackSourceRefEntity> refs) {
    insertAll(__insertionAdapterOfSourceRef, refs);
  }

  @Override
  public List<TrackSourceRefEntity> getSourceRefsForTrack(String canonicalId) {
    // Highest-confidence reference comes first.
    return query("SELECT * FROM track_source_ref WHERE canonicalId = ? ORDER BY confidence DESC", MusicDao_Impl::sourceRef, canonicalId);
  }

  @Override
  public List<TrackSourceRefEntity> getSourceRefsForTracks(List<String> canonicalIds) {
    // Unlike the single-track query there is no ORDER BY here, so rows are not sorted by
    // confidence.
    return query(in("SELECT * FROM track_source_ref WHERE canonicalId", canonicalIds.size()), MusicDao_Impl::sourceRef, canonicalIds.toArray());
  }

  @Override
  public TrackSourceRefEntity findSourceRef(String sourceId, String remoteTrackId) {
    return queryOne("SELECT * FROM track_source_ref WHERE sourceId = ? AND remoteTrackId = ? LIMIT 1", MusicDao_Impl::sourceRef, sourceId, remoteTrackId);
  }

  @Override
  public void markSourceRefOk(String canonicalId, String sourceId, long lastOkAt) {
    // A success resets failStreak to 0. Together with markSourceRefFailed this keeps failStreak as
    // the run of failures since the last success for that canonicalId and sourceId pair.
    execute("UPDATE track_source_ref SET lastOkAt = ?, failStreak = 0 WHERE canonicalId = ? AND sourceId = ?", lastOkAt, canonicalId, sourceId);
  }

  @Override
  public void markSourceRefFailed(String canonicalId, String sourceId) {
    // Incremented in SQL rather than read and written back, e.g. a streak of 2 becomes 3; a pair
    // with no row is left untouched.
    execute("UPDATE track_source_ref SET failStreak = failStreak + 1 WHERE canonicalId = ? AND sourceId = ?", canonicalId, sourceId);
  }

  @Override
  public long insertPlaylist(PlaylistEntity playlist) {
    return insertAndReturnId(__insertionAdapterOfPlaylist, playlist);
  }

  @Override
  public void updatePlaylist(PlaylistEntity p) {
    // Writes every column except id, matched by p.id, so an id with no row changes nothing. OR
    // ABORT makes a constraint violation roll back this statement and throw.
    execute("UPDATE OR ABORT `playlist` SET `name` = ?,`type` = ?,`coverUrl` = ?,`description` = ?,`sortOrder` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?",
        p.name, p.type, p.coverUrl, p.description, p.sortOrder, p.createdAt, p.updatedAt, p.id);
  }

  @Override
  public void deletePlaylistById(long id) {
    execute("DELETE FROM playlist WHERE id = ?", id);
  }

  @Override
  public List<PlaylistEntity> getAllPlaylists() {
    // sortOrder first, with id as tiebreaker so rows sharing a sortOrder come back in a stable
    // order.
    return query("SELECT * FROM playlist ORDER BY sortOrder, id", MusicDao_Impl::playlist);
  }

  @Override
  public PlaylistEntity getPlaylistById(long id) {
    return queryOne("SELECT * FROM playlist WHERE id = ?", MusicDao_Impl::playlist, id);
  }

  @Override
  public PlaylistEntity getFavoritePlaylist() {
    // Returns a playlist whose type is TYPE_FAVORITE, or null when none exists.
    return queryOne("SELECT * FROM playlist WHERE type = ? LIMIT 1", MusicDao_Impl::playlist, PlaylistEntity.TYPE_FAVORITE);
  }

  @Override
  public List<PlaylistEntity> getPlaylistsByType(String type) {
    return query("SELECT * FROM playlist WHERE type = ? ORDER BY sortOrder, id", MusicDao_Impl::playlist, type);
  }

  @Override
  public void upsertPlaylistTrack(PlaylistTrackEntity track) {
    insert(__insertionAdapterOfPlaylistTrack, track);
  }

  @Override
  public void upsertPlaylistTracks(List<PlaylistTrackEntity> tracks) {
    insertAll(__insertionAdapterOfPlaylistTrack, tracks);
  }

  @Override
  public void deletePlaylistTrack(long playlistId, String canonicalId) {
    execute("DELETE FROM playlist_track WHERE playlistId = ? AND canonicalId = ?", playlistId, canonicalId);
  }

  @Override
  public void clearPlaylistTracks(long playlistId) {
    execute("DELETE FROM playlist_track WHERE playlistId = ?", playlistId);
  }

  @Override
  public int countTracksInPlaylist(long playlistId) {
    return queryInt("SELECT COUNT(*) FROM playlist_track WHERE playlistId = ?", playlistId);
  }

  @Override
  public int countTrackInPlaylist(long playlistId, String canonicalId) {
    // Counts rows for this pair, so 0 means the track is not in the playlist.
    return queryInt("SELECT COUNT(*) FROM playlist_track WHERE playlistId = ? AND canonicalId = ?", playlistId, canonicalId);
  }

  @Override
  public int maxPositionInPlaylist(long playlistId) {
    // MAX over no rows is NULL, so COALESCE substitutes -1. For example positions 0, 1, 2 give 2
    // and an empty playlist gives -1, so adding one yields the next free position in both cases.
    return queryInt("SELECT COALESCE(MAX(position), ?) FROM playlist_track WHERE playlistId = ?", -1, playlistId);
  }

  @Override
  public List<PlaylistTrackEntity> getPlaylistTrackEntries(long playlistId) {
    // addedAt breaks ties between entries sharing a position.
    return query("SELECT * FROM playlist_track WHERE playlistId = ? ORDER BY position, addedAt", MusicDao_Impl::playlistTrack, playlistId);
  }

  @Override
  public List<TrackCanonicalEntity> getTracksInPlaylist(long playlistId) {
    // The inner join leaves out entries whose canonicalId has no track_canonical row, so this list
    // can be shorter than countTracksInPlaylist.
    return query("SELECT t.* FROM track_canonical t INNER JOIN playlist_track pt ON pt.canonicalId = t.canonicalId WHERE pt.playlistId = ? ORDER BY pt.position, pt.addedAt",
        MusicDao_Impl::track, playlistId);
  }

  @Override
  public void upsertPlayHistory(PlayHistoryEntity history) {
    insert(__insertionAdapterOfPlayHistory, history);
  }

  @Override
  public PlayHistoryEntity getPlayHistory(String canonicalId) {
    return queryOne("SELECT * FROM play_history WHERE canonicalId = ?", MusicDao_Impl::history, canonicalId);
  }

  @Override
  public List<PlayHistoryEntity> getRecentHistory(int limit) {
    return query("SELECT * FROM play_history ORDER BY lastPlayedAt DESC LIMIT ?", MusicDao_Impl::history, limit);
  }

  @Override
  public List<TrackCanonicalEntity> getRecentHistoryTracks(int limit) {
    // History rows without a matching track row are dropped by the inner join before LIMIT
    // applies.
    return query("SELECT t.* FROM track_canonical t INNER JOIN play_history h ON h.canonicalId = t.canonicalId ORDER BY h.lastPlayedAt DESC LIMIT ?",
        MusicDao_Impl::track, limit);
  }

  @Override
  public List<PlayHistoryEntity> getAllHistory() {
    return query("SELECT * FROM play_history ORDER BY lastPlayedAt DESC", MusicDao_Impl::history);
  }

  @Override
  public void clearPlayHistory() {
    execute("DELETE FROM play_history");
  }

  @Override
  public void insertPlayQueue(List<PlayQueueEntity> entries) {
    // All entries go in one transaction; rows already in the table are not removed here, which is
    // clearPlayQueue's job.
    insertAll(__insertionAdapterOfPlayQueue, entries);
  }

  @Override
  public void clearPlayQueue() {
    execute("DELETE FROM play_queue");
  }

  @Override
  public List<PlayQueueEntity> getPlayQueue() {
    return query("SELECT * FROM play_queue ORDER BY slotIndex", MusicDao_Impl::queueEntry);
  }

  @Override
  public List<TrackCanonicalEntity> getPlayQueueTracks() {
    // Ordered by slot; queue entries whose track row is missing are dropped by the inner join.
    return query("SELECT t.* FROM play_queue q INNER JOIN track_canonical t ON t.canonicalId = q.canonicalId ORDER BY q.slotIndex", MusicDao_Impl::track);
  }

  @Override
  public void upsertLyricCache(LyricCacheEntity lyric) {
    insert(__insertionAdapterOfLyricCache, lyric);
  }

  @Override
  public LyricCacheEntity getLyricCache(String canonicalId) {
    return queryOne("SELECT * FROM lyric_cache WHERE canonicalId = ?", MusicDao_Impl::lyric, canonicalId);
  }

  @Override
  public void updateLyricOffset(String canonicalId, int offsetMs, long updatedAt) {
    // Only the offset and timestamp change, and a track with no cached lyrics gets no row.
    execute("UPDATE lyric_cache SET offsetMs = ?, updatedAt = ? WHERE canonicalId = ?", offsetMs, updatedAt, canonicalId);
  }

  @Override
  public void clearLyricCache() {
    execute("DELETE FROM lyric_cache");
  }

  @Override
  public void deleteSourceRefsForSource(String sourceId) {
    execute("DELETE FROM track_source_ref WHERE sourceId = ?", sourceId);
  }

  @Override
  public long insertDownloadTask(DownloadTaskEntity task) {
    return insertAndReturnId(__insertionAdapterOfDownloadTask, task);
  }

  @Override
  public void updateDownloadTask(DownloadTaskEntity t) {
    execute("UPDATE OR ABORT `download_task` SET `canonicalId` = ?,`targetQuality` = ?,`state` = ?,`filePath` = ?,`lyricPath` = ?,`bytesDone` = ?,`bytesTotal` = ?,`errorCode` = ?,`updatedAt` = ? WHERE `id` = ?",
        t.canonicalId, t.targetQuality, t.state, t.filePath, t.lyricPath, t.bytesDone, t.bytesTotal, t.errorCode, t.updatedAt, t.id);
  }

  @Override
  public List<DownloadTaskEntity> getActiveDownloads() {
    // Active means queued, running or waiting for network, listed in ascending id order.
    return query("SELECT * FROM download_task WHERE state IN (?,?,?) ORDER BY id", MusicDao_Impl::download,
        DownloadTaskEntity.STATE_QUEUED, DownloadTaskEntity.STATE_RUNNING, DownloadTaskEntity.STATE_WAITING_NETWORK);
  }

  @Override
  public List<DownloadTaskEntity> getAllDownloadTasks() {
    return query("SELECT * FROM download_task ORDER BY id", MusicDao_Impl::download);
  }

  @Override
  public DownloadTaskEntity findDownloadTask(String canonicalId, String targetQuality) {
    // Returns the first task for this track and quality pair, or null when none exists.
    return queryOne("SELECT * FROM download_task WHERE canonicalId = ? AND targetQuality = ?", MusicDao_Impl::download, canonicalId, targetQuality);
  }

  @Override
  public DownloadTaskEntity findCompletedDownloadForTrack(String canonicalId) {
    // When a track has several completed tasks, the most recently updated one is returned.
    return queryOne("SELECT * FROM download_task WHERE canonicalId = ? AND state = ? ORDER BY updatedAt DESC LIMIT 1", MusicDao_Impl::download,
        canonicalId, DownloadTaskEntity.STATE_COMPLETED);
  }

  @Override
  public DownloadTaskEntity getDownloadTaskById(long id) {
    return queryOne("SELECT * FROM download_task WHERE id = ?", MusicDao_Impl::download, id);
  }

  @Override
  public void deleteDownloadTaskById(long id) {
    execute("DELETE FROM download_task WHERE id = ?", id);
  }

  @Override
  public void deleteCompletedDownloads() {
    execute("DELETE FROM download_task WHERE state = ?", DownloadTaskEntity.STATE_COMPLETED);
  }

  @Override
  public List<DownloadTaskEntity> getCompletedDownloads() {
    return query("SELECT * FROM download_task WHERE state = ? ORDER BY updatedAt DESC", MusicDao_Impl::download, DownloadTaskEntity.STATE_COMPLETED);
  }

  @Override
  public void upsertSearchHistory(SearchHistoryEntity search) {
    insert(__insertionAdapterOfSearchHistory, search);
  }

  @Override
  public List<SearchHistoryEntity> getRecentSearches(int limit) {
    return query("SELECT * FROM search_history ORDER BY searchedAt DESC LIMIT ?", MusicDao_Impl::search, limit);
  }

  @Override
  public void deleteSearchKeyword(String keyword) {
    execute("DELETE FROM search_history WHERE keyword = ?", keyword);
  }

  @Override
  public void clearSearchHistory() {
    execute("DELETE FROM search_history");
  }

  /**
   * Room asks for this list of type converters; it is empty because every field binds as a plain
   * string or number.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
