/*
 * Supplies either the list held in an AtomicReference (kind 0) or, for any other kind, a
 * LoadResult built by scanning MediaStore audio. The scan checks the audio permission, reads
 * excluded folders from settings, and queries rows of at least 30 seconds sorted by title. Each
 * kept row becomes both a TrackCanonicalEntity for the database and a CanonicalTrack for the
 * caller. After the cursor closes, it upserts the entities and clears the local URI of earlier
 * local tracks this scan did not return.
 */
package app.concurrent;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.zalveria.App;
import com.zalveria.data.AppSettings;
import com.zalveria.data.MusicDao;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.data.TrackCanonicalEntity;
import com.zalveria.source.MusicModels.CanonicalTrack;
import com.zalveria.source.MusicModels.Quality;
import com.zalveria.source.MusicModels.VersionTag;

import app.library.LibraryRepository;
import app.result.LoadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONArray;

/**
 * Supplier that either reads a held list, or scans the on-device audio library and normalizes each
 * audio row into a {@link CanonicalTrack}.
 */
public final class LocalMediaScanner implements Supplier {

    private static final int HELD_LIST = 0;

    /**
     * Kind 0 reads the held list; any other value runs the scan, and arg must then be a
     * LibraryRepository.
     */
    public final int kind;
    public final Object arg;

