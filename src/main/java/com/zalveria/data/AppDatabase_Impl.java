package com.zalveria.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schema version 1 with nine tables. The CREATE statements, the validation blocks, the
 * invalidation tracker list and the DELETE list must all name the same tables and columns.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so that the unlocked read in musicDao() never sees a partly constructed DAO.
   */
  private volatile MusicDao _musicDao;

  @Override
  public w.c_2 createOpenHelper(final DatabaseConfiguration config) {
    // Version 1 of the schema. The first hash passed after this delegate must equal the one
    // written into room_master_table below. If a CREATE statement changes without both hashes
    // being updated, Room refuses to open the existing database.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final w.b_2 db) {
        // canonicalId is the key that the other tables store as plain text. No FOREIGN KEY clauses
        // exist, so deleting a track leaves its playlist, queue, history, download and lyric rows
        // in place.
        db.e("CREATE TABLE IF NOT EXISTS `track_canonical` (`canonicalId` TEXT NOT NULL, `title` TEXT, `artist` TEXT, `album` TEXT, `versionTag` TEXT, `durationMs` INTEGER NOT NULL, `coverUrl` TEXT, `localUri` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`canonicalId`))");
        db.e("CREATE TABLE IF NOT EXISTS `track_source_ref` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `canonicalId` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `remoteTrackId` TEXT NOT NULL, `qualitiesJson` TEXT, `confidence` REAL NOT NULL, `lastOkAt` INTEGER NOT NULL, `failStreak` INTEGER NOT NULL)");
        db.e("CREATE INDEX IF NOT EXISTS `index_track_source_ref_canonicalId` ON `track_source_ref` (`canonicalId`)");
        // At most one row per (sourceId, remoteTrackId) pair. SQLite rejects a second insert of
        // the same pair unless the insert states a conflict resolution.
        db.e("CREATE UNIQUE INDEX IF NOT EXISTS `index_track_source_ref_sourceId_remoteTrackId` ON `track_source_ref` (`sourceId`, `remoteTrackId`)");
        db.e("CREATE TABLE IF NOT EXISTS `playlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `coverUrl` TEXT, `description` TEXT, `sortOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)");
        // The composite key allows a track only once per playlist. position is not unique, so two
        // rows can share a position.
        db.e("CREATE TABLE IF NOT EXISTS `playlist_track` (`playlistId` INTEGER NOT NULL, `canonicalId` TEXT NOT NULL, `position` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`playlistId`, `canonicalId`))");
        db.e("CREATE INDEX IF NOT EXISTS `index_playlist_track_canonicalId` ON `playlist_track` (`canonicalId`)");
        db.e("CREATE TABLE IF NOT EXISTS `play_history` (`canonicalId` TEXT NOT NULL, `lastPlayedAt` INTEGER NOT NULL, `playCount` INTEGER NOT NULL, `totalListenMs` INTEGER NOT NULL, PRIMARY KEY(`canonicalId`))");
        // One track per queue slot. The same canonicalId may fill several slots.
        db.e("CREATE TABLE IF NOT EXISTS `play_queue` (`slotIndex` INTEGER NOT NULL, `canonicalId` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`slotIndex`))");
        db.e("CREATE TABLE IF NOT EXISTS `download_task` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `canonicalId` TEXT NOT NULL, `targetQuality` TEXT NOT NULL, `state` TEXT NOT NULL, `filePath` TEXT, `lyricPath` TEXT, `bytesDone` INTEGER NOT NULL, `bytesTotal` INTEGER NOT NULL, `errorCode` TEXT, `updatedAt` INTEGER NOT NULL)");
        // One download task per track and quality. Requesting the same quality again hits this
        // unique index.
        db.e("CREATE UNIQUE INDEX IF NOT EXISTS `index_download_task_canonicalId_targetQuality` ON `download_task` (`canonicalId`, `targetQuality`)");
        db.e("CREATE TABLE IF NOT EXISTS `lyric_cache` (`canonicalId` TEXT NOT NULL, `lrcText` TEXT, `tlyricText` TEXT, `romalrcText` TEXT, `yrcText` TEXT, `offsetMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`canonicalId`))");
        // keyword is the key, so repeating a search conflicts with the existing row rather than
        // adding a new one.
        db.e("CREATE TABLE IF NOT EXISTS `search_history` (`keyword` TEXT NOT NULL, `searchedAt` INTEGER NOT NULL, PRIMARY KEY(`keyword`))");
        db.e("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This stored hash must stay identical to the first hash string passed to the open helper.
        db.e("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c65304f541919f5566c04ee65c026659')");
      }

      @Override
      public void dropAllTables(final w.b_2 db) {
        // Table order does not matter because no table declares foreign keys. SQLite drops each
        // table's indices along with it.
        db.e("DROP TABLE IF EXISTS `track_canonical`");
        db.e("DROP TABLE IF EXISTS `track_source_ref`");
        db.e("DROP TABLE IF EXISTS `playlist`");
        db.e("DROP TABLE IF EXISTS `playlist_track`");
        db.e("DROP TABLE IF EXISTS `play_history`");
        db.e("DROP TABLE IF EXISTS `play_queue`");
        db.e("DROP TABLE IF EXISTS `download_task`");
        db.e("DROP TABLE IF EXISTS `lyric_cache`");
        db.e("DROP TABLE IF EXISTS `search_history`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // callbacks take no action on destructive migration
          }
        }
      }

      @Override
      public void onCreate(final w.b_2 db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // callbacks take no action on create
          }
        }
      }

      @Override
      public void onOpen(final w.b_2 db) {
        // The database is stored before the invalidation tracker is set up and before any callback
        // runs. This way both see the opened instance.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.a(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final w.b_2 db) {
        v.b_2.a(db);
      }

      @Override
      public void onPostMigrate(final w.b_2 db) {
      }

      // Tables are checked in declaration order. The first mismatch returns a failed result whose
      // text shows the expected and the found description, and later tables are not checked.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final w.b_2 db) {
        // Nine entries, one per column in the track_canonical CREATE statement. The nullability
        // flags mirror its NOT NULL clauses.
        final HashMap<String, v.c_2.a_2> _columnsTrackCanonical = new HashMap<String, v.c_2.a_2>(9);
        _columnsTrackCanonical.put("canonicalId", new v.c_2.a_2(1, "canonicalId", "TEXT", null, true, 1));
        _columnsTrackCanonical.put("title", new v.c_2.a_2(0, "title", "TEXT", null, false, 1));
        _columnsTrackCanonical.put("artist", new v.c_2.a_2(0, "artist", "TEXT", null, false, 1));
        _columnsTrackCanonical.put("album", new v.c_2.a_2(0, "album", "TEXT", null, false, 1));
        _columnsTrackCanonical.put("versionTag", new v.c_2.a_2(0, "versionTag", "TEXT", null, false, 1));
        _columnsTrackCanonical.put("durationMs", new v.c_2.a_2(0, "durationMs", "INTEGER", null, true, 1));
        _columnsTrackCanonical.put("coverUrl", new v.c_2.a_2(0, "coverUrl", "TEXT", null, false, 1));
        _columnsTrackCanonical.put("localUri", new v.c_2.a_2(0, "localUri", "TEXT", null, false, 1));
        _columnsTrackCanonical.put("updatedAt", new v.c_2.a_2(0, "updatedAt", "INTEGER", null, true, 1));
        // There are no foreign keys and no indices, matching the CREATE statement. A change here
        // must be paired with a change there.
        final HashSet _foreignKeysTrackCanonical = new HashSet(0);
        final HashSet<v.c_2.d_2> _indicesTrackCanonical = new HashSet<v.c_2.d_2>(0);
        final v.c_2 _infoTrackCanonical = new v.c_2("track_canonical", _columnsTrackCanonical, _foreignKeysTrackCanonical, _indicesTrackCanonical);
        final v.c_2 _existingTrackCanonical = v.c_2.a(db, "track_canonical");
        if (!_infoTrackCanonical.equals(_existingTrackCanonical)) {
          return new RoomOpenHelper.ValidationResult("track_canonical(com.zalveria.data.TrackCanonicalEntity).\n"
                  + " Expected:\n" + _infoTrackCanonical + "\n"
                  + " Found:\n" + _existingTrackCanonical, false);
        }
        final HashMap<String, v.c_2.a_2> _columnsTrackSourceRef = new HashMap<String, v.c_2.a_2>(8);
        _columnsTrackSourceRef.put("id", new v.c_2.a_2(1, "id", "INTEGER", null, true, 1));
        _columnsTrackSourceRef.put("canonicalId", new v.c_2.a_2(0, "canonicalId", "TEXT", null, true, 1));
        _columnsTrackSourceRef.put("sourceId", new v.c_2.a_2(0, "sourceId", "TEXT", null, true, 1));
        _columnsTrackSourceRef.put("remoteTrackId", new v.c_2.a_2(0, "remoteTrackId", "TEXT", null, true, 1));
        _columnsTrackSourceRef.put("qualitiesJson", new v.c_2.a_2(0, "qualitiesJson", "TEXT", null, false, 1));
        _columnsTrackSourceRef.put("confidence", new v.c_2.a_2(0, "confidence", "REAL", null, true, 1));
        _columnsTrackSourceRef.put("lastOkAt", new v.c_2.a_2(0, "lastOkAt", "INTEGER", null, true, 1));
        _columnsTrackSourceRef.put("failStreak", new v.c_2.a_2(0, "failStreak", "INTEGER", null, true, 1));
        final HashSet _foreignKeysTrackSourceRef = new HashSet(0);
        // These two index entries must match the names, uniqueness and column order of the CREATE
        // INDEX statements for track_source_ref.
        final HashSet<v.c_2.d_2> _indicesTrackSourceRef = new HashSet<v.c_2.d_2>(2);
        _indicesTrackSourceRef.add(new v.c_2.d_2("index_track_source_ref_canonicalId", false, Arrays.asList("canonicalId"), Arrays.asList("ASC")));
        _indicesTrackSourceRef.add(new v.c_2.d_2("index_track_source_ref_sourceId_remoteTrackId", true, Arrays.asList("sourceId", "remoteTrackId"), Arrays.asList("ASC", "ASC")));
        final v.c_2 _infoTrackSourceRef = new v.c_2("track_source_ref", _columnsTrackSourceRef, _foreignKeysTrackSourceRef, _indicesTrackSourceRef);
        final v.c_2 _existingTrackSourceRef = v.c_2.a(db, "track_source_ref");
        if (!_infoTrackSourceRef.equals(_existingTrackSourceRef)) {
          return new RoomOpenHelper.ValidationResult("track_source_ref(com.zalveria.data.TrackSourceRefEntity).\n"
                  + " Expected:\n" + _infoTrackSourceRef + "\n"
                  + " Found:\n" + _existingTrackSourceRef, false);
        }
        final HashMap<String, v.c_2.a_2> _columnsPlaylist = new HashMap<String, v.c_2.a_2>(8);
        _columnsPlaylist.put("id", new v.c_2.a_2(1, "id", "INTEGER", null, true, 1));
        _columnsPlaylist.put("name", new v.c_2.a_2(0, "name", "TEXT", null, true, 1));
        _columnsPlaylist.put("type", new v.c_2.a_2(0, "type", "TEXT", null, true, 1));
        _columnsPlaylist.put("coverUrl", new v.c_2.a_2(0, "coverUrl", "TEXT", null, false, 1));
        _columnsPlaylist.put("description", new v.c_2.a_2(0, "description", "TEXT", null, false, 1));
        _columnsPlaylist.put("sortOrder", new v.c_2.a_2(0, "sortOrder", "INTEGER", null, true, 1));
        _columnsPlaylist.put("createdAt", new v.c_2.a_2(0, "createdAt", "INTEGER", null, true, 1));
        _columnsPlaylist.put("updatedAt", new v.c_2.a_2(0, "updatedAt", "INTEGER", null, true, 1));
        final HashSet _foreignKeysPlaylist = new HashSet(0);
        final HashSet<v.c_2.d_2> _indicesPlaylist = new HashSet<v.c_2.d_2>(0);
        final v.c_2 _infoPlaylist = new v.c_2("playlist", _columnsPlaylist, _foreignKeysPlaylist, _indicesPlaylist);
        final v.c_2 _existingPlaylist = v.c_2.a(db, "playlist");
        if (!_infoPlaylist.equals(_existingPlaylist)) {
          return new RoomOpenHelper.ValidationResult("playlist(com.zalveria.data.PlaylistEntity).\n"
                  + " Expected:\n" + _infoPlaylist + "\n"
                  + " Found:\n" + _existingPlaylist, false);
        }
        final HashMap<String, v.c_2.a_2> _columnsPlaylistTrack = new HashMap<String, v.c_2.a_2>(4);
        // The leading 1 and 2 follow the order of playlistId and canonicalId in PRIMARY
        // KEY(`playlistId`, `canonicalId`). Keep them in step if the key changes.
        _columnsPlaylistTrack.put("playlistId", new v.c_2.a_2(1, "playlistId", "INTEGER", null, true, 1));
        _columnsPlaylistTrack.put("canonicalId", new v.c_2.a_2(2, "canonicalId", "TEXT", null, true, 1));
        _columnsPlaylistTrack.put("position", new v.c_2.a_2(0, "position", "INTEGER", null, true, 1));
        _columnsPlaylistTrack.put("addedAt", new v.c_2.a_2(0, "addedAt", "INTEGER", null, true, 1));
        final HashSet _foreignKeysPlaylistTrack = new HashSet(0);
        final HashSet<v.c_2.d_2> _indicesPlaylistTrack = new HashSet<v.c_2.d_2>(1);
        _indicesPlaylistTrack.add(new v.c_2.d_2("index_playlist_track_canonicalId", false, Arrays.asList("canonicalId"), Arrays.asList("ASC")));
        final v.c_2 _infoPlaylistTrack = new v.c_2("playlist_track", _columnsPlaylistTrack, _foreignKeysPlaylistTrack, _indicesPlaylistTrack);
        final v.c_2 _existingPlaylistTrack = v.c_2.a(db, "playlist_track");
        if (!_infoPlaylistTrack.equals(_existingPlaylistTrack)) {
          return new RoomOpenHelper.ValidationResult("playlist_track(com.zalveria.data.PlaylistTrackEntity).\n"
                  + " Expected:\n" + _infoPlaylistTrack + "\n"
                  + " Found:\n" + _existingPlaylistTrack, false);
        }
        final HashMap<String, v.c_2.a_2> _columnsPlayHistory = new HashMap<String, v.c_2.a_2>(4);
        _columnsPlayHistory.put("canonicalId", new v.c_2.a_2(1, "canonicalId", "TEXT", null, true, 1));
        _columnsPlayHistory.put("lastPlayedAt", new v.c_2.a_2(0, "lastPlayedAt", "INTEGER", null, true, 1));
        _columnsPlayHistory.put("playCount", new v.c_2.a_2(0, "playCount", "INTEGER", null, true, 1));
        _columnsPlayHistory.put("totalListenMs", new v.c_2.a_2(0, "totalListenMs", "INTEGER", null, true, 1));
        final HashSet _foreignKeysPlayHistory = new HashSet(0);
        final HashSet<v.c_2.d_2> _indicesPlayHistory = new HashSet<v.c_2.d_2>(0);
        final v.c_2 _infoPlayHistory = new v.c_2("play_history", _columnsPlayHistory, _foreignKeysPlayHistory, _indicesPlayHistory);
        final v.c_2 _existingPlayHistory = v.c_2.a(db, "play_history");
        if (!_infoPlayHistory.equals(_existingPlayHistory)) {
          return new RoomOpenHelper.ValidationResult("play_history(com.zalveria.data.PlayHistoryEntity).\n"
                  + " Expected:\n" + _infoPlayHistory + "\n"
                  + " Found:\n" + _existingPlayHistory, false);
        }
        final HashMap<String, v.c_2.a_2> _columnsPlayQueue = new HashMap<String, v.c_2.a_2>(3);
        _columnsPlayQueue.put("slotIndex", new v.c_2.a_2(1, "slotIndex", "INTEGER", null, true, 1));
        _columnsPlayQueue.put("canonicalId", new v.c_2.a_2(0, "canonicalId", "TEXT", null, true, 1));
        _columnsPlayQueue.put("addedAt", new v.c_2.a_2(0, "addedAt", "INTEGER", null, true, 1));
        final HashSet _foreignKeysPlayQueue = new HashSet(0);
        final HashSet<v.c_2.d_2> _indicesPlayQueue = new HashSet<v.c_2.d_2>(0);
        final v.c_2 _infoPlayQueue = new v.c_2("play_queue", _columnsPlayQueue, _foreignKeysPlayQueue, _indicesPlayQueue);
        final v.c_2 _existingPlayQueue = v.c_2.a(db, "play_queue");
        if (!_infoPlayQueue.equals(_existingPlayQueue)) {
          return new RoomOpenHelper.ValidationResult("play_queue(com.zalveria.data.PlayQueueEntity).\n"
                  + " Expected:\n" + _infoPlayQueue + "\n"
                  + " Found:\n" + _existingPlayQueue, false);
        }
        // Ten columns. Only filePath, lyricPath and errorCode may be null, for example before a
        // download has produced a file or failed.
        final HashMap<String, v.c_2.a_2> _columnsDownloadTask = new HashMap<String, v.c_2.a_2>(10);
        _columnsDownloadTask.put("id", new v.c_2.a_2(1, "id", "INTEGER", null, true, 1));
        _columnsDownloadTask.put("canonicalId", new v.c_2.a_2(0, "canonicalId", "TEXT", null, true, 1));
        _columnsDownloadTask.put("targetQuality", new v.c_2.a_2(0, "targetQuality", "TEXT", null, true, 1));
        _columnsDownloadTask.put("state", new v.c_2.a_2(0, "state", "TEXT", null, true, 1));
        _columnsDownloadTask.put("filePath", new v.c_2.a_2(0, "filePath", "TEXT", null, false, 1));
        _columnsDownloadTask.put("lyricPath", new v.c_2.a_2(0, "lyricPath", "TEXT", null, false, 1));
        _columnsDownloadTask.put("bytesDone", new v.c_2.a_2(0, "bytesDone", "INTEGER", null, true, 1));
        _columnsDownloadTask.put("bytesTotal", new v.c_2.a_2(0, "bytesTotal", "INTEGER", null, true, 1));
        _columnsDownloadTask.put("errorCode", new v.c_2.a_2(0, "errorCode", "TEXT", null, false, 1));
        _columnsDownloadTask.put("updatedAt", new v.c_2.a_2(0, "updatedAt", "INTEGER", null, true, 1));
        final HashSet _foreignKeysDownloadTask = new HashSet(0);
        final HashSet<v.c_2.d_2> _indicesDownloadTask = new HashSet<v.c_2.d_2>(1);
        // Must stay unique and keep the column order canonicalId then targetQuality, like the
        // CREATE statement.
        _indicesDownloadTask.add(new v.c_2.d_2("index_download_task_canonicalId_targetQuality", true, Arrays.asList("canonicalId", "targetQuality"), Arrays.asList("ASC", "ASC")));
        final v.c_2 _infoDownloadTask = new v.c_2("download_task", _columnsDownloadTask, _foreignKeysDownloadTask, _indicesDownloadTask);
        final v.c_2 _existingDownloadTask = v.c_2.a(db, "download_task");
        if (!_infoDownloadTask.equals(_existingDownloadTask)) {
          return new RoomOpenHelper.ValidationResult("download_task(com.zalveria.data.DownloadTaskEntity).\n"
                  + " Expected:\n" + _infoDownloadTask + "\n"
                  + " Found:\n" + _existingDownloadTask, false);
        }
        final HashMap<String, v.c_2.a_2> _columnsLyricCache = new HashMap<String, v.c_2.a_2>(7);
        _columnsLyricCache.put("canonicalId", new v.c_2.a_2(1, "canonicalId", "TEXT", null, true, 1));
        _columnsLyricCache.put("lrcText", new v.c_2.a_2(0, "lrcText", "TEXT", null, false, 1));
        _columnsLyricCache.put("tlyricText", new v.c_2.a_2(0, "tlyricText", "TEXT", null, false, 1));
        _columnsLyricCache.put("romalrcText", new v.c_2.a_2(0, "romalrcText", "TEXT", null, false, 1));
        _columnsLyricCache.put("yrcText", new v.c_2.a_2(0, "yrcText", "TEXT", null, false, 1));
        _columnsLyricCache.put("offsetMs", new v.c_2.a_2(0, "offsetMs", "INTEGER", null, true, 1));
        _columnsLyricCache.put("updatedAt", new v.c_2.a_2(0, "updatedAt", "INTEGER", null, true, 1));
        final HashSet _foreignKeysLyricCache = new HashSet(0);
        final HashSet<v.c_2.d_2> _indicesLyricCache = new HashSet<v.c_2.d_2>(0);
        final v.c_2 _infoLyricCache = new v.c_2("lyric_cache", _columnsLyricCache, _foreignKeysLyricCache, _indicesLyricCache);
        final v.c_2 _existingLyricCache = v.c_2.a(db, "lyric_cache");
        if (!_infoLyricCache.equals(_existingLyricCache)) {
          return new RoomOpenHelper.ValidationResult("lyric_cache(com.zalveria.data.LyricCacheEntity).\n"
                  + " Expected:\n" + _infoLyricCache + "\n"
                  + " Found:\n" + _existingLyricCache, false);
        }
        final HashMap<String, v.c_2.a_2> _columnsSearchHistory = new HashMap<String, v.c_2.a_2>(2);
        _columnsSearchHistory.put("keyword", new v.c_2.a_2(1, "keyword", "TEXT", null, true, 1));
        _columnsSearchHistory.put("searchedAt", new v.c_2.a_2(0, "searchedAt", "INTEGER", null, true, 1));
        final HashSet _foreignKeysSearchHistory = new HashSet(0);
        final HashSet<v.c_2.d_2> _indicesSearchHistory = new HashSet<v.c_2.d_2>(0);
        final v.c_2 _infoSearchHistory = new v.c_2("search_history", _columnsSearchHistory, _foreignKeysSearchHistory, _indicesSearchHistory);
        final v.c_2 _existingSearchHistory = v.c_2.a(db, "search_history");
        if (!_infoSearchHistory.equals(_existingSearchHistory)) {
          return new RoomOpenHelper.ValidationResult("search_history(com.zalveria.data.SearchHistoryEntity).\n"
                  + " Expected:\n" + _infoSearchHistory + "\n"
                  + " Found:\n" + _existingSearchHistory, false);
        }
        // Reached only when all nine tables matched.
        return new RoomOpenHelper.ValidationResult(null, true);
      }
    }, "c65304f541919f5566c04ee65c026659", "6aae06b9090c9bd62c0ef0929ccf70a4");
    final w.c_2.b_2 _sqliteConfig = new w.c_2.b_2(config.a, config.b, _openHelper, false, false);
    return config.c.a(_sqliteConfig);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // The maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observed queries on a table missing from this list would not be refreshed after writes to
    // it. Add every new table here.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "track_canonical", "track_source_ref", "playlist", "playlist_track", "play_history", "play_queue", "download_task", "lyric_cache", "search_history");
  }

  @Override
  public void clearAllTables() {
    // Deleting every row and vacuuming block, so the call is rejected on the main thread.
    super.assertNotMainThread();
    final w.b_2 _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All nine deletes share one transaction. If any fails, none of them commit.
      super.beginTransaction();
      _db.e("DELETE FROM `track_canonical`");
      _db.e("DELETE FROM `track_source_ref`");
      _db.e("DELETE FROM `playlist`");
      _db.e("DELETE FROM `playlist_track`");
      _db.e("DELETE FROM `play_history`");
      _db.e("DELETE FROM `play_queue`");
      _db.e("DELETE FROM `download_task`");
      _db.e("DELETE FROM `lyric_cache`");
      _db.e("DELETE FROM `search_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so it happens whether or not the deletes committed. The cursor is closed
      // at once because only the checkpoint side effect is wanted.
      _db.v("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.B()) {
        // SQLite rejects VACUUM inside an open transaction, which is why it runs only after
        // endTransaction.
        _db.e("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by DAO class. The list comes from the generated DAO, so a DAO that needs a converter
    // cannot be built without it being supplied.
    _typeConvertersMap.put(MusicDao.class, MusicDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends u.a_2>> getRequiredAutoMigrationSpecs() {
    // Empty because no auto-migration specs are declared.
    final HashSet<Class<? extends u.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends u.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<u.b_2> getAutoMigrations(
      final Map<Class<? extends u.a_2>, u.a_2> autoMigrationSpecs) {
    // Empty because schema version 1 has no auto migrations.
    final List<u.b_2> _autoMigrations = new ArrayList<u.b_2>();
    return _autoMigrations;
  }

  @Override
  public MusicDao musicDao() {
    if (_musicDao != null) {
      return _musicDao;
    } else {
      synchronized(this) {
        // Checked again under the lock because another thread may have created the DAO between the
        // first check and entering the block.
        if(_musicDao == null) {
          _musicDao = new MusicDao_Impl(this);
        }
        return _musicDao;
      }
    }
  }
}
