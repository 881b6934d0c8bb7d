/*
 * Resolves a playable stream for a track by trying, in order, a readable local file or content
 * URI, a completed download, a fresh in-memory cache entry, and finally the repository's remote
 * resolution. Remote successes are stored in a concurrent map keyed by track id and quality.
 * resolveStream shares this map with the invalidate methods, which remove entries by key prefix
 * when a track or source must be re-resolved. Static helpers build media metadata and cache keys,
 * guess the file extension, and reach the app-wide repository, DAO and settings. They also hand
 * queue and position saves to the IO executor as PlaybackStateSaveTask.
 */
package app.player.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import androidx.media3.common.MediaMetadata;

import com.zalveria.App;
import com.zalveria.data.AppSettings;
import com.zalveria.data.MusicDao;
import com.zalveria.data.TrackCanonicalEntity;
import com.zalveria.source.MusicModels;

import app.concurrent.AppExecutors;
import app.download.DownloadManager;
import app.playback.KeyPrefixFilter;
import app.playback.MusicRepository;
import app.playback.TimeSupplier;
import app.result.LoadResult;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

public final class StreamResolver {
    public final Context context;
    public final StreamCacheManager offlineStore;
    public final LongSupplier clock;
    /**
     * Keys come from buildCacheKey; each value holds the stream and the clock time it was stored,
     * which CacheEntry.isFresh checks.
     */
    public final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    // 缓存条目上限，防止缓存无限膨胀。
    private static final int CACHE_SOFT_LIMIT = 48;
    /**
     * When the map already holds the soft limit before an insert, stale entries are purged; if it
     * still holds the hard limit afterwards, the whole map is cleared.
     */
    private static final int CACHE_HARD_LIMIT = 64;

    public StreamResolver(Context context, StreamCacheManager offlineStore) {
        // The application context is stored rather than the one passed in. With a null context,
        // content-scheme local URIs are never probed and count as missing.
        this.context = context == null ? null : context.getApplicationContext();
        this.offlineStore = offlineStore;
        this.clock = new TimeSupplier(4);
    }

