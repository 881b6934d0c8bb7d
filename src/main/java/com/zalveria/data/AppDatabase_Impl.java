/*
 * Implements the abstract music database over nine tables: canonical tracks and their per-source
 * references, playlists and their tracks, play history, the play queue, downloads, cached lyrics
 * and search history. RoomOpenHelper drives the schema-version-1 delegate below. It calls
 * createAllTables for a new file, dropAllTables for destructive upgrades, onValidateSchema to
 * compare the file against the expected TableInfo, and onOpen to set up the invalidation tracker
 * before user callbacks. The same nine table names recur in the CREATE, validation, tracker, DROP
 * and DELETE lists, so a table change must reach all five. musicDao lazily builds one DAO per
 * database instance.
 */
package com.zalveria.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Cached DAO, volatile so that the unlocked read in musicDao sees a fully built instance once
   * another thread has published it.
   */
  private volatile MusicDao _musicDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Version 1 is the schema version; RoomOpenHelper compares it with the version stored in the
    // file to choose between creating, upgrading or downgrading.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Runs for a new file and again after dropAllTables on a destructive upgrade. Every column
        // here, with its type and NOT NULL flag, must match its entry in onValidateSchema, or a
        // migrated file fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `track_canonical` (`canonicalId` TEXT NOT NULL, `title` TEXT, `artist` TEXT, `album` TEXT, `versionTag` TEXT, `durationMs` INTEGER NOT NULL, `coverUrl` TEXT, `localUri` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`canonicalId`))");
        // No foreign keys are declared, so canonicalId here is not checked against
        // track_canonical, and a source row can outlive its canonical track.
        db.execSQL("CREATE TABLE IF NOT EXISTS `track_source_ref` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `canonicalId` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `remoteTrackId` TEXT NOT NULL, `qualitiesJson` TEXT, `confidence` REAL NOT NULL, `lastOkAt` INTEGER NOT NULL, `failStreak` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_source_ref_canonicalId` ON `track_source_ref` (`canonicalId`)");
        // The unique pair allows one remote id under several sources but only once per source:
        // (srcA, 123) and (srcB, 123) can coexist, while a second (srcA, 123) row violates the
        // index. The non-unique canonicalId index lets many source rows share one canonical track.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_track_source_ref_sourceId_remoteTrackId` ON `track_source_ref` (`sourceId`, `remoteTrackId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `playlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `coverUrl` TEXT, `description` TEXT, `sortOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)");
        // Keyed by (playlistId, canonicalId), so a track can sit in a given playlist at most once.
        // position carries the order and has no uniqueness constraint, so two rows may share a
        // position.
        db.execSQL("CREATE TABLE IF NOT EXISTS `playlist_track` (`playlistId` INTEGER NOT NULL, `canonicalId` TEXT NOT NULL, `position` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`playlistId`, `canonicalId`))");
        // The primary key leads with playlistId, so this extra index serves lookups by canonicalId
        // alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_playlist_track_canonicalId` ON `playlist_track` (`canonicalId`)");
        // One row per track, so repeated plays are meant to accumulate in playCount and
        // totalListenMs rather than add rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `play_history` (`canonicalId` TEXT NOT NULL, `lastPlayedAt` INTEGER NOT NULL, `playCount` INTEGER NOT NULL, `totalListenMs` INTEGER NOT NULL, PRIMARY KEY(`canonicalId`))");
        // Keyed by slotIndex, so each slot holds one track while the same canonicalId may fill
        // several slots.
        db.execSQL("CREATE TABLE IF NOT EXISTS `play_queue` (`slotIndex` INTEGER NOT NULL, `canonicalId` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`slotIndex`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `download_task` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `canonicalId` TEXT NOT NULL, `targetQuality` TEXT NOT NULL, `state` TEXT NOT NULL, `filePath` TEXT, `lyricPath` TEXT, `bytesDone` INTEGER NOT NULL, `bytesTotal` INTEGER NOT NULL, `errorCode` TEXT, `updatedAt` INTEGER NOT NULL)");
        // Allows at most one task per track and quality: rows (t1, A) and (t1, B) coexist, but a
        // second (t1, A) insert conflicts with the index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_download_task_canonicalId_targetQuality` ON `download_task` (`canonicalId`, `targetQuality`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `lyric_cache` (`canonicalId` TEXT NOT NULL, `lrcText` TEXT, `tlyricText` TEXT, `romalrcText` TEXT, `yrcText` TEXT, `offsetMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`canonicalId`))");
        // keyword is the primary key, so a repeated search cannot add a second row for the same
        // keyword.
        db.execSQL("CREATE TABLE IF NOT EXISTS `search_history` (`keyword` TEXT NOT NULL, `searchedAt` INTEGER NOT NULL, PRIMARY KEY(`keyword`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored identity hash must equal the first string passed to RoomOpenHelper below. The
        // helper checks it on open to catch a schema that changed without a version bump.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c65304f541919f5566c04ee65c026659')");
      }

      // Used on a destructive upgrade or downgrade. It drops the nine data tables but keeps
      // room_master_table, whose row createAllTables then overwrites through INSERT OR REPLACE.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `track_canonical`");
        db.execSQL("DROP TABLE IF EXISTS `track_source_ref`");
        db.execSQL("DROP TABLE IF EXISTS `playlist`");
        db.execSQL("DROP TABLE IF EXISTS `playlist_track`");
        db.execSQL("DROP TABLE IF EXISTS `play_history`");
        db.execSQL("DROP TABLE IF EXISTS `play_queue`");
        db.execSQL("DROP TABLE IF EXISTS `download_task`");
        db.execSQL("DROP TABLE IF EXISTS `lyric_cache`");
        db.execSQL("DROP TABLE IF EXISTS `search_history`");
        // Callbacks are told only after every drop has run; mCallbacks is null when none were
        // registered, hence the check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Reached after createAllTables for a new file only, not on later opens, and just forwards
      // the event to registered callbacks.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on each open, once any creation or migration has finished.
      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Stored first so that the tracker setup and the callbacks that follow find the open
        // database on this instance.
        mDatabase = db;
        // Prepares the tracker on this connection, so later writes to the tables named in
        // createInvalidationTracker can be observed.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before the migration steps and clears Room's FTS sync triggers, so that they do not
      // fire while tables are being altered.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to restore after migrating, because no FTS tables or views are declared.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Each block builds the expected TableInfo, reads the actual one with TableInfo.read and
      // returns at the first table that differs. A report therefore names only the first
      // mismatching table, and success needs all nine tables to match.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // The capacity equals the column count. Column arguments are the name, SQL type, notNull
        // flag, primary-key position (0 means not in the key) and a null default value, and they
        // must mirror createAllTables exactly.
        final HashMap<String, TableInfo.Column> _columnsTrackCanonical = new HashMap<String, TableInfo.Column>(9);
        _columnsTrackCanonical.put("canonicalId", new TableInfo.Column("canonicalId", "TEXT", true, 1, null, 1));
        _columnsTrackCanonical.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsTrackCanonical.put("artist", new TableInfo.Column("artist", "TEXT", false, 0, null, 1));
        _columnsTrackCanonical.put("album", new TableInfo.Column("album", "TEXT", false, 0, null, 1));
        _columnsTrackCanonical.put("versionTag", new TableInfo.Column("versionTag", "TEXT", false, 0, null, 1));
        _columnsTrackCanonical.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, 1));
        _columnsTrackCanonical.put("coverUrl", new TableInfo.Column("coverUrl", "TEXT", false, 0, null, 1));
        _columnsTrackCanonical.put("localUri", new TableInfo.Column("localUri", "TEXT", false, 0, null, 1));
        _columnsTrackCanonical.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        // The empty foreign-key set matches the lack of REFERENCES clauses in createAllTables.
        final HashSet _foreignKeysTrackCanonical = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesTrackCanonical = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTrackCanonical = new TableInfo("track_canonical", _columnsTrackCanonical, _foreignKeysTrackCanonical, _indicesTrackCanonical);
        final TableInfo _existingTrackCanonical = TableInfo.read(db, "track_canonical");
        // equals compares columns, foreign keys and indices. For example, a migration that adds a
        // genre column to track_canonical without updating this map makes equals false, and the
        // message shows both shapes.
        if (!_infoTrackCanonical.equals(_existingTrackCanonical)) {
          // The message names the table and its entity class; a false result makes the open fail
          // with this text.
          return new RoomOpenHelper.ValidationResult(false, "track_canonical(com.zalveria.data.TrackCanonicalEntity).\n"
                  + " Expected:\n" + _infoTrackCanonical + "\n"
                  + " Found:\n" + _existingTrackCanonical);
        }
        final HashMap<String, TableInfo.Column> _columnsTrackSourceRef = new HashMap<String, TableInfo.Column>(8);
        _columnsTrackSourceRef.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsTrackSourceRef.put("canonicalId", new TableInfo.Column("canonicalId", "TEXT", true, 0, null, 1));
        _columnsTrackSourceRef.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 0, null, 1));
        _columnsTrackSourceRef.put("remoteTrackId", new TableInfo.Column("remoteTrackId", "TEXT", true, 0, null, 1));
        _columnsTrackSourceRef.put("qualitiesJson", new TableInfo.Column("qualitiesJson", "TEXT", false, 0, null, 1));
        _columnsTrackSourceRef.put("confidence", new TableInfo.Column("confidence", "REAL", true, 0, null, 1));
        _columnsTrackSourceRef.put("lastOkAt", new TableInfo.Column("lastOkAt", "INTEGER", true, 0, null, 1));
        _columnsTrackSourceRef.put("failStreak", new TableInfo.Column("failStreak", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysTrackSourceRef = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesTrackSourceRef = new HashSet<TableInfo.Index>(2);
        _indicesTrackSourceRef.add(new TableInfo.Index("index_track_source_ref_canonicalId", false, Arrays.asList("canonicalId"), Arrays.asList("ASC")));
        // Index names, uniqueness, column order and ASC orders must match the CREATE INDEX
        // statements. A unique index created as a plain one, or columns listed in another order,
        // counts as a mismatch.
        _indicesTrackSourceRef.add(new TableInfo.Index("index_track_source_ref_sourceId_remoteTrackId", true, Arrays.asList("sourceId", "remoteTrackId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoTrackSourceRef = new TableInfo("track_source_ref", _columnsTrackSourceRef, _foreignKeysTrackSourceRef, _indicesTrackSourceRef);
        final TableInfo _existingTrackSourceRef = TableInfo.read(db, "track_source_ref");
        if (!_infoTrackSourceRef.equals(_existingTrackSourceRef)) {
          return new RoomOpenHelper.ValidationResult(false, "track_source_ref(com.zalveria.data.TrackSourceRefEntity).\n"
                  + " Expected:\n" + _infoTrackSourceRef + "\n"
                  + " Found:\n" + _existingTrackSourceRef);
        }
        final HashMap<String, TableInfo.Column> _columnsPlaylist = new HashMap<String, TableInfo.Column>(8);
        _columnsPlaylist.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPlaylist.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsPlaylist.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsPlaylist.put("coverUrl", new TableInfo.Column("coverUrl", "TEXT", false, 0, null, 1));
        _columnsPlaylist.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsPlaylist.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, 1));
        _columnsPlaylist.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
        _columnsPlaylist.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPlaylist = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesPlaylist = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlaylist = new TableInfo("playlist", _columnsPlaylist, _foreignKeysPlaylist, _indicesPlaylist);
        final TableInfo _existingPlaylist = TableInfo.read(db, "playlist");
        if (!_infoPlaylist.equals(_existingPlaylist)) {
          return new RoomOpenHelper.ValidationResult(false, "playlist(com.zalveria.data.PlaylistEntity).\n"
                  + " Expected:\n" + _infoPlaylist + "\n"
                  + " Found:\n" + _existingPlaylist);
        }
        final HashMap<String, TableInfo.Column> _columnsPlaylistTrack = new HashMap<String, TableInfo.Column>(4);
        // The key positions 1 and 2 follow the order of playlistId and canonicalId in PRIMARY
        // KEY(`playlistId`, `canonicalId`). Keep them in step if the key changes.
        _columnsPlaylistTrack.put("playlistId", new TableInfo.Column("playlistId", "INTEGER", true, 1, null, 1));
        _columnsPlaylistTrack.put("canonicalId", new TableInfo.Column("canonicalId", "TEXT", true, 2, null, 1));
        _columnsPlaylistTrack.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
        _columnsPlaylistTrack.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPlaylistTrack = new HashSet(0);
        // Only the canonicalId index is listed, because the composite primary key is checked
        // through the column key positions, not as an index.
        final HashSet<TableInfo.Index> _indicesPlaylistTrack = new HashSet<TableInfo.Index>(1);
        _indicesPlaylistTrack.add(new TableInfo.Index("index_playlist_track_canonicalId", false, Arrays.asList("canonicalId"), Arrays.asList("ASC")));
        final TableInfo _infoPlaylistTrack = new TableInfo("playlist_track", _columnsPlaylistTrack, _foreignKeysPlaylistTrack, _indicesPlaylistTrack);
        final TableInfo _existingPlaylistTrack = TableInfo.read(db, "playlist_track");
        if (!_infoPlaylistTrack.equals(_existingPlaylistTrack)) {
          return new RoomOpenHelper.ValidationResult(false, "playlist_track(com.zalveria.data.PlaylistTrackEntity).\n"
                  + " Expected:\n" + _infoPlaylistTrack + "\n"
                  + " Found:\n" + _existingPlaylistTrack);
        }
        final HashMap<String, TableInfo.Column> _columnsPlayHistory = new HashMap<String, TableInfo.Column>(4);
        _columnsPlayHistory.put("canonicalId", new TableInfo.Column("canonicalId", "TEXT", true, 1, null, 1));
        _columnsPlayHistory.put("lastPlayedAt", new TableInfo.Column("lastPlayedAt", "INTEGER", true, 0, null, 1));
        _columnsPlayHistory.put("playCount", new TableInfo.Column("playCount", "INTEGER", true, 0, null, 1));
        _columnsPlayHistory.put("totalListenMs", new TableInfo.Column("totalListenMs", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPlayHistory = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesPlayHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlayHistory = new TableInfo("play_history", _columnsPlayHistory, _foreignKeysPlayHistory, _indicesPlayHistory);
        final TableInfo _existingPlayHistory = TableInfo.read(db, "play_history");
        if (!_infoPlayHistory.equals(_existingPlayHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "play_history(com.zalveria.data.PlayHistoryEntity).\n"
                  + " Expected:\n" + _infoPlayHistory + "\n"
                  + " Found:\n" + _existingPlayHistory);
        }
        // slotIndex is key position 1, matching PRIMARY KEY(`slotIndex`), and canonicalId stays at
        // 0 because a track may fill several slots.
        final HashMap<String, TableInfo.Column> _columnsPlayQueue = new HashMap<String, TableInfo.Column>(3);
        _columnsPlayQueue.put("slotIndex", new TableInfo.Column("slotIndex", "INTEGER", true, 1, null, 1));
        _columnsPlayQueue.put("canonicalId", new TableInfo.Column("canonicalId", "TEXT", true, 0, null, 1));
        _columnsPlayQueue.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPlayQueue = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesPlayQueue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlayQueue = new TableInfo("play_queue", _columnsPlayQueue, _foreignKeysPlayQueue, _indicesPlayQueue);
        final TableInfo _existingPlayQueue = TableInfo.read(db, "play_queue");
        if (!_infoPlayQueue.equals(_existingPlayQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "play_queue(com.zalveria.data.PlayQueueEntity).\n"
                  + " Expected:\n" + _infoPlayQueue + "\n"
                  + " Found:\n" + _existingPlayQueue);
        }
        final HashMap<String, TableInfo.Column> _columnsDownloadTask = new HashMap<String, TableInfo.Column>(10);
        _columnsDownloadTask.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsDownloadTask.put("canonicalId", new TableInfo.Column("canonicalId", "TEXT", true, 0, null, 1));
        _columnsDownloadTask.put("targetQuality", new TableInfo.Column("targetQuality", "TEXT", true, 0, null, 1));
        _columnsDownloadTask.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
        _columnsDownloadTask.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, 1));
        _columnsDownloadTask.put("lyricPath", new TableInfo.Column("lyricPath", "TEXT", false, 0, null, 1));
        _columnsDownloadTask.put("bytesDone", new TableInfo.Column("bytesDone", "INTEGER", true, 0, null, 1));
        _columnsDownloadTask.put("bytesTotal", new TableInfo.Column("bytesTotal", "INTEGER", true, 0, null, 1));
        _columnsDownloadTask.put("errorCode", new TableInfo.Column("errorCode", "TEXT", false, 0, null, 1));
        _columnsDownloadTask.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysDownloadTask = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesDownloadTask = new HashSet<TableInfo.Index>(1);
        // Expected as unique, so the rule of one task per track and quality is also confirmed on
        // migrated files.
        _indicesDownloadTask.add(new TableInfo.Index("index_download_task_canonicalId_targetQuality", true, Arrays.asList("canonicalId", "targetQuality"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoDownloadTask = new TableInfo("download_task", _columnsDownloadTask, _foreignKeysDownloadTask, _indicesDownloadTask);
        final TableInfo _existingDownloadTask = TableInfo.read(db, "download_task");
        if (!_infoDownloadTask.equals(_existingDownloadTask)) {
          return new RoomOpenHelper.ValidationResult(false, "download_task(com.zalveria.data.DownloadTaskEntity).\n"
                  + " Expected:\n" + _infoDownloadTask + "\n"
                  + " Found:\n" + _existingDownloadTask);
        }
        final HashMap<String, TableInfo.Column> _columnsLyricCache = new HashMap<String, TableInfo.Column>(7);
        _columnsLyricCache.put("canonicalId", new TableInfo.Column("canonicalId", "TEXT", true, 1, null, 1));
        _columnsLyricCache.put("lrcText", new TableInfo.Column("lrcText", "TEXT", false, 0, null, 1));
        _columnsLyricCache.put("tlyricText", new TableInfo.Column("tlyricText", "TEXT", false, 0, null, 1));
        _columnsLyricCache.put("romalrcText", new TableInfo.Column("romalrcText", "TEXT", false, 0, null, 1));
        _columnsLyricCache.put("yrcText", new TableInfo.Column("yrcText", "TEXT", false, 0, null, 1));
        _columnsLyricCache.put("offsetMs", new TableInfo.Column("offsetMs", "INTEGER", true, 0, null, 1));
        _columnsLyricCache.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysLyricCache = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesLyricCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLyricCache = new TableInfo("lyric_cache", _columnsLyricCache, _foreignKeysLyricCache, _indicesLyricCache);
        final TableInfo _existingLyricCache = TableInfo.read(db, "lyric_cache");
        if (!_infoLyricCache.equals(_existingLyricCache)) {
          return new RoomOpenHelper.ValidationResult(false, "lyric_cache(com.zalveria.data.LyricCacheEntity).\n"
                  + " Expected:\n" + _infoLyricCache + "\n"
                  + " Found:\n" + _existingLyricCache);
        }
        // This is the last table checked; getting past it means all nine matched.
        final HashMap<String, TableInfo.Column> _columnsSearchHistory = new HashMap<String, TableInfo.Column>(2);
        _columnsSearchHistory.put("keyword", new TableInfo.Column("keyword", "TEXT", true, 1, null, 1));
        _columnsSearchHistory.put("searchedAt", new TableInfo.Column("searchedAt", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysSearchHistory = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesSearchHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchHistory = new TableInfo("search_history", _columnsSearchHistory, _foreignKeysSearchHistory, _indicesSearchHistory);
        final TableInfo _existingSearchHistory = TableInfo.read(db, "search_history");
        if (!_infoSearchHistory.equals(_existingSearchHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "search_history(com.zalveria.data.SearchHistoryEntity).\n"
                  + " Expected:\n" + _infoSearchHistory + "\n"
                  + " Found:\n" + _existingSearchHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c65304f541919f5566c04ee65c026659", "6aae06b9090c9bd62c0ef0929ccf70a4");
    // A null config.name gives an in-memory database. The helper passed in is the callback that
    // routes create, upgrade and open events to the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(config.context, config.name, _openHelper, false, false);
    // Creating the helper does not open the file; the delegate runs when a readable or writable
    // database is first requested.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /**
   * There are no FTS shadow tables or views to map, hence the empty maps.
   */
  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Every data table is listed, so observers of queries on any of them are notified after
    // writes; a new table left off this list would never trigger a refresh.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "track_canonical", "track_source_ref", "playlist", "playlist_track", "play_history", "play_queue", "download_task", "lyric_cache", "search_history");
  }

  /**
   * Empties every data table but keeps the schema and room_master_table.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All nine deletes share one transaction, so a failure part-way leaves every table as it
      // was.
      super.beginTransaction();
      // The delete order does not matter because no foreign keys link these tables.
      _db.execSQL("DELETE FROM `track_canonical`");
      _db.execSQL("DELETE FROM `track_source_ref`");
      _db.execSQL("DELETE FROM `playlist`");
      _db.execSQL("DELETE FROM `playlist_track`");
      _db.execSQL("DELETE FROM `play_history`");
      _db.execSQL("DELETE FROM `play_queue`");
      _db.execSQL("DELETE FROM `download_task`");
      _db.execSQL("DELETE FROM `lyric_cache`");
      _db.execSQL("DELETE FROM `search_history`");
      super.setTransactionSuccessful();
    } finally {
      // Sits in finally so that the transaction is closed even after a failed delete, before the
      // checkpoint and VACUUM run.
      super.endTransaction();
      // A full WAL checkpoint moves the deletions into the main file so that VACUUM can shrink it;
      // the cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped while an outer transaction
      // opened by the caller is still active.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Lets RoomDatabase check, when the database is built, that each converter class MusicDao_Impl
   * reports has been supplied to the builder.
   */
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MusicDao.class, MusicDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * No auto-migration specs are declared, so the set is empty.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * No auto-migrations are declared, so any upgrade path has to come from the builder's
   * configuration.
   */
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  /**
   * Uses double-checked locking: the unsynchronised fast path serves every call after the first,
   * and the second null check inside the lock stops two threads from each creating an instance.
   */
  @Override
  public MusicDao musicDao() {
    if (_musicDao != null) {
      return _musicDao;
    } else {
      synchronized(this) {
        if(_musicDao == null) {
          _musicDao = new MusicDao_Impl(this);
        }
        return _musicDao;
      }
    }
  }
}