    public LocalMediaScanner(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case HELD_LIST:
                // Returns whatever the reference holds at call time, which may be null; the result
                // is a raw list, not a LoadResult.
                return (List<?>) ((AtomicReference<?>) arg).get();
            default: {
                LibraryRepository r = (LibraryRepository) arg;
                // A null context short-circuits to the permission failure, which keeps the later
                // getContentResolver call from seeing null. API 33 and up check READ_MEDIA_AUDIO;
                // older releases check READ_EXTERNAL_STORAGE.
                if (r.context == null || r.context.checkSelfPermission(
                        Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
                                : Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Missing audio permission is reported as a failure result.
                    return LoadResult.failure(3, "", "AUDIO_PERMISSION_DENIED");
                }
                // Falls back to the app-wide settings; with neither available the exclusion text
                // is empty and nothing is excluded.
                AppSettings settings = r.settings != null ? r.settings
                        : (App.instance != null ? App.instance.settings : null);
                // With no DAO the scan still returns tracks, but favorites are all false and no
                // database upsert or stale cleanup happens.
                MusicDao dao = r.dao != null ? r.dao
                        : (App.instance != null && App.instance.database != null ? App.instance.database.musicDao() : null);
                String excludedText = settings != null ? settings.text("local_excluded_folders", "") : "";
                List<String> excluded;
                // Exclusions are a JSON array or text split on newlines, semicolons, pipes or commas
                // (as UiHelpers.showLocalFolderFilter splits them). For example, "Music/A;Music/B|Talk"
                // gives three folders before normalization; entries that normalize to empty are dropped.
                if (excludedText != null && !excludedText.trim().isEmpty()) {
                    String trimmed = excludedText.trim();
                    List<String> folders = new ArrayList<>();
                    excluded = folders;
                    boolean parsed = false;
                    // Only text starting with "[" is tried as JSON; if the JSONArray constructor
                    // rejects it, parsed stays false and the separator split below runs instead.
                    if (trimmed.startsWith("[")) {
                        try {
                            JSONArray array = new JSONArray(trimmed);
                            for (int i = 0; i < array.length(); i++) {
                                String folder = LibraryRepository.normalizeFolder(array.optString(i, ""));
                                if (!folder.isEmpty()) {
                                    folders.add(folder);
                                }
                            }
                            parsed = true;
                        } catch (Exception ignored) {
                            // Not a JSON array: fall back to separator-delimited text.
                        }
                    }
                    if (!parsed) {
                        // A run of separators counts as one split, so "A;;B" gives two parts, not
                        // three.
                        for (String part : trimmed.split("[\\r\\n;|,]+")) {
                            String folder = LibraryRepository.normalizeFolder(part);
                            if (!folder.isEmpty()) {
                                folders.add(folder);
                            }
                        }
                    }
                } else {
                    excluded = Collections.emptyList();
                }

                List<String> projection = new ArrayList<>();
                projection.add(MediaStore.Audio.Media._ID);
                projection.add(MediaStore.Audio.Media.TITLE);
                projection.add(MediaStore.Audio.Media.ARTIST);
                projection.add(MediaStore.Audio.Media.ALBUM);
                projection.add(MediaStore.Audio.Media.DURATION);
                projection.add(MediaStore.Audio.Media.DISPLAY_NAME);
                projection.add(MediaStore.Audio.Media.MIME_TYPE);
                projection.add(MediaStore.Audio.Media.DATA);
                // RELATIVE_PATH exists only from API 29, so older releases leave it out of the
                // projection.
                if (Build.VERSION.SDK_INT >= 29) {
                    projection.add(MediaStore.Audio.Media.RELATIVE_PATH);
                }
                // Rows shorter than 30000 ms are filtered in the query; the per-row check below
                // repeats the limit for rows whose duration column is missing and reads as 0.
                String selection = MediaStore.Audio.Media.DURATION + " >= ?";
                String order = MediaStore.Audio.Media.TITLE + " ASC";
                List<TrackCanonicalEntity> rows = new ArrayList<>();
                List<CanonicalTrack> tracks = new ArrayList<>();
                // One timestamp serves every upserted row and every stale-track update in this
                // scan.
                long nowMillis = System.currentTimeMillis();
                // The favorite playlist is looked up once; each row then costs one count query
                // against it.
                PlaylistEntity favoritePlaylist = dao != null ? dao.getFavoritePlaylist() : null;
                ContentResolver resolver = r.context.getContentResolver();
                // Try-with-resources closes the cursor on every return path, including the error
                // returns below.
                try (Cursor cursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection.toArray(new String[0]),
                        selection,
                        new String[]{String.valueOf(30000L)},
                        order)) {
                    // A null cursor returns an empty success before the upsert and stale pass, so
                    // existing local tracks keep their URIs.
                    if (cursor == null) {
                        return LoadResult.success(Collections.emptyList());
                    }
                    // getColumnIndex yields -1 for an absent column, so each read below checks for
                    // >= 0 and uses a default.
                    int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                    int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    int displayColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                    int mimeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
                    int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int relativeColumn = Build.VERSION.SDK_INT >= 29 ? cursor.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH) : -1;
                    while (cursor.moveToNext()) {
                        // A missing id column gives -1, and such rows are skipped.
                        long id = idColumn >= 0 ? cursor.getLong(idColumn) : -1L;
                        long duration = durationColumn >= 0 ? cursor.getLong(durationColumn) : 0L;
                        if (id < 0 || duration < 30000L) {
                            continue;
                        }
                        String displayName = displayColumn >= 0 ? LibraryRepository.orEmpty(cursor.getString(displayColumn)) : "";
                        String mimeType = mimeColumn >= 0 ? LibraryRepository.orEmpty(cursor.getString(mimeColumn)) : "";
                        String data = dataColumn >= 0 ? LibraryRepository.orEmpty(cursor.getString(dataColumn)) : "";
                        String relativePath = relativeColumn >= 0 ? LibraryRepository.orEmpty(cursor.getString(relativeColumn)) : "";
                        // Rows skipped here build no entity, so a track found earlier but now
                        // filtered counts as gone in the stale pass.
                        if (!LibraryRepository.isSupportedAudio(displayName, data, mimeType) || LibraryRepository.isExcluded(data, relativePath, excluded)) {
                            continue;
                        }
                        String title = titleColumn >= 0 ? LibraryRepository.orEmpty(cursor.getString(titleColumn)) : "";
                        if (title.isEmpty()) {
                            // Strips only the last extension: "song.live.mp3" becomes "song.live".
                            // dot > 0 keeps a name like ".mp3" whole.
                            int dot = displayName.lastIndexOf('.');
                            title = dot > 0 ? displayName.substring(0, dot) : displayName;
                        }
                        String artist = artistColumn >= 0 ? LibraryRepository.orEmpty(cursor.getString(artistColumn)) : "";
                        // The "<unknown>" placeholder, in any letter case, is stored as an empty
                        // artist; album gets the same treatment below.
                        if ("<unknown>".equalsIgnoreCase(artist)) {
                            artist = "";
                        }
                        String album = albumColumn >= 0 ? LibraryRepository.orEmpty(cursor.getString(albumColumn)) : "";
                        if ("<unknown>".equalsIgnoreCase(album)) {
                            album = "";
                        }
                        Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                        String identity = data.startsWith("/") ? data : contentUri.toString();
                        // The same key identifies the database row, the returned track and the
                        // match in the stale pass.
                        String trackId = LibraryRepository.trackKey(title, artist, id, duration);
                        rows.add(new TrackCanonicalEntity(trackId, title, artist, album,
                                VersionTag.ORIGINAL.name(), duration, "", identity, nowMillis));
                        boolean favorite = favoritePlaylist != null && dao != null && dao.countTrackInPlaylist(favoritePlaylist.id, trackId) > 0;
                        // Every scanned track gets this single-format list, whatever its MIME
                        // type.
                        List<Quality> formats = Collections.singletonList(Quality.LOSSLESS_FLAC);
                        tracks.add(new CanonicalTrack(trackId, title, artist, album, VersionTag.ORIGINAL,
                                duration, "", identity, formats, 0, favorite, true, Collections.emptyList()));
                    }
                } catch (SecurityException e) {
                    // A SecurityException during the query gets the same failure code and message
                    // as a failed permission check.
                    return LoadResult.failure(3, "", "AUDIO_PERMISSION_DENIED");
                } catch (Throwable t) {
                    // Any other failure returns before the upsert, so rows read before it are not
                    // written.
                    return LoadResult.fromThrowable(t);
                }
                // Writes happen only after a complete scan; an empty scan upserts nothing.
                if (dao != null && !rows.isEmpty()) {
                    dao.upsertTracks(rows);
                }
                // Tracks an earlier scan found and this one did not (gone, or now excluded) stop being local.
                for (TrackCanonicalEntity old : dao != null ? dao.findLocalTracks() : Collections.<TrackCanonicalEntity>emptyList()) {
                    // Each old local track is compared against every new row, so this costs
                    // old-count × row-count comparisons. When rows is empty, every local track is
                    // cleared.
                    if (rows.stream().noneMatch(row -> row.canonicalId.equals(old.canonicalId))) {
                        // Clearing sets the local URI to "" and stamps it with the scan time.
                        dao.updateTrackLocalUri(old.canonicalId, "", nowMillis);
                    }
                }
                // Tracks come back in the query's ascending title order, minus skipped rows.
                return LoadResult.success(tracks);
            }
        }
    }
}