    /**
     * 把 CanonicalTrack 的基础元数据（标题/歌手/专辑/封面）转成 MediaMetadata。
     */
    public static MediaMetadata buildMediaMetadata(MusicModels.CanonicalTrack src) {
        MediaMetadata.Builder b = new MediaMetadata.Builder()
                .setTitle(src.title)
                .setArtist(src.artist)
                .setAlbumTitle(src.album)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC);
        // Artwork is set only for a non-null, non-empty cover URL.
        if (src.coverUrl != null && !src.coverUrl.isEmpty()) {
            b.setArtworkUri(Uri.parse(src.coverUrl));
        }
        return b.build();
    }

    /**
     * 记忆化键优先跟随音源给出的稳定 id，没有 id 时才退回歌曲字段拼接。
     */
    public static String buildCacheKey(MusicModels.CanonicalTrack src, MusicModels.Quality q) {
        // A null quality falls back to HIGH_320, the same default resolveStream applies, so both
        // compute the same key.
        if (q == null) {
            q = MusicModels.Quality.HIGH_320;
        }
        if (src == null) {
            // A null track gives a key made of only "_" and the quality code.
            return "_" + q.code;
        }
        String id = src.canonicalId == null ? "" : src.canonicalId.trim();
        if (!id.isEmpty()) {
            // invalidateTrack removes entries whose key starts with this trimmed id followed by
            // "_".
            return StreamCacheManager.buildCacheKey(id, q);
        }
        // The fallback joins title, artist and version tag name with "|", then appends "_" and the
        // quality code, as in "anon:Song|Singer|TAG_" followed by the code; invalidateTrack
        // rebuilds the same prefix without the code.
        return "anon:" + src.title + "|" + src.artist + "|" + src.versionTag.name() + "_" + q.code;
    }

    public final void invalidateTrack(MusicModels.CanonicalTrack track) {
        if (track == null) return;
        // Tracks without a usable id are matched by the anon prefix, so entries for every quality
        // of that track are dropped.
        if (track.canonicalId == null || track.canonicalId.trim().isEmpty()) {
            String fallbackPrefix = "anon:" + track.title + "|" + track.artist + "|" + track.versionTag.name() + "_";
            cache.keySet().removeIf(key -> key.startsWith(fallbackPrefix));
            return;
        }
        String prefix = track.canonicalId.trim() + "_";
        cache.keySet().removeIf(key -> key.startsWith(prefix));
    }

    public final void invalidateSource(String sourceId) {
        if (sourceId == null || sourceId.trim().isEmpty()) return;
        String trimmed = sourceId.trim();
        // Removes every cache entry accepted by a KeyPrefixFilter built from the trimmed source
        // id; a null or blank id removes nothing.
        cache.entrySet().removeIf(new KeyPrefixFilter(trimmed, 2));
    }

    /**
     * 解析播放流：依次尝试本地文件、已下载文件、内存缓存，最后交给音源解析。
     * force 为 true 时先清掉这首歌的缓存再解析。
     */
    public final LoadResult<MusicModels.PlayStream> resolveStream(MusicModels.CanonicalTrack src, MusicModels.Quality q, boolean force) {
        // The repository is fetched first, but it is used only for the health check on cached
        // entries and for remote resolution.
        MusicRepository source = getSourceRouter();
        if (src == null) {
            // A null track fails at once with the same code that is returned when no repository is
            // available.
            return LoadResult.failure(3);
        }
        if (q == null) {
            q = MusicModels.Quality.HIGH_320;
        }
        if (src.localUri != null && !src.localUri.isEmpty()) {
            String localUri = src.localUri;
            boolean localExists = false;
            try {
                if (localUri.startsWith("/")) {      // 绝对路径
                    File file = new File(localUri);
                    // A local file counts only if it is a regular file with a length above zero.
                    localExists = file.isFile() && file.length() > 0L;
                } else {
                    Uri parsed = Uri.parse(localUri);
                    if ("file".equalsIgnoreCase(parsed.getScheme()) && parsed.getPath() != null) {
                        File file = new File(parsed.getPath());
                        localExists = file.isFile() && file.length() > 0L;
                    } else if (context != null && "content".equalsIgnoreCase(parsed.getScheme())) {
                        AssetFileDescriptor probe = context.getContentResolver().openAssetFileDescriptor(parsed, "r");
                        boolean available = (probe != null);
                        if (probe != null) probe.close();
                        localExists = available;
                    }
                }
            } catch (Throwable ignored) {
                // 本地 URI 无法访问时按不存在处理，继续走下载文件或远端解析。
            }
            if (localExists) {
                // Absolute paths are turned into a file URI for playback, while the raw localUri
                // is still passed as the last PlayStream argument.
                String playableUri = src.localUri.startsWith("/")
                        ? Uri.fromFile(new File(src.localUri)).toString() : src.localUri;
                return LoadResult.success(new MusicModels.PlayStream(playableUri, q, guessExtension(playableUri),
                        q.bitrateKbps, (int) (src.durationMs / 1000L), false, null, 0, true, src.localUri));
            }
        }
        // A completed download for the track's id is the second choice and must also be a
        // non-empty regular file.
        DownloadManager downloadManager = App.instance != null ? App.instance.downloader : null;
        if (downloadManager != null) {
            String completedPath = downloadManager.getCompletedFilePath(src.canonicalId);
            if (completedPath != null && !completedPath.isEmpty()) {
                File completedFile = new File(completedPath);
                if (completedFile.isFile() && completedFile.length() > 0) {
                    return LoadResult.success(new MusicModels.PlayStream(Uri.fromFile(completedFile).toString(), q,
                            guessExtension(completedPath), q.bitrateKbps, (int) (src.durationMs / 1000L),
                            false, null, 0, true, completedPath));
                }
            }
        }
        String key = buildCacheKey(src, q);
        long now = clock.getAsLong();

        if (!force) {
            CacheEntry cached = cache.get(key);
            if (cached != null) {
                if (cached.isFresh(now)) {
                    MusicModels.PlayStream fresh = cached.stream;
                    // 源已熔断或不在健康列表里时，不再用它的缓存链接。
                    boolean usable;
                    List<MusicModels.SourceHealthSnapshot> health;
                    // Health is checked only for a real remote source id. Blank, "local" and
                    // "offline" ids, a missing repository, or a null or empty health list all
                    // count as usable.
                    if (source != null && fresh.internalSourceId != null && !fresh.internalSourceId.isEmpty()
                            && !"local".equals(fresh.internalSourceId)
                            && !"offline".equals(fresh.internalSourceId)
                            && (health = source.getSourceHealth()) != null && !health.isEmpty()) {
                        // Once a health list is present, a source missing from it is unusable; a
                        // listed source is usable unless its state equals "TRIPPED" in any letter
                        // case.
                        usable = false;
                        for (MusicModels.SourceHealthSnapshot snapshot : health) {
                            if (snapshot != null && fresh.internalSourceId.equals(snapshot.sourceId)) {
                                usable = !"TRIPPED".equalsIgnoreCase(snapshot.state);
                                break;
                            }
                        }
                    } else {
                        usable = true;
                    }
                    if (usable) {
                        // fromCache is set when the offline store now holds this track at the
                        // stream's quality, even if it did not when the entry was stored.
                        boolean nowOffline = offlineStore != null && offlineStore.isCached(src.canonicalId, fresh.quality);
                        return LoadResult.success(nowOffline || fresh.fromCache
                                ? fresh.withFromCache(true) : fresh);
                    }
                }
                // 缓存过期或源不可用：只在仍是这条旧条目时移除，再走后端重新解析。
                cache.remove(key, cached);
            }
        } else {
            // Forcing drops cached entries for every quality of the track; the exact key is then
            // removed as well, in case it does not start with that prefix.
            invalidateTrack(src);
            cache.remove(key);
        }

        if (source == null) {
            return LoadResult.failure(3);
        }

        LoadResult<MusicModels.PlayStream> result = source.resolvePlayStream(src, q);
        // Only a success with a non-empty URL is cached. Any other result is returned unchanged
        // and leaves the cache untouched.
        if (result.isSuccess() && result.value != null && !result.value.url.isEmpty()) {
            // storedAt is read after the remote call, so the entry's age counts from when the
            // result arrived.
            long storedAt = clock.getAsLong();
            MusicModels.PlayStream stream = result.value.withFromCache(offlineStore != null
                    && offlineStore.isCached(src.canonicalId, result.value.quality));
            if (cache.size() >= CACHE_SOFT_LIMIT) {
                // With 48 or more entries, stale ones are purged first; only if 64 or more still
                // remain is the map cleared, before the new entry is put.
                cache.entrySet().removeIf(e -> !e.getValue().isFresh(storedAt));
                if (cache.size() >= CACHE_HARD_LIMIT) {
                    cache.clear();
                }
            }
            cache.put(key, new CacheEntry(stream, storedAt));
            return LoadResult.success(stream);
        }
        return result;
    }

    /**
     * 从 URL/文件名中推断音频容器扩展名，推断不出时默认 mp3。
     */
    public static String guessExtension(String url) {
        // "…/song.FLAC?x=1" gives "flac". A last path segment with no dot, or ending in a dot, gives "mp3".
        if (url == null) {
            return "mp3";
        }
        int q = url.indexOf('?');
        String path = q >= 0 ? url.substring(0, q) : url;
        int dot = path.lastIndexOf('.');
        // The dot must also come after the last slash, so "/a.b/file" gives "mp3".
        if (dot < 0 || dot >= path.length() - 1 || dot < path.lastIndexOf('/')) {
            return "mp3";
        }
        return path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static void saveLastPosition(int index, long positionMs) {
        AppSettings settings = getAppSettings();
        if (settings == null) return;
        // Nothing is queued when settings are unavailable; the write itself happens on the IO
        // executor.
        AppExecutors.ioExecutor.execute(new PlaybackStateSaveTask(settings, index, 0, positionMs));
    }

    public static void saveQueue(int index, long positionMs, List<MusicModels.CanonicalTrack> queue) {
        // Kind 1 writes the queue through the DAO and then updates settings, each behind its own
        // null check.
        AppExecutors.ioExecutor.execute(new PlaybackStateSaveTask(queue, index, 1, positionMs));
    }

    public static MusicRepository getSourceRouter() {
        App app = App.instance;
        return app == null ? null : app.playbackController;
    }

    public static MusicDao getMusicDao() {
        App app = App.instance;
        return app == null || app.database == null ? null : app.database.musicDao();
    }

    public static AppSettings getAppSettings() {
        App app = App.instance;
        return app == null ? null : app.settings;
    }

    public static File siblingFile(File source, String suffix) {
        // Returns null for a file without a parent. Otherwise the last extension is replaced by
        // suffix, e.g. "song.mp3" with ".lrc" gives "song.lrc"; a name like ".cfg" keeps its whole
        // name because dot must be above 0.
        if (source.getParentFile() == null) return null;
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return new File(source.getParentFile(), base + suffix);
    }

    public static TrackCanonicalEntity toTrackEntity(MusicModels.CanonicalTrack track) {
        // Each call stamps the entity with the current wall-clock time.
        return new TrackCanonicalEntity(track.canonicalId, track.title, track.artist, track.album,
                track.versionTag.name(), track.durationMs, track.coverUrl, track.localUri, System.currentTimeMillis());
    }

    /** 解析后的播放流缓存条目，带获取时间戳。 */
    public static final class CacheEntry {
        public final MusicModels.PlayStream stream;
        public final long fetchedAtMs;

        public CacheEntry(MusicModels.PlayStream stream, long fetchedAtMs) {
            this.stream = stream;
            this.fetchedAtMs = fetchedAtMs;
        }

        // 有效判定：URL 非空，且距获取未超过有效期（有 expiresInSec 时取其 80%，最多 4 分钟；否则 3 分钟）。
        private static final long MAX_TTL_MS = 240000L;
        private static final long DEFAULT_TTL_MS = 180000L;
        public final boolean isFresh(long now) {
            if (stream == null || stream.url.isEmpty()) {
                return false;
            }
            // A clock reading earlier than the fetch time counts as stale instead of yielding a
            // negative age.
            if (now < fetchedAtMs) {
                return false;
            }
            long age = now - fetchedAtMs;
            long ttl;
            if (stream.expiresInSec > 0) {
                // e.g. expiresInSec 120 gives 96000 ms, while 600 gives 480000, which is capped to
                // 240000.
                ttl = Math.min(MAX_TTL_MS, stream.expiresInSec * 800L);
            } else {
                ttl = DEFAULT_TTL_MS;
            }
            return age < ttl;
        }
    }
}
