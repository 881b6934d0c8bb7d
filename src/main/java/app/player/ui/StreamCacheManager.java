/*
 * Owns the on-disk audio stream cache and builds Media3 MediaSources for track URLs. The shared
 * instance's constructor schedules CacheTask to open the SimpleCache on the I/O executor. After
 * that, getCache serves the open cache through the volatile activeCache without locking, and
 * reopens it under lock when the configured size changes. createMediaSource reads local files
 * directly, streams HLS over HTTP without caching, and sends other remote streams through
 * CachingDataSourceFactory while caching is enabled.
 */
package app.player.ui;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import app.concurrent.AppExecutors;
import app.ui.ImageLoader;

import com.zalveria.App;
import com.zalveria.data.AppSettings;
import com.zalveria.source.MusicModels;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Manages player stream caching and stream MediaSource creation.
 */
public final class StreamCacheManager {
    public static StreamCacheManager instance;
    public StandaloneDatabaseProvider databaseProvider;
    public final Context context;
    public final AppSettings settings;
    public final File cacheDir;
    public final Object lock = new Object();
    /**
     * The SimpleCache this manager opened; only openCache replaces or releases it, and always
     * under lock.
     */
    public SimpleCache cache;
    /**
     * The size in MB that cache was opened with, or -1 when none is open; getCache compares it to
     * the current setting to decide whether to reopen.
     */
    public volatile int cacheLimitMb = -1;

    /**
     * Last measured cache size in bytes, taken from the cache itself when it is open and from
     * walking cacheDir when it is not.
     */
    public volatile long cacheBytes;
    /** null means the cache is disabled or not open. */
    public volatile SimpleCache activeCache;

    public static synchronized StreamCacheManager getInstance(Context context) {
        if (instance == null) {
            // Prefers the app-wide settings; before App is set up, a standalone AppSettings over
            // the app's files directory is used.
            AppSettings settings = App.instance != null && App.instance.settings != null
                    ? App.instance.settings
                    : new AppSettings(context.getApplicationContext().getFilesDir());
            instance = new StreamCacheManager(context, settings);
        }
        return instance;
    }

    public StreamCacheManager(Context context, AppSettings settings) {
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.cacheDir = new File(this.context.getCacheDir(), "audio_stream_cache");
        // Open the cache (or measure the cache directory) off the calling thread.
        AppExecutors.ioExecutor.execute(new CacheTask(this, 1));
    }

    /**
     * Composes the key that isCached looks up: the trimmed media id, an underscore, then the
     * quality's code. A null id gives an empty prefix and a null quality counts as HIGH_320.
     */
    public static String buildCacheKey(String mediaId, MusicModels.Quality quality) {
        return (mediaId == null ? "" : mediaId.trim())
                + "_"
                + (quality == null ? MusicModels.Quality.HIGH_320 : quality).code;
    }

