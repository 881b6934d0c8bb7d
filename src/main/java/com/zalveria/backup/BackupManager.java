/*
 * Builds a JSON backup of the music library and merges such a backup back into the database,
 * settings and a profile file. On export, `exportBackup` reads every playlist with its entries and
 * the whole play history, fetches only the tracks those rows reference, and picks the stored
 * settings. It reads the profile file, then `toJson` serializes all of it into a `BackupPayload`.
 * On import, `parsePayload` checks the schema marker and rebuilds a payload. `importBackup` then
 * merges tracks, playlists, history, settings and the profile in that order, adding to existing
 * data rather than wiping it. The four key sets form the settings whitelist that collecting,
 * parsing, serializing and restoring all share.
 */
package com.zalveria.backup;

import com.zalveria.data.AppDatabase;
import com.zalveria.data.AppSettings;
import com.zalveria.data.MusicDao;
import com.zalveria.data.PlayHistoryEntity;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.data.PlaylistTrackEntity;
import com.zalveria.data.TrackCanonicalEntity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.result.LoadResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackupManager {
    /**
     * Keys stored as strings. Which of the four sets holds a key decides which `AppSettings`
     * getter and setter handles it, and `isBackupSettingKey` treats their union as the only
     * settings allowed in a backup.
     */
    public static final HashSet<String> TEXT_KEYS = new HashSet<>(Arrays.asList(
        "theme", "play_quality", "download_quality",
        "equalizer_preset", "equalizer_bands",
        "local_excluded_folders", "play_mode"
    ));
    /**
     * Keys read and written with `bool`/`putBool`; on restore their value must be a `Boolean`.
     */
    public static final HashSet<String> BOOL_KEYS = new HashSet<>(Arrays.asList(
        "wifi_only_download", "auto_resume_queue",
        "lyric_show_translation", "lyric_show_romanization",
        "equalizer_enabled"
    ));
    /**
     * Keys read with `integer` and restored with `putInt`; any JSON number is accepted and
     * narrowed with `intValue`.
     */
    public static final HashSet<String> INT_KEYS = new HashSet<>(Arrays.asList(
        "stream_cache_mb", "crossfade_sec",
        "equalizer_bass", "equalizer_virtualizer"
    ));
    /**
     * Keys read with `decimal` and restored with `putFloat`; they are exported as doubles.
     */
    public static final HashSet<String> FLOAT_KEYS = new HashSet<>(Arrays.asList(
        "lyric_font_scale", "playback_speed"
    ));

    /**
     * Pairs one playlist row with its entry rows; a null entry list becomes an empty one, so
     * callers can iterate without checking.
     */
    public static final class BackupPlaylist {
        public final PlaylistEntity playlist;
        public final List<PlaylistTrackEntity> tracks;

        public BackupPlaylist(PlaylistEntity playlist, List<PlaylistTrackEntity> tracks) {
            this.playlist = playlist;
            this.tracks = tracks == null ? Collections.emptyList() : tracks;
        }
    }

    /**
     * In-memory form of one backup, used both by export and import. The constructor swaps nulls
     * for empty collections or an empty string, which lets `importBackup` and `toJson` call
     * `isEmpty` and loop without null checks.
     */
    public static final class BackupPayload {
        public final int version;
        public final long exportedAt;
        public final List<TrackCanonicalEntity> tracks;
        public final List<BackupPlaylist> playlists;
        public final List<PlayHistoryEntity> history;
        public final Map<String, Object> settings;
        public final String musicProfileJson;

        public BackupPayload(int version, long exportedAt, List<TrackCanonicalEntity> tracks,
                      List<BackupPlaylist> playlists, List<PlayHistoryEntity> history,
                      Map<String, Object> settings, String musicProfileJson) {
            this.version = version;
            this.exportedAt = exportedAt;
            this.tracks = tracks == null ? Collections.emptyList() : tracks;
            this.playlists = playlists == null ? Collections.emptyList() : playlists;
            this.history = history == null ? Collections.emptyList() : history;
            this.settings = settings == null ? Collections.emptyMap() : settings;
            this.musicProfileJson = musicProfileJson == null ? "" : musicProfileJson;
        }
    }

    /**
     * Collects canonical ids from playlist entries and history into a set, so each referenced
     * track is queried once; tracks referenced by neither are not exported. Returns the JSON text
     * indented by two spaces.
     */
    public static String exportBackup(AppDatabase database, AppSettings settings, File libraryDir) throws JSONException {
        MusicDao dao = database.musicDao();
        List<PlaylistEntity> playlists = dao.getAllPlaylists();
        List<BackupPlaylist> backupPlaylists = new ArrayList<>(playlists.size());
        HashSet<String> canonicalIds = new HashSet<>();
        for (PlaylistEntity playlist : playlists) {
            List<PlaylistTrackEntity> entries = dao.getPlaylistTrackEntries(playlist.id);
            backupPlaylists.add(new BackupPlaylist(playlist, entries));
            for (PlaylistTrackEntity entry : entries) canonicalIds.add(entry.canonicalId);
        }
        List<PlayHistoryEntity> history = dao.getAllHistory();
        for (PlayHistoryEntity item : history) canonicalIds.add(item.canonicalId);
        // With no ids the DAO is not queried at all; an empty library exports an empty track
        // array.
        List<TrackCanonicalEntity> tracks = canonicalIds.isEmpty()
            ? Collections.emptyList()
            : dao.findTracksByIds(new ArrayList<>(canonicalIds));
        // Format version 1 and the export time. A null `AppSettings` exports no settings, and a
        // missing profile file exports an empty string, which `toJson` then leaves out.
        BackupPayload payload = new BackupPayload(
            1,
            System.currentTimeMillis(),
            tracks,
            backupPlaylists,
            history,
            settings == null ? Collections.emptyMap() : collectSettings(settings),
            readMusicProfile(libraryDir)
        );
        return toJson(payload).toString(2);
    }

    /**
     * Tracks are upserted first, before the playlist entries and history rows that refer to them
     * by canonicalId. The result counts the backup playlists processed; any exception from parsing
     * or the DAO is turned into a failed `LoadResult` instead of being thrown.
     */
    public static LoadResult<Integer> importBackup(String json, AppDatabase database, AppSettings settings, File libraryDir) {
        try {
            BackupPayload payload = parsePayload(json);
            MusicDao dao = database.musicDao();
            // One timestamp is shared by every row this import creates, and it is the fallback
            // when the backup holds no positive time.
            long now = System.currentTimeMillis();
            if (!payload.tracks.isEmpty()) {
                ArrayList<TrackCanonicalEntity> toUpsert = new ArrayList<>(payload.tracks.size());
                for (TrackCanonicalEntity incoming : payload.tracks) {
                    TrackCanonicalEntity current = dao.findTrackById(incoming.canonicalId);
                    // Keep an already known local file when the backup has none
                    if (current != null && current.localUri != null && !current.localUri.isEmpty()
                            && (incoming.localUri == null || incoming.localUri.isEmpty())) {
                        incoming.localUri = current.localUri;
                    }
                    toUpsert.add(incoming);
                }
                // All tracks go to the DAO in one batch, after each one has been given its local
                // file where needed.
                dao.upsertTracks(toUpsert);
            }

            int imported = 0;
            // Loaded once, before the loop, so playlists inserted during this import are not
            // matched. Two backup playlists with the same name and type therefore each create a
            // new row.
            List<PlaylistEntity> existingPlaylists = dao.getAllPlaylists();
            for (BackupPlaylist backupPlaylist : payload.playlists) {
                PlaylistEntity source = backupPlaylist.playlist;
                long targetId;
                // Favorites go through `ensureFavoritePlaylist`, with a fixed default name when
                // the backup name is empty.
                if ("FAVORITE".equals(source.type)) {
                    targetId = dao.ensureFavoritePlaylist(source.name.isEmpty() ? "我喜欢的音乐" : source.name, now);
                } else {
                    // Other playlists are matched on exact name and type. A match reuses its id;
                    // otherwise a new row keeps the backup `createdAt` if positive (else now) and
                    // gets now as `updatedAt`.
                    PlaylistEntity existing = findExistingPlaylist(existingPlaylists, source.name, source.type);
                    targetId = existing == null
                        ? dao.insertPlaylist(new PlaylistEntity(
                            source.name,
                            source.type,
                            source.coverUrl,
                            source.description,
                            source.sortOrder,
                            source.createdAt > 0L ? source.createdAt : now,
                            now
                        ))
                        : existing.id;
                }
                // Imported entries are appended after the highest current position. For example,
                // with a maximum of 4, two new tracks get 5 and 6; the positions stored in the
                // backup are ignored.
                int position = dao.maxPositionInPlaylist(targetId) + 1;
                ArrayList<PlaylistTrackEntity> entries = new ArrayList<>();
                for (PlaylistTrackEntity entry : backupPlaylist.tracks) {
                    // Tracks already in the target playlist are skipped, so importing the same
                    // backup twice adds no entries the second time.
                    if (dao.countTrackInPlaylist(targetId, entry.canonicalId) == 0) {
                        entries.add(new PlaylistTrackEntity(
                            targetId,
                            entry.canonicalId,
                            position++,
                            entry.addedAt > 0L ? entry.addedAt : now
                        ));
                    }
                }
                if (!entries.isEmpty()) dao.upsertPlaylistTracks(entries);
                // Counted even when no entry was added, so the result is the number of backup
                // playlists, not of changed ones.
                imported++;
            }

            // A known track keeps the larger value of each field instead of adding them. For
            // example, local `playCount` 3 and backup 5 give 5, so repeated imports do not inflate
            // counts.
            for (PlayHistoryEntity incoming : payload.history) {
                PlayHistoryEntity current = dao.getPlayHistory(incoming.canonicalId);
                if (current == null) {
                    dao.upsertPlayHistory(incoming);
                } else {
                    current.lastPlayedAt = Math.max(current.lastPlayedAt, incoming.lastPlayedAt);
                    current.playCount = Math.max(current.playCount, incoming.playCount);
                    current.totalListenMs = Math.max(current.totalListenMs, incoming.totalListenMs);
                    dao.upsertPlayHistory(current);
                }
            }
            // Settings are restored only when an `AppSettings` instance is given and the backup
            // carries at least one allowed key.
            if (settings != null && !payload.settings.isEmpty()) restoreSettings(settings, payload.settings);
            // A non-empty profile in the backup replaces the whole local profile file.
            if (libraryDir != null && !payload.musicProfileJson.isEmpty()) {
                writeMusicProfile(libraryDir, payload.musicProfileJson);
            }
            return LoadResult.success(imported);
        } catch (Throwable error) {
            return LoadResult.fromThrowable(error);
        }
    }

    /**
     * Only values that look stored are exported. Text keys are left out when empty. A boolean is
     * included when reading it as text gives something non-empty, or when it reads true.
     */
    private static Map<String, Object> collectSettings(AppSettings settings) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : TEXT_KEYS) {
            String value = settings.text(key, "");
            if (!value.isEmpty()) values.put(key, value);
        }
        for (String key : BOOL_KEYS) {
            if (!settings.text(key, "").isEmpty() || settings.bool(key, false)) values.put(key, settings.bool(key, false));
        }
        // Sentinel defaults mark settings that were never stored
        for (String key : INT_KEYS) {
            int current = settings.integer(key, Integer.MIN_VALUE);
            if (current != Integer.MIN_VALUE) values.put(key, current);
        }
        // A stored value at or below -9000 is indistinguishable from the missing-value sentinel
        // and is skipped; a value such as 1.25 passes. It is boxed as `double` to match how JSON
        // numbers come back.
        for (String key : FLOAT_KEYS) {
            float current = settings.decimal(key, -9999.0f);
            if (current > -9000.0f) values.put(key, (double) current);
        }
        return values;
    }

    /**
     * Null values and keys outside the whitelist are ignored. Text keys accept any value via
     * `String.valueOf`, so a number 3 becomes "3". A boolean key holding the string "true" fails
     * the type check and is skipped. Numbers are narrowed, so 2.7 for an int key is stored as 2.
     */
    public static void restoreSettings(AppSettings settings, Map<String, Object> values) {
        if (settings == null || values == null) return;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null || !isBackupSettingKey(key)) continue;
            if (TEXT_KEYS.contains(key)) {
                settings.putText(key, String.valueOf(value));
            } else if (BOOL_KEYS.contains(key) && value instanceof Boolean) {
                settings.putBool(key, (Boolean) value);
            } else if (INT_KEYS.contains(key) && value instanceof Number) {
                settings.putInt(key, ((Number) value).intValue());
            } else if (FLOAT_KEYS.contains(key) && value instanceof Number) {
                settings.putFloat(key, ((Number) value).floatValue());
            }
        }
    }

    /**
     * Null is rejected before the set lookups. A key counts when any of the four sets holds it.
     */
    public static boolean isBackupSettingKey(String key) {
        return key != null
            && (TEXT_KEYS.contains(key)
                || BOOL_KEYS.contains(key)
                || INT_KEYS.contains(key)
                || FLOAT_KEYS.contains(key));
    }

    /**
     * Returns the first playlist in list order whose name and type both match. With no list or no
     * name it returns null, which makes the caller insert a new playlist.
     */
    private static PlaylistEntity findExistingPlaylist(List<PlaylistEntity> playlists, String name, String type) {
        if (playlists == null || name == null) return null;
        for (PlaylistEntity playlist : playlists) {
            if (name.equals(playlist.name) && type.equals(playlist.type)) return playlist;
        }
        return null;
    }

    /**
     * Blank input or a missing or different schema marker throws `IllegalArgumentException`, and
     * malformed JSON throws from the `JSONObject` constructor. Array items that are not objects,
     * or that have a blank canonicalId, are dropped silently. Missing fields take the defaults
     * written beside each key.
     */
    public static BackupPayload parsePayload(String json) throws JSONException {
        if (json == null || json.trim().isEmpty()) throw new IllegalArgumentException("EMPTY_BACKUP");
        JSONObject root = new JSONObject(json);
        if (!"xx-music.backup.v1".equals(root.optString("schema", ""))) {
            throw new IllegalArgumentException("UNSUPPORTED_BACKUP_SCHEMA");
        }
        ArrayList<TrackCanonicalEntity> tracks = new ArrayList<>();
        JSONArray trackArray = root.optJSONArray("tracks");
        if (trackArray != null) {
            for (int i = 0; i < trackArray.length(); i++) {
                JSONObject item = trackArray.optJSONObject(i);
                if (item == null) continue;
                // Ids are trimmed, so " abc " and "abc" refer to the same track.
                String id = item.optString("canonicalId", "").trim();
                if (!id.isEmpty()) {
                    tracks.add(new TrackCanonicalEntity(
                        id,
                        item.optString("title", ""),
                        item.optString("artist", ""),
                        item.optString("album", ""),
                        item.optString("versionTag", "ORIGINAL"),
                        item.optLong("durationMs", 0L),
                        item.optString("coverUrl", ""),
                        item.optString("localUri", ""),
                        item.optLong("updatedAt", 0L)
                    ));
                }
            }
        }

        ArrayList<BackupPlaylist> playlists = new ArrayList<>();
        JSONArray playlistArray = root.optJSONArray("playlists");
        if (playlistArray != null) {
            for (int i = 0; i < playlistArray.length(); i++) {
                JSONObject item = playlistArray.optJSONObject(i);
                if (item == null) continue;
                // Only descriptive fields are read; a missing type defaults to USER and a missing
                // name to the empty string.
                PlaylistEntity playlist = new PlaylistEntity(
                    item.optString("name", ""),
                    item.optString("type", "USER"),
                    item.optString("coverUrl", ""),
                    item.optString("description", ""),
                    item.optInt("sortOrder", 0),
                    item.optLong("createdAt", 0L),
                    item.optLong("updatedAt", 0L)
                );
                ArrayList<PlaylistTrackEntity> entries = new ArrayList<>();
                JSONArray entryArray = item.optJSONArray("tracks");
                if (entryArray != null) {
                    for (int j = 0; j < entryArray.length(); j++) {
                        JSONObject entryItem = entryArray.optJSONObject(j);
                        if (entryItem == null) continue;
                        String id = entryItem.optString("canonicalId", "").trim();
                        if (!id.isEmpty()) {
                            // The playlist id here is 0 and the position falls back to the array
                            // index. `importBackup` rebuilds each entry with the target id and a
                            // fresh position, so only canonicalId and addedAt are used from here.
                            entries.add(new PlaylistTrackEntity(
                                0L,
                                id,
                                entryItem.optInt("position", j),
                                entryItem.optLong("addedAt", 0L)
                            ));
                        }
                    }
                }
                playlists.add(new BackupPlaylist(playlist, entries));
            }
        }

        ArrayList<PlayHistoryEntity> history = new ArrayList<>();
        JSONArray historyArray = root.optJSONArray("history");
        if (historyArray != null) {
            for (int i = 0; i < historyArray.length(); i++) {
                JSONObject item = historyArray.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("canonicalId", "").trim();
                if (!id.isEmpty()) {
                    // A history item without `playCount` counts as played once.
                    history.add(new PlayHistoryEntity(
                        id,
                        item.optLong("lastPlayedAt", 0L),
                        item.optInt("playCount", 1),
                        item.optLong("totalListenMs", 0L)
                    ));
                }
            }
        }

        LinkedHashMap<String, Object> settings = new LinkedHashMap<>();
        JSONObject settingsObject = root.optJSONObject("settings");
        if (settingsObject != null) {
            Iterator<String> keys = settingsObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The raw JSON value is kept (a String, Boolean or a number type).
                // `restoreSettings` checks these types later; keys outside the whitelist are
                // already dropped here.
                if (isBackupSettingKey(key)) settings.put(key, settingsObject.get(key));
            }
        }
        // The profile must be a JSON object; any other type, or no key, gives an empty string, and
        // the import then skips writing the file.
        JSONObject musicProfileObject = root.optJSONObject("musicProfile");
        String musicProfileJson = musicProfileObject == null ? "" : musicProfileObject.toString();
        return new BackupPayload(
            root.optInt("version", 1),
            root.optLong("exportedAt", 0L),
            tracks,
            playlists,
            history,
            settings,
            musicProfileJson
        );
    }

    /**
     * Writes the schema marker that `parsePayload` requires and replaces null strings with empty
     * ones. Settings are filtered again by the whitelist and for nulls. Profile text that does not
     * parse as a JSON object is left out instead of failing the export.
     */
    private static JSONObject toJson(BackupPayload backup) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("schema", "xx-music.backup.v1");
        root.put("version", backup.version);
        root.put("exportedAt", backup.exportedAt);
        JSONArray tracks = new JSONArray();
        for (TrackCanonicalEntity track : backup.tracks) {
            JSONObject item = new JSONObject();
            item.put("canonicalId", track.canonicalId);
            item.put("title", track.title == null ? "" : track.title);
            item.put("artist", track.artist == null ? "" : track.artist);
            item.put("album", track.album == null ? "" : track.album);
            item.put("versionTag", track.versionTag == null ? "" : track.versionTag);
            item.put("durationMs", track.durationMs);
            item.put("coverUrl", track.coverUrl == null ? "" : track.coverUrl);
            item.put("localUri", track.localUri == null ? "" : track.localUri);
            item.put("updatedAt", track.updatedAt);
            tracks.put(item);
        }
        root.put("tracks", tracks);

        JSONArray playlists = new JSONArray();
        for (BackupPlaylist backupPlaylist : backup.playlists) {
            PlaylistEntity playlist = backupPlaylist.playlist;
            JSONObject item = new JSONObject();
            item.put("name", playlist.name);
            item.put("type", playlist.type);
            item.put("coverUrl", playlist.coverUrl == null ? "" : playlist.coverUrl);
            item.put("description", playlist.description == null ? "" : playlist.description);
            item.put("sortOrder", playlist.sortOrder);
            item.put("createdAt", playlist.createdAt);
            item.put("updatedAt", playlist.updatedAt);
            JSONArray entries = new JSONArray();
            for (PlaylistTrackEntity entry : backupPlaylist.tracks) {
                JSONObject entryItem = new JSONObject();
                entryItem.put("canonicalId", entry.canonicalId);
                entryItem.put("position", entry.position);
                entryItem.put("addedAt", entry.addedAt);
                entries.put(entryItem);
            }
            item.put("tracks", entries);
            playlists.put(item);
        }
        root.put("playlists", playlists);

        JSONArray history = new JSONArray();
        for (PlayHistoryEntity item : backup.history) {
            JSONObject value = new JSONObject();
            value.put("canonicalId", item.canonicalId);
            value.put("lastPlayedAt", item.lastPlayedAt);
            value.put("playCount", item.playCount);
            value.put("totalListenMs", item.totalListenMs);
            history.put(value);
        }
        root.put("history", history);

        JSONObject settings = new JSONObject();
        for (Map.Entry<String, Object> entry : backup.settings.entrySet()) {
            if (isBackupSettingKey(entry.getKey()) && entry.getValue() != null) {
                settings.put(entry.getKey(), entry.getValue());
            }
        }
        root.put("settings", settings);
        if (backup.musicProfileJson != null && !backup.musicProfileJson.trim().isEmpty()) {
            try {
                root.put("musicProfile", new JSONObject(backup.musicProfileJson));
            } catch (Exception ignored) {
            }
        }
        return root;
    }

    /**
     * Returns "" when there is no directory, no regular file, an empty file, or one over 16 MiB
     * (16 × 1024 × 1024 = 16,777,216 bytes); read errors also give "".
     */
    private static String readMusicProfile(File libraryDir) {
        if (libraryDir == null) return "";
        File file = new File(libraryDir, "music_profile.json");
        if (!file.isFile() || file.length() <= 0L || file.length() > 16L * 1024L * 1024L) return "";
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Creates the directory if needed and swallows every error, so a failed profile write does not
     * turn a successful import into a failure.
     */
    public static void writeMusicProfile(File libraryDir, String json) {
        try {
            if (!libraryDir.isDirectory()) libraryDir.mkdirs();
            File target = new File(libraryDir, "music_profile.json");
            File temp = new File(libraryDir, "music_profile.json.tmp");
            // Write to a temporary file first so the profile is replaced in one step
            Files.write(temp.toPath(), json.getBytes(StandardCharsets.UTF_8));
            // `REPLACE_EXISTING` is needed because the target usually exists already; without it
            // the move throws `FileAlreadyExistsException`.
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable ignored) {
        }
    }
}