    public final DefaultDataSource.Factory createDataSourceFactory(Map<String, String> headers) {
        // Connections time out after 8 s and reads after 12 s, and redirects between http and
        // https are followed.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(12000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36");
        // Filters the caller's headers: entries with a null key or value, blank keys and any
        // Cookie header are dropped, and a User-Agent header in any case replaces the default
        // agent. The rest are sent on every request under trimmed keys; e.g. Cookie, " Referer "
        // and User-Agent leave one property, Referer.
        if (headers != null && !headers.isEmpty()) {
            Map<String, String> copied = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                String key = entry.getKey().trim();
                if (key.isEmpty() || "cookie".equalsIgnoreCase(key)) {
                    continue;
                }
                if ("user-agent".equalsIgnoreCase(key)) {
                    httpFactory.setUserAgent(entry.getValue());
                } else {
                    copied.put(key, entry.getValue());
                }
            }
            if (!copied.isEmpty()) {
                httpFactory.setDefaultRequestProperties(copied);
            }
        }
        // DefaultDataSource hands http(s) URIs to the wrapped factory and serves other schemes
        // itself, so every network open passes through UrlLoggingDataSource.
        return new DefaultDataSource.Factory(context, new UrlLoggingDataSourceFactory(httpFactory));
    }

    public final MediaSource createMediaSource(String url, String sourceKind, String cacheKey, Map<String, String> headers, MediaMetadata metadata) {
        Uri uri = Uri.parse(url);
        // HLS is chosen by the declared kind or by ".m3u8" anywhere in the lower-cased URL, so a
        // path ending in .M3U8 also counts.
        boolean hls = "hls".equalsIgnoreCase(sourceKind) || url.toLowerCase(Locale.ROOT).contains(".m3u8");
        MediaItem.Builder itemBuilder = new MediaItem.Builder()
                .setUri(uri)
                .setMediaId(cacheKey != null ? cacheKey : url);
        // The custom cache key is set only for progressive streams, because HLS never goes through
        // the cache below.
        if (cacheKey != null && !cacheKey.isEmpty() && !hls) {
            itemBuilder.setCustomCacheKey(cacheKey);
        }
        if (hls) {
            itemBuilder.setMimeType("application/x-mpegURL");
        }
        if (metadata != null) {
            itemBuilder.setMediaMetadata(metadata);
        }
        MediaItem item = itemBuilder.build();
        // A file or content scheme, or a path starting with "/", marks the URL as local.
        boolean local = "file".equalsIgnoreCase(uri.getScheme())
                || "content".equalsIgnoreCase(uri.getScheme())
                || url.startsWith("/");

        DataSource.Factory dataSourceFactory;
        // Local sources get neither headers nor caching, HLS gets headers but no caching, and
        // other remote URLs use the cache only while the configured size is above zero.
        if (local) {
            dataSourceFactory = new DefaultDataSource.Factory(context);
        } else if (hls) {
            dataSourceFactory = createDataSourceFactory(headers);
        } else {
            DefaultDataSource.Factory upstream = createDataSourceFactory(headers);
            dataSourceFactory = cacheSizeMb() > 0 ? new CachingDataSourceFactory(this, upstream) : upstream;
        }
        // Allows at least 4 retries of a failed load before the error is reported.
        DefaultLoadErrorHandlingPolicy loadPolicy = new DefaultLoadErrorHandlingPolicy(4);
        if (hls) {
            return new HlsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(loadPolicy)
                    .createMediaSource(item);
        }
        return new DefaultMediaSourceFactory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(loadPolicy)
                .createMediaSource(item);
    }

    /**
     * Must be called while holding lock. A size of zero or less releases any open cache; an open
     * cache at the same size is reused; any other size releases the old cache and builds a new one
     * on cacheDir.
     */
    public final SimpleCache openCache() {
        int sizeMb = cacheSizeMb();
        if (sizeMb <= 0) {
            activeCache = null;
            SimpleCache oldCache = cache;
            if (oldCache != null) {
                try {
                    oldCache.release();
                } catch (Throwable ignored) {
                }
                cache = null;
            }
            cacheLimitMb = -1;
            return null;
        }
        if (cache != null && cacheLimitMb == sizeMb) {
            activeCache = cache;
            return cache;
        }
        // activeCache is cleared first so that the lock-free path in getCache stops returning the
        // cache being released.
        activeCache = null;
        SimpleCache oldCache = cache;
        if (oldCache != null) {
            try {
                oldCache.release();
            } catch (Throwable ignored) {
            }
            cache = null;
        }
        cacheLimitMb = -1;
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            return null;
        }
        try {
            // The evictor limit is at least 16 MiB even when the setting is smaller: e.g. 8 gives
            // 16777216 bytes and 1024 gives 1073741824, while cacheLimitMb still records the
            // setting itself.
            long bytes = Math.max(16L, sizeMb) * 1024L * 1024L;
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(bytes);
            File dir = cacheDir;
            if (databaseProvider == null) {
                databaseProvider = new StandaloneDatabaseProvider(context);
            }
            cache = new SimpleCache(dir, evictor, databaseProvider);
            cacheLimitMb = sizeMb;
            activeCache = cache;
            cacheBytes = Math.max(0L, cache.getCacheSpace());
            return cache;
        } catch (Throwable ignored) {
            cache = null;
            activeCache = null;
            cacheLimitMb = -1;
            return null;
        }
    }

    public final int cacheSizeMb() {
        // Negative settings clamp to 0, which turns caching off; with no settings object the size
        // is 1024 MB.
        return Math.max(0, settings != null ? settings.integer("stream_cache_mb", 1024) : 1024);
    }

    public final SimpleCache getCache() {
        int sizeMb = cacheSizeMb();
        if (sizeMb <= 0) {
            return null;
        }
        // Fast path without locking: the volatile activeCache is returned when it was opened at
        // the current size.
        SimpleCache current = activeCache;
        if (current != null && cacheLimitMb == sizeMb) {
            return current;
        }
        // Otherwise the cache is opened or reopened under lock; a caller that waited then finds
        // the cache already built and openCache reuses it.
        synchronized (lock) {
            return openCache();
        }
    }

    /**
     * True when any bytes are stored under the key buildCacheKey composes; disabled caching, an
     * empty key or a failed lookup all give false.
     */
    public final boolean isCached(String cacheKey, MusicModels.Quality quality) {
        if (cacheSizeMb() <= 0 || cacheKey == null || cacheKey.isEmpty()) {
            return false;
        }
        SimpleCache simpleCache = getCache();
        if (simpleCache == null) {
            return false;
        }
        String key = buildCacheKey(cacheKey, quality);
        try {
            return simpleCache.getCachedBytes(key, 0, Long.MAX_VALUE) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Recursively calculate total size of files. */
    public static long directorySize(File dir) {
        long size = 0;
        // A missing path counts 0, a file counts its length, and a directory counts the sum over
        // its children; an unreadable directory, where listFiles gives null, counts 0.
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            size += directorySize(file);
        }
        return size;
    }

    /** Recursively delete a directory and its contents. */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are removed first because File.delete fails on a non-empty directory; failed
        // deletes are ignored.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    public final long refreshCacheSize() {
        // Uses the open cache's own byte count and falls back to walking cacheDir when none is
        // open, storing the result in cacheBytes before returning it.
        synchronized (StreamCacheManager.this.lock) {
            SimpleCache currentCache = StreamCacheManager.this.cache;
            if (currentCache != null) {
                StreamCacheManager.this.cacheBytes = Math.max(0L, currentCache.getCacheSpace());
                return StreamCacheManager.this.cacheBytes;
            }
            StreamCacheManager.this.cacheBytes = directorySize(StreamCacheManager.this.cacheDir);
            return StreamCacheManager.this.cacheBytes;
        }
    }

    /** DataSource that passes HTTP(S) URLs to {@link ImageLoader#checkUrlSafe} before opening them. */
    public static final class UrlLoggingDataSource implements DataSource {
        public final DataSource upstream;

        public UrlLoggingDataSource(DefaultHttpDataSource upstream) {
            this.upstream = upstream;
        }

        @Override
        public final void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }

        @Override
        public final long open(DataSpec spec) throws IOException {
            Uri uri = spec.uri;
            // A URI without a scheme becomes an empty string, so only http and https, in any
            // letter case, are passed to checkUrlSafe before the upstream opens; other schemes go
            // straight through.
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
            if ("http".equals(scheme) || "https".equals(scheme)) {
                ImageLoader.checkUrlSafe(uri.toString());
            }
            return upstream.open(spec);
        }

        @Override
        public final int read(byte[] buffer, int offset, int length) throws IOException {
            return upstream.read(buffer, offset, length);
        }

        @Override
        public final Uri getUri() {
            return upstream.getUri();
        }

        @Override
        public final Map<String, List<String>> getResponseHeaders() {
            return upstream.getResponseHeaders();
        }

        @Override
        public final void close() throws IOException {
            upstream.close();
        }
    }
}
