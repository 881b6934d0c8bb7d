package app.playback;

import com.zalveria.data.AppDatabase;
import com.zalveria.data.AppSettings;
import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.LyricCacheEntity;
import com.zalveria.data.MusicDao;
import com.zalveria.data.PlayHistoryEntity;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.data.PlaylistTrackEntity;
import com.zalveria.data.SearchHistoryEntity;
import com.zalveria.data.TrackCanonicalEntity;
import com.zalveria.data.TrackSourceRefEntity;
import com.zalveria.source.CircuitBreaker;
import com.zalveria.source.MusicModels.AlbumDetail;
import com.zalveria.source.MusicModels.AlbumSummary;
import com.zalveria.source.MusicModels.ArtistDetail;
import com.zalveria.source.MusicModels.CanonicalTrack;
import com.zalveria.source.MusicModels.Capability;
import com.zalveria.source.MusicModels.ChartDetail;
import com.zalveria.source.MusicModels.ChartSummary;
import com.zalveria.source.MusicModels.DiscoverFeed;
import com.zalveria.source.MusicModels.LyricData;
import com.zalveria.source.MusicModels.PageResult;
import com.zalveria.source.MusicModels.PlayStream;
import com.zalveria.source.MusicModels.PlaylistDetail;
import com.zalveria.source.MusicModels.PlaylistSummary;
import com.zalveria.source.MusicModels.Quality;
import com.zalveria.source.MusicModels.SearchBundle;
import com.zalveria.source.MusicModels.SourceHealthSnapshot;
import com.zalveria.source.MusicModels.TrackCandidate;
import com.zalveria.source.MusicModels.VersionTag;
import com.zalveria.source.MusicSource;
import com.zalveria.source.MusicSourceClient;
import com.zalveria.source.rule.NetworkGuard;
import com.zalveria.source.rule.RulePoolSync;
import com.zalveria.source.rule.SourceRule;

import app.concurrent.AppExecutors;
import app.result.LoadResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.json.JSONArray;

public final class MusicRepository implements Content {
    private static final int TOP_CANDIDATES_TO_PROBE = 2;
    private static final int MAX_CACHE_ENTRIES = 64;

    public static final String[] genreNames = { "", "流行", "轻音乐", "ACG", "摇滚", "原声" };

    public static final class CacheEntry<T> {
        public final T value;
        public final long expiresAtMillis;

        public CacheEntry(T value, long expiresAtMillis) {
            this.value = value;
            this.expiresAtMillis = expiresAtMillis;
        }

        public final boolean isFresh(long nowMs) {
            return nowMs < expiresAtMillis;
        }
    }

    public final MusicDao dao;
    public final AppSettings settings;
    public final CircuitBreaker sourceManager;
    public final RulePoolSync sourceRules;
    public final Supplier<List<MusicSource>> sourcesSupplier;
    public final Supplier<LoadResult<List<CanonicalTrack>>> trackSupplier;
    public final ExecutorService executor;
    public final SearchAggregator searchHelper;
    public final StreamResolver playResolver;
    public final LyricParser lyricService;
    public final MusicProfile recommender;
    public final TrackSearcher discoverService;

    public volatile CacheEntry<DiscoverFeed> discoverCache;
    public CompletableFuture<LoadResult<DiscoverFeed>> pendingDiscover;
    public final AtomicLong refreshCount = new AtomicLong(0L);
    public final AtomicLong seedCounter = new AtomicLong(0L);
    public final AtomicLong interactionCounter = new AtomicLong(0L);
    public final AtomicLong stateVersion = new AtomicLong(0L);
    public final Object stateLock = new Object();
    public final Object discoverLock = new Object();
    public final Object chartsLock = new Object();
    public volatile CacheEntry<List<ChartSummary>> chartsCache;
    public CompletableFuture<LoadResult<List<ChartSummary>>> pendingCharts;
    public volatile long discoverVersion = -1L;
    public final ConcurrentHashMap<String, CacheEntry<PageResult<PlaylistSummary>>> playlistCache =
            new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, CacheEntry<ChartDetail>> chartCache = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, CacheEntry<PlaylistDetail>> playlistDetailCache =
            new ConcurrentHashMap<>();
    public volatile String sourceSignature;

    public MusicRepository(AppDatabase db, AppSettings settings,
                           CircuitBreaker sourceManager,
                           RulePoolSync sourceRules,
                           Supplier sourcesSupplier,
                           Supplier trackSupplier,
                           File sharedCacheDir) {
        MusicDao resolvedDao = db != null ? db.musicDao() : null;
        List<Quality> qualityOrder = StreamResolver.qualityOrder;
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(8, 2L, TimeUnit.MINUTES)).followRedirects(false)
                .followSslRedirects(false).dns(NetworkGuard.dns);
        TimeUnit unit = TimeUnit.MILLISECONDS;
        OkHttpClient client = builder.connectTimeout(2500L, unit).readTimeout(3000L, unit).build();
        androidx.media3.exoplayer.analytics.v_2 streamProbe = new androidx.media3.exoplayer.analytics.v_2(client);
        ThreadPoolExecutor netExecutor = AppExecutors.netExecutor;
        this.dao = resolvedDao;
        this.settings = settings;
        this.sourceManager = sourceManager != null ? sourceManager : new CircuitBreaker();
        this.sourceRules = sourceRules;
        this.sourcesSupplier = sourcesSupplier;
        this.trackSupplier = trackSupplier;
        this.executor = netExecutor;
        this.searchHelper = new SearchAggregator(resolvedDao, this.sourceManager, this.executor);
        this.playResolver = new StreamResolver(resolvedDao, this.sourceManager, sourcesSupplier, streamProbe,
                new TimeSupplier(0));
        this.lyricService = new LyricParser(resolvedDao, this.sourceManager, sourcesSupplier, this.executor);

        File cacheDir = sharedCacheDir != null
                ? sharedCacheDir
                : new File(System.getProperty("java.io.tmpdir"), "xxm_profile");
        this.recommender = new MusicProfile(cacheDir);
        this.discoverService = new TrackSearcher(resolvedDao, this.searchHelper, sourcesSupplier, this.executor);
        this.sourceSignature = buildSourceSignature((List) sourcesSupplier.get());
    }

    public static boolean isSourceDisabled(String sourceId, HashMap<String, Integer> sourcePriorityMap) {
        if (sourceId == null || sourceId.isEmpty()) return false;
        if ("audius".equals(sourceId) || "hearthis".equals(sourceId)) return true;
        Integer priority = sourcePriorityMap.get(sourceId);
        return priority != null && priority.intValue() < 60;
    }

    public static boolean allCandidatesDisabled(CanonicalTrack track, HashMap<String, Integer> sourcePriorityMap) {
        if (track.candidates == null || track.candidates.isEmpty()) return false;
        for (TrackCandidate candidate : track.candidates) {
            if (candidate != null && !isSourceDisabled(candidate.sourceId, sourcePriorityMap)) {
                return false;
            }
        }
        return true;
    }

    public static List<MusicSource> preferSource(String sourceId, List<MusicSource> sources) {
        if (sourceId == null || sourceId.trim().isEmpty() || sources.size() <= 1) return sources;
        String preferred = sourceId.trim();
        ArrayList<MusicSource> ordered = new ArrayList<>(sources.size());
        for (MusicSource source : sources) {
            if (preferred.equals(source.getSourceId())) ordered.add(source);
        }
        for (MusicSource source : sources) {
            if (!preferred.equals(source.getSourceId())) ordered.add(source);
        }
        return ordered;
    }

    public static <T> void putCached(ConcurrentHashMap<String, CacheEntry<T>> cache,
                                     String key, CacheEntry<T> entry) {
        if (cache.size() >= MAX_CACHE_ENTRIES) {
            long nowMs = System.currentTimeMillis();
            cache.entrySet().removeIf(e -> !e.getValue().isFresh(nowMs));
            if (cache.size() >= MAX_CACHE_ENTRIES) {
                cache.clear();
            }
        }
        cache.put(key, entry);
    }

    // Takes up to four charts, round-robin across sources, rotated by the seed.
    public static List<ChartSummary> pickChartSample(long seed, ArrayList<ChartSummary> charts) {
        if (charts.isEmpty()) return Collections.emptyList();
        LinkedHashMap<String, List<ChartSummary>> bySource = new LinkedHashMap<>();
        for (ChartSummary chart : charts) {
            if (chart != null) {
                bySource.computeIfAbsent(chart.sourceId, k -> new ArrayList<>()).add(chart);
            }
        }
        if (bySource.isEmpty()) return Collections.emptyList();
        ArrayList<List<ChartSummary>> groups = new ArrayList<>(bySource.values());
        if (groups.size() > 1 && seed != 0L) {
            Collections.rotate(groups, -(int) Math.floorMod(seed, (long) groups.size()));
        }
        long round = Math.floorDiv(seed, (long) Math.max(1, groups.size()));
        ArrayList<ChartSummary> picked = new ArrayList<>(4);
        int index = 0;
        boolean progressed;
        do {
            progressed = false;
            for (List<ChartSummary> group : groups) {
                if (picked.size() >= 4) break;
                if (index < group.size()) {
                    picked.add(group.get((int) Math.floorMod(index + round, (long) group.size())));
                    progressed = true;
                }
            }
            index++;
        } while (progressed && picked.size() < 4);
        return picked;
    }

    public static void sortByPriority(ArrayList items, List<MusicSource> sources, SourceIdMapper mapper) {
        if (items.size() > 1 && !sources.isEmpty()) {
            HashMap<String, Integer> priorities = new HashMap<>(sources.size());
            HashMap<String, Integer> order = new HashMap<>(sources.size());
            for (int i = 0; i < sources.size(); i++) {
                priorities.put(sources.get(i).getSourceId(), sources.get(i).getPriority());
                order.put(sources.get(i).getSourceId(), i);
            }
            items.sort(new TrackComparator(mapper, priorities, order, 0));
        }
    }

    public static LoadResult<SearchBundle> awaitResult(Future<LoadResult<SearchBundle>> fut, long deadlineMs) {
        if (fut == null) return null;
        try {
            if (fut.isDone()) return fut.get();
            long remainMs = deadlineMs - System.currentTimeMillis();
            if (remainMs <= 0L) {
                fut.cancel(true);
                return null;
            }
            return fut.get(remainMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            fut.cancel(true);
            return null;
        } catch (Exception ignored) {
            fut.cancel(true);
            return null;
        }
    }

    public static String buildSourceSignature(List<MusicSource> sources) {
        if (sources == null || sources.isEmpty()) return "";
        ArrayList<String> parts = new ArrayList<>(sources.size());
        for (MusicSource src : sources) {
            if (src == null) continue;
            int version = 0;
            if (src instanceof MusicSourceClient) {
                SourceRule rule = ((MusicSourceClient) src).config;
                if (rule != null) version = rule.version;
            }
            parts.add(src.getSourceId() + ":" + version + ":" + src.getPriority());
        }
        Collections.sort(parts);
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(';');
            sb.append(part);
        }
        return sb.toString();
    }

    public static String cacheKey(String sourceId, String id) {
        return (sourceId == null ? "" : sourceId.trim()) + "\u0000" + (id == null ? "" : id.trim());
    }

    // Runs the tasks in parallel; once a usable result arrives, waits at most graceMs more for the rest.
    public final List<LoadResult> collectResults(ArrayList<Callable> tasks, long timeoutMs, long graceMs,
                                                 NonEmptyFilter filter) throws InterruptedException {
        if (tasks.isEmpty()) {
            return Collections.emptyList();
        }
        ExecutorCompletionService service = new ExecutorCompletionService<>(executor);
        ArrayList<Future> futures = new ArrayList<>(tasks.size());
        for (Callable task : tasks) {
            futures.add(service.submit(task));
        }
        long hardDeadline = System.currentTimeMillis() + timeoutMs;
        int pending = futures.size();
        ArrayList<LoadResult> results = new ArrayList<>(futures.size());
        boolean graceStarted = false;
        long deadline = hardDeadline;
        try {
            while (pending > 0) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0L) break;
                Future future = service.poll(remaining, TimeUnit.MILLISECONDS);
                if (future == null) break;
                pending--;
                try {
                    LoadResult result = (LoadResult) future.get();
                    if (result == null) continue;
                    results.add(result);
                    Object data;
                    if (graceStarted || graceMs <= 0L || !result.isSuccess() || (data = result.value) == null
                            || !filter.test(data)) {
                        continue;
                    }
                    deadline = Math.min(hardDeadline, System.currentTimeMillis() + graceMs);
                } catch (Exception ignored) {
                    continue;
                }
                graceStarted = true;
            }
        } catch (Throwable t) {
            for (Future future : futures) {
                if (!future.isDone()) future.cancel(true);
            }
            throw t;
        }
        for (Future future : futures) {
            if (!future.isDone()) future.cancel(true);
        }
        return results;
    }

    public final boolean isFavorite(String canonicalId) {
        boolean favorite = false;
        if (dao != null && canonicalId != null && !canonicalId.isEmpty()) {
            PlaylistEntity favoritePlaylist = dao.getFavoritePlaylist();
            if (favoritePlaylist != null && dao.countTrackInPlaylist(favoritePlaylist.id, canonicalId) > 0) {
                favorite = true;
            }
        }
        return favorite;
    }

    public final Set<String> getFavoriteIds() {
        if (dao == null) return Collections.emptySet();
        PlaylistEntity favoritePlaylist = dao.getFavoritePlaylist();
        if (favoritePlaylist == null) return Collections.emptySet();
        List<TrackCanonicalEntity> tracks = dao.getTracksInPlaylist(favoritePlaylist.id);
        if (tracks == null || tracks.isEmpty()) return Collections.emptySet();
        HashSet<String> ids = new HashSet<>(tracks.size());
        for (TrackCanonicalEntity track : tracks) ids.add(track.canonicalId);
        return ids;
    }

    public final Map<String, Long> getPlayHistoryMap() {
        if (dao == null) return Collections.emptyMap();
        List<PlayHistoryEntity> history = dao.getAllHistory();
        if (history == null || history.isEmpty()) return Collections.emptyMap();
        HashMap<String, Long> map = new HashMap<>(history.size());
        for (PlayHistoryEntity h : history) {
            map.put(h.canonicalId, h.lastPlayedAt);
        }
        return map;
    }

    public final LoadResult<LyricData> fetchLyrics(CanonicalTrack track) {
        LyricParser lyricService = this.lyricService;
        if (track == null || track.canonicalId.isEmpty()) {
            return LoadResult.failure(4);
        }
        MusicDao lyricDao = lyricService.dao;
        LyricCacheEntity lyricCache;
        int offsetMs;
        if (lyricDao != null && (lyricCache = lyricDao.getLyricCache(track.canonicalId)) != null) {
            offsetMs = lyricCache.offsetMs;
            LyricData cached = LyricParser.parse(track.canonicalId, lyricCache.lrcText, lyricCache.tlyricText,
                    lyricCache.romalrcText, lyricCache.yrcText, offsetMs);
            if (!cached.isEmpty()) {
                return LoadResult.success(cached);
            }
        } else {
            offsetMs = 0;
        }
        List<MusicSource> sources = lyricService.candidatesSupplier.get();
        HashMap<String, MusicSource> sourceById = new HashMap<>();
        if (sources != null) {
            for (MusicSource source : sources) {
                if (source != null) sourceById.put(source.getSourceId(), source);
            }
        }
        LinkedHashMap<String, String> remoteIds = new LinkedHashMap<>();
        for (TrackCandidate candidate : track.candidates) {
            if (!candidate.sourceId.isEmpty() && !candidate.remoteTrackId.isEmpty()
                    && !"local".equals(candidate.sourceId)) {
                remoteIds.putIfAbsent(candidate.sourceId, candidate.remoteTrackId);
            }
        }
        if (lyricDao != null) {
            List<TrackSourceRefEntity> refs = lyricDao.getSourceRefsForTrack(track.canonicalId);
            if (refs != null) {
                for (TrackSourceRefEntity ref : refs) {
                    remoteIds.putIfAbsent(ref.sourceId, ref.remoteTrackId);
                }
            }
        }
        List<MusicSource> lyricSources = lyricService.musicSource.rankSources(sources, Capability.LYRIC);
        ExecutorService lyricExecutor = lyricService.executor;
        if (!track.title.isEmpty()) {
            TrackKey key = TrackKey.fromCanonical(track);
            String query = track.artist.isEmpty() ? track.title : track.title + " " + track.artist;
            ArrayList<MusicSource> searchable = new ArrayList<>();
            for (MusicSource source : lyricSources) {
                if (!remoteIds.containsKey(source.getSourceId())
                        && source.getCapabilities().contains(Capability.SEARCH)) {
                    searchable.add(source);
                }
            }
            if (!searchable.isEmpty()) {
                // Look up remote ids on sources that do not know this track yet.
                ArrayList searchTasks = new ArrayList<>(searchable.size());
                for (MusicSource source : searchable) {
                    searchTasks.add(new TrackMatchTask(lyricService, source, query, key, track));
                }
                try {
                    Iterator iterator = lyricExecutor.invokeAll(searchTasks, 5000L, TimeUnit.MILLISECONDS).iterator();
                    while (iterator.hasNext()) {
                        Future future = (Future) iterator.next();
                        if (!future.isDone() || future.isCancelled()) continue;
                        try {
                            Map.Entry entry = (Map.Entry) future.get();
                            if (entry != null) {
                                remoteIds.putIfAbsent((String) entry.getKey(), (String) entry.getValue());
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        ArrayList fetchTasks = new ArrayList<>();
        for (MusicSource source : lyricSources) {
            String remoteId = remoteIds.get(source.getSourceId());
            if (remoteId != null && !remoteId.isEmpty()) {
                fetchTasks.add(new LyricFetchTask(lyricService, source, remoteId, track));
            }
        }
        if (fetchTasks.isEmpty()) {
            return LoadResult.failure(4);
        }
        ArrayList<LyricData> fetched = new ArrayList<>();
        Iterator iterator;
        try {
            iterator = lyricExecutor.invokeAll(fetchTasks, 8500L, TimeUnit.MILLISECONDS).iterator();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return LoadResult.failure(6);
        }
        while (iterator.hasNext()) {
            Future future = (Future) iterator.next();
            if (!future.isDone() || future.isCancelled()) continue;
            try {
                LyricData data = (LyricData) future.get();
                if (data != null && !data.isEmpty()) {
                    fetched.add(data);
                }
            } catch (Exception ignored) {
            }
        }
        if (fetched.isEmpty()) {
            return LoadResult.failure(4);
        }
        // Prefer word timing and translations; penalize lyrics that end far before the track does.
        LyricData best = null;
        int bestScore = Integer.MIN_VALUE;
        for (LyricData data : fetched) {
            long durationMs = track.durationMs;
            int score;
            if (data != null && !data.isEmpty()) {
                boolean hasLines = !data.lines.isEmpty();
                boolean hasTranslation = data.hasTranslation;
                boolean hasExtra = hasTranslation || data.hasRomanization;
                boolean hasWordTiming = data.hasWordTiming;
                int base;
                if (hasWordTiming && hasExtra) {
                    base = 400;
                } else if (hasWordTiming) {
                    base = 300;
                } else if (hasLines && hasExtra) {
                    base = 200;
                } else if (hasLines) {
                    base = 100;
                } else {
                    base = 20;
                }
                if (hasTranslation && data.hasRomanization) {
                    base += 20;
                }
                score = Math.min(30, data.lines.size()) + base;
                if (durationMs > 60000L && data.lines.size() >= 2) {
                    long lastStartMs = data.lines.get(data.lines.size() - 1).startMs;
                    if (durationMs > 120000L && lastStartMs < 20000L) {
                        score = -500;
                    } else if (lastStartMs < Math.round(durationMs * 0.25) && lastStartMs < 45000L) {
                        score -= 220;
                    }
                }
            } else {
                score = -1000;
            }
            if (score > bestScore) {
                best = data;
                bestScore = score;
            }
        }
        if (best != null && bestScore >= 0) {
            LyricData adjusted = offsetMs != 0 ? best.withOffset(offsetMs) : best;
            if (lyricDao != null) {
                lyricDao.upsertLyricCache(new LyricCacheEntity(track.canonicalId, adjusted.rawLrc,
                        adjusted.rawTlyric, adjusted.rawRomalrc, adjusted.rawYrc, adjusted.offsetMs,
                        System.currentTimeMillis()));
            }
            return LoadResult.success(adjusted);
        }
        return LoadResult.failure(4);
    }

    public final void upsertTrack(long now, CanonicalTrack track) {
        if (dao == null || track == null || track.canonicalId.isEmpty()) return;
        TrackCanonicalEntity existing = dao.findTrackById(track.canonicalId);
        String uri = track.localUri.isEmpty() && existing != null && existing.localUri != null
                ? existing.localUri
                : track.localUri;
        dao.upsertTrack(new TrackCanonicalEntity(
                track.canonicalId,
                track.title,
                track.artist,
                track.album,
                track.versionTag.name(),
                track.durationMs,
                track.coverUrl,
                uri,
                now));
    }

    public final void recordPlay(String canonicalId, int action) {
        if (canonicalId == null || canonicalId.isEmpty() || action == 0) return;

        String artist = "";
        if (dao != null) {
            TrackCanonicalEntity track = dao.findTrackById(canonicalId);
            if (track != null && track.artist != null) {
                artist = track.artist;
            }
            if (action == 4 || action == 3) {
                long now = System.currentTimeMillis();
                PlayHistoryEntity existing = dao.getPlayHistory(canonicalId);
                if (existing == null || now - existing.lastPlayedAt > 30000L) {
                    long duration = track != null ? track.durationMs : 0L;
                    dao.recordPlay(canonicalId, now, duration > 0L ? duration : 0L);
                }
            }
        }
        recommender.recordFeedback(canonicalId, artist, action);
        interactionCounter.incrementAndGet();
    }

    public final LoadResult<List<CanonicalTrack>> refreshRecommendations() {
        refreshCount.incrementAndGet();
        seedCounter.incrementAndGet();
        synchronized (discoverLock) {
            discoverCache = null;
            discoverVersion = -1L;
        }
        return buildRankedTracks();
    }

    public final void recordSourceFailure(CanonicalTrack track, String sourceId) {
        String canonicalId = track != null ? track.canonicalId : "";
        StreamResolver playResolver = this.playResolver;
        if (canonicalId != null && !canonicalId.isEmpty()) {
            String prefix = canonicalId.concat(":");
            ((AbstractMap) playResolver.sourceFailures).keySet().removeIf(new KeyPrefixFilter(prefix, 0));
        }
        if (sourceId != null) {
            String trimmed = sourceId.trim();
            if (!trimmed.isEmpty() && !"local".equals(trimmed) && !"offline".equals(trimmed)) {
                playResolver.sourceProvider.recordFailure(trimmed, 3, 10L);
                if (canonicalId != null && !canonicalId.isEmpty()) {
                    playResolver.markFailed(canonicalId, trimmed);
                    playResolver.cooldownUntil.put(StreamResolver.cacheKey(canonicalId, trimmed),
                            playResolver.clock.getAsLong() + 300000L);
                }
            }
        }
    }

    public final LoadResult<PlayStream> resolvePlayStream(CanonicalTrack track, Quality requestedQuality) {
        StreamResolver playResolver = this.playResolver;
        if (track == null) {
            return LoadResult.failure(4);
        }
        Quality quality = requestedQuality == null ? Quality.HIGH_320 : requestedQuality;
        MusicDao resolverDao = playResolver.musicDao;
        LoadResult result = null;
        String localUri = track.localUri;
        if (!localUri.isEmpty() && (localUri.startsWith("content://") || new File(localUri).isFile())) {
            Map<String, String> headers = Collections.emptyMap();
            result = LoadResult.success(new PlayStream(localUri, quality, "local", quality.bitrateKbps,
                    (int) (track.durationMs / 1000L), false, headers, 0, true, localUri, "local"));
        } else if (resolverDao != null && !track.canonicalId.isEmpty()) {
            DownloadTaskEntity download = resolverDao.findCompletedDownloadForTrack(track.canonicalId);
            if (download != null && download.filePath != null && new File(download.filePath).isFile()) {
                Quality downloadedQuality = Quality.fromCode(download.targetQuality);
                Map<String, String> headers = Collections.emptyMap();
                result = LoadResult.success(new PlayStream(download.filePath, downloadedQuality, "offline",
                        downloadedQuality.bitrateKbps, (int) (track.durationMs / 1000L), false, headers, 0, true,
                        download.filePath, "offline"));
            }
        }
        if (result != null) {
            return result;
        }
        String canonicalId = track.canonicalId;
        String streamKey = (canonicalId == null ? "" : canonicalId) + ":" + quality.code;
        StreamResolver.Marker cachedStream = (StreamResolver.Marker) playResolver.sourceFailures.remove(streamKey);
        LongSupplier clock = playResolver.clock;
        if (cachedStream != null && clock.getAsLong() < 0L) {
            throw null;
        }
        List<MusicSource> sources = playResolver.sourcesSupplier.get();
        HashMap<String, MusicSource> sourceById = new HashMap<>();
        if (sources != null) {
            for (MusicSource source : sources) {
                if (source != null) sourceById.put(source.getSourceId(), source);
            }
        }
        LinkedHashMap<String, StreamResolver.ResolveRequest> refs = new LinkedHashMap<>();
        if (resolverDao != null && !track.canonicalId.isEmpty()) {
            List<TrackSourceRefEntity> stored = resolverDao.getSourceRefsForTrack(track.canonicalId);
            if (stored != null) {
                for (TrackSourceRefEntity entity : stored) {
                    String refKey = entity.sourceId + ":" + entity.remoteTrackId;
                    String qualitiesJson = entity.qualitiesJson;
                    List<Quality> qualities;
                    if (qualitiesJson != null && !qualitiesJson.trim().isEmpty()) {
                        try {
                            JSONArray array = new JSONArray(qualitiesJson);
                            ArrayList<Quality> parsed = new ArrayList<>(array.length());
                            for (int i = 0; i < array.length(); i++) {
                                parsed.add(Quality.fromCode(array.optString(i, "")));
                            }
                            qualities = parsed;
                        } catch (Exception ignored) {
                            qualities = Collections.emptyList();
                        }
                    } else {
                        qualities = Collections.emptyList();
                    }
                    refs.put(refKey, new StreamResolver.ResolveRequest(entity.sourceId, entity.remoteTrackId, qualities,
                            entity.lastOkAt, entity.failStreak, false));
                }
            }
        }
        for (TrackCandidate candidate : track.candidates) {
            if (!candidate.sourceId.isEmpty() && !candidate.remoteTrackId.isEmpty()
                    && !"local".equals(candidate.sourceId)) {
                String refKey = candidate.sourceId + ":" + candidate.remoteTrackId;
                StreamResolver.ResolveRequest existing = refs.get(refKey);
                if (existing != null && !candidate.isPreviewOnly) {
                    continue;
                }
                long lastOkAt = existing != null ? existing.lastUsedMs : 0L;
                int failStreak = existing != null ? existing.failureCount : 0;
                refs.put(refKey, new StreamResolver.ResolveRequest(candidate.sourceId, candidate.remoteTrackId,
                        candidate.qualities, lastOkAt, failStreak, candidate.isPreviewOnly));
            }
        }
        ArrayList<StreamResolver.ResolveRequest> ordered = new ArrayList<>(refs.values());
        HashSet<String> tried = new HashSet<>();
        ordered.sort(new TrackComparator(playResolver, sourceById, quality, 1));
        CircuitBreaker breaker = playResolver.sourceProvider;
        for (StreamResolver.ResolveRequest ref : ordered) {
            if (ref.allowFallback) continue;
            MusicSource source = sourceById.get(ref.sourceKey);
            if (source != null && source.getCapabilities().contains(Capability.PLAY)) {
                if (playResolver.isCoolingDown(track.canonicalId, source.getSourceId())) {
                    tried.add(source.getSourceId());
                    continue;
                }
                if (!breaker.isAvailable(source.getSourceId())) {
                    continue;
                }
                tried.add(source.getSourceId());
                PlayStream stream = playResolver.resolve(track, ref, source, quality);
                if (stream != null) {
                    return LoadResult.success(stream);
                }
            }
        }
        // No known source worked: search the remaining sources for a matching track.
        PlayStream resolved = null;
        if (sources != null && !sources.isEmpty() && !track.title.isEmpty()) {
            TrackKey key = TrackKey.fromCanonical(track);
            String query = track.artist.isEmpty() ? track.title : track.title + " " + track.artist;
            searchLoop:
            for (MusicSource source : breaker.rankSources(sources, Capability.SEARCH)) {
                String sourceId = source.getSourceId();
                if (tried.contains(sourceId) || playResolver.isCoolingDown(track.canonicalId, sourceId)
                        || !source.getCapabilities().contains(Capability.PLAY)
                        || !breaker.tryAcquireProbe(1500L, sourceId)) {
                    continue;
                }
                long startMs = clock.getAsLong();
                LoadResult searchResult;
                try {
                    searchResult = source.search(query, 1, "song");
                    long elapsed = Math.max(1L, clock.getAsLong() - startMs);
                    if (searchResult.isSuccess()) {
                        breaker.recordSuccess(elapsed, sourceId);
                    } else {
                        breaker.recordFailure(sourceId, searchResult.code, elapsed);
                    }
                } finally {
                    breaker.releaseProbe(sourceId);
                }
                if (!searchResult.isSuccess() || searchResult.value == null) continue;
                ArrayList<TrackCandidate> matches = new ArrayList<>();
                for (TrackCandidate candidate : ((SearchBundle) searchResult.value).candidates) {
                    if (candidate == null || candidate.isPreviewOnly
                            || !key.matches(TrackKey.fromCandidate(candidate))) {
                        continue;
                    }
                    if (SearchAggregator.isDurationClose(track.durationMs, candidate.durationMs)) {
                        matches.add(candidate);
                    }
                }
                if (matches.isEmpty()) continue;
                matches.sort(new androidx.media3.datasource.cache.a_2(8));
                for (TrackCandidate candidate : matches) {
                    PlayStream stream = playResolver.resolve(track,
                            new StreamResolver.ResolveRequest(candidate.sourceId, candidate.remoteTrackId,
                                    candidate.qualities, 0L, 0, candidate.isPreviewOnly), source, quality);
                    if (stream == null) continue;
                    String trackId = track.canonicalId;
                    if (resolverDao != null && trackId != null && !trackId.isEmpty()) {
                        JSONArray array = new JSONArray();
                        for (Quality q : candidate.qualities) {
                            array.put(q.code);
                        }
                        TrackSourceRefEntity existing = resolverDao.findSourceRef(candidate.sourceId,
                                candidate.remoteTrackId);
                        TrackSourceRefEntity ref = new TrackSourceRefEntity(trackId, candidate.sourceId,
                                candidate.remoteTrackId, array.toString(), candidate.confidence, clock.getAsLong(), 0);
                        if (existing != null) {
                            ref.id = existing.id;
                        }
                        resolverDao.upsertSourceRef(ref);
                    }
                    resolved = stream;
                    break searchLoop;
                }
            }
        }
        return resolved != null ? LoadResult.success(resolved) : LoadResult.failure(3);
    }

    public final LoadResult search(String query, int page, String type) {
        final String safeQuery = query == null ? "" : query.trim();
        if (safeQuery.isEmpty()) {
            return LoadResult.success(new SearchBundle(
                    "",
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    false,
                    Math.max(1, page)));
        }
        if (page <= 1 && dao != null) {
            dao.upsertSearchHistory(new SearchHistoryEntity(safeQuery, System.currentTimeMillis()));
        }
        if (page <= 1) {
            interactionCounter.incrementAndGet();
        }
        final String safeType = type == null || type.trim().isEmpty()
                ? "all"
                : type.trim().toLowerCase(Locale.ROOT);
        final int safePage = Math.max(1, page);
        final List<MusicSource> sources = sourcesSupplier.get();
        if ("song".equals(safeType)) {
            return searchHelper.search(sources, safeQuery, safePage);
        }
        if ("playlist".equals(safeType) || "artist".equals(safeType) || "album".equals(safeType)) {
            return searchSources(sources, safeQuery, safeType, safePage);
        }

        ExecutorService exec = executor;
        Future songFut = exec.submit(new SourceSearchTask(this, sources, safeQuery, safePage, 1));
        Future playlistFut = exec.submit(new SearchTask(this, sources, safeQuery, 0));
        Future artistFut = exec.submit(new SearchTask(this, sources, safeQuery, 1));
        Future albumFut = exec.submit(new SearchTask(this, sources, safeQuery, 2));

        LoadResult<SearchBundle> songRes = awaitResult(songFut, System.currentTimeMillis() + 9500L);
        long sideDeadlineMs = System.currentTimeMillis() + 2200L;
        LoadResult<SearchBundle> playRes = awaitResult(playlistFut, sideDeadlineMs);
        LoadResult<SearchBundle> artRes = awaitResult(artistFut, sideDeadlineMs);
        LoadResult<SearchBundle> albRes = awaitResult(albumFut, sideDeadlineMs);

        if (songRes != null && !songRes.isSuccess()
                && (playRes == null || !playRes.isSuccess())
                && (artRes == null || !artRes.isSuccess())
                && (albRes == null || !albRes.isSuccess())) {
            return LoadResult.failure(songRes.code);
        }

        List<CanonicalTrack> songs = songRes != null && songRes.isSuccess() && songRes.value != null
                ? songRes.value.songs : Collections.emptyList();
        List<TrackCandidate> candidates = songRes != null && songRes.isSuccess() && songRes.value != null
                ? songRes.value.candidates : Collections.emptyList();
        List<PlaylistSummary> playlists = playRes != null && playRes.isSuccess() && playRes.value != null
                ? playRes.value.playlists : Collections.emptyList();
        List<ArtistDetail> artists = artRes != null && artRes.isSuccess() && artRes.value != null
                ? artRes.value.artists : Collections.emptyList();
        List<AlbumDetail> albums = albRes != null && albRes.isSuccess() && albRes.value != null
                ? albRes.value.albums : Collections.emptyList();
        boolean hasMore = songRes != null && songRes.isSuccess() && songRes.value != null && songRes.value.hasMore;

        return LoadResult.success(new SearchBundle(
                safeQuery, songs, candidates, playlists, artists, albums, hasMore, safePage));
    }

    public final LoadResult<SearchBundle> searchSources(List<MusicSource> sources,
                                                        String query,
                                                        String type,
                                                        int page) {
        List<MusicSource> ranked = sourceManager.rankSources(sources, Capability.SEARCH);
        if (ranked.isEmpty()) {
            return LoadResult.success(new SearchBundle(
                    query,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    false,
                    page));
        }
        ArrayList<Callable> tasks = new ArrayList<>(ranked.size());
        for (MusicSource source : ranked) {
            tasks.add(new SourceLoadTask(this, source, query, type, page));
        }
        List<PlaylistSummary> playlists = new ArrayList<>();
        List<ArtistDetail> artists = new ArrayList<>();
        List<AlbumDetail> albums = new ArrayList<>();
        boolean hasMore = false;
        boolean success = false;
        LoadResult<SearchBundle> firstFailure = null;
        try {
            for (LoadResult<SearchBundle> result : collectResults(tasks, 5500L, 2000L, new NonEmptyFilter(2))) {
                if (result != null && result.isSuccess() && result.value != null) {
                    success = true;
                    hasMore = hasMore || result.value.hasMore;
                    playlists.addAll(result.value.playlists);
                    artists.addAll(result.value.artists);
                    albums.addAll(result.value.albums);
                } else if (firstFailure == null && !(result != null && result.isSuccess())) {
                    firstFailure = result;
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return LoadResult.failure(6);
        }
        if (!success && firstFailure != null) {
            return LoadResult.failure(firstFailure.code);
        }
        return LoadResult.success(new SearchBundle(
                query,
                Collections.emptyList(),
                Collections.emptyList(),
                playlists,
                artists,
                albums,
                hasMore,
                page));
    }

    public final boolean toggleFavorite(CanonicalTrack track) {
        if (dao == null || track == null || track.canonicalId.isEmpty()) return false;
        long now = System.currentTimeMillis();
        long favoritePlaylistId = dao.ensureFavoritePlaylist("我喜欢的音乐", now);
        upsertTrack(now, track);
        boolean currentlyFavorite = dao.countTrackInPlaylist(favoritePlaylistId, track.canonicalId) > 0;
        if (currentlyFavorite) {
            dao.deletePlaylistTrack(favoritePlaylistId, track.canonicalId);
            recommender.recordFeedback(track.canonicalId, track.artist, 2);
            interactionCounter.incrementAndGet();
            return false;
        }
        int maxPosition = dao.maxPositionInPlaylist(favoritePlaylistId);
        dao.upsertPlaylistTrack(new PlaylistTrackEntity(
                favoritePlaylistId,
                track.canonicalId,
                maxPosition + 1,
                now));
        recommender.recordFeedback(track.canonicalId, track.artist, 1);
        interactionCounter.incrementAndGet();
        return true;
    }

    public final boolean addTrackToPlaylist(long playlistId, CanonicalTrack track) {
        if (dao == null || track == null || track.canonicalId.isEmpty()) return false;
        PlaylistEntity playlist = dao.getPlaylistById(playlistId);
        if (playlist == null) return false;
        long now = System.currentTimeMillis();
        upsertTrack(now, track);
        if (dao.countTrackInPlaylist(playlistId, track.canonicalId) > 0) return true;
        int maxPos = dao.maxPositionInPlaylist(playlistId);
        dao.upsertPlaylistTrack(new PlaylistTrackEntity(playlistId, track.canonicalId, maxPos + 1, now));
        if ((playlist.coverUrl == null || playlist.coverUrl.isEmpty()) && !track.coverUrl.isEmpty()) {
            playlist.coverUrl = track.coverUrl;
        }
        playlist.updatedAt = now;
        dao.updatePlaylist(playlist);
        recommender.recordFeedback(track.canonicalId, track.artist, 5);
        interactionCounter.incrementAndGet();
        return true;
    }

    public final <T> LoadResult<T> fetchFromSource(MusicSource source, Fetcher<T> fetcher) {
        if (!sourceManager.tryAcquireProbe(2000L, source.getSourceId())) {
            return LoadResult.failure(3);
        }
        LoadResult<T> result = null;
        long startMs = System.currentTimeMillis();
        try {
            result = fetcher.fetch(source);
            long elapsed = Math.max(1L, System.currentTimeMillis() - startMs);
            if (result.isSuccess()) sourceManager.recordSuccess(elapsed, source.getSourceId());
            else sourceManager.recordFailure(source.getSourceId(), result.code, elapsed);
        } catch (Exception e) {
            long elapsed = Math.max(1L, System.currentTimeMillis() - startMs);
            result = LoadResult.fromThrowable(e);
            sourceManager.recordFailure(source.getSourceId(), result.code, elapsed);
        } finally {
            sourceManager.releaseProbe(source.getSourceId());
        }
        return result;
    }

    public final List<CanonicalTrack> buildRecommendations() {
        LinkedHashMap<String, CanonicalTrack> merged = new LinkedHashMap<>();
        for (CanonicalTrack track : getFavoriteTracks()) {
            merged.putIfAbsent(track.canonicalId, track);
        }
        for (CanonicalTrack track : getRecentTracks(30)) {
            merged.putIfAbsent(track.canonicalId, track);
        }
        for (CanonicalTrack track : getLocalTracks()) {
            merged.putIfAbsent(track.canonicalId, track);
        }
        if (dao != null) {
            List<CanonicalTrack> cached = toCanonicalTracks(dao.listRecentCanonicalTracks(60));
            for (CanonicalTrack track : cached) {
                merged.putIfAbsent(track.canonicalId, track);
            }
        }
        long seed = seedCounter.get();
        List<String> keywordBuf = new ArrayList<>(4);
        for (String artist : recommender.topArtistNames(TOP_CANDIDATES_TO_PROBE)) {
            if (artist != null && !artist.trim().isEmpty()) {
                String trimmed = artist.trim();
                if (!keywordBuf.contains(trimmed)) keywordBuf.add(trimmed);
            }
        }
        List<String> searches = getRecentSearches(TOP_CANDIDATES_TO_PROBE);
        for (String s : searches) {
            if (s != null && !s.trim().isEmpty()) {
                String trimmed = s.trim();
                if (!keywordBuf.contains(trimmed)) keywordBuf.add(trimmed);
            }
        }
        String fallback = keywordBuf.isEmpty() ? ""
                : keywordBuf.get((int) Math.floorMod(seed, (long) keywordBuf.size()));
        long deadlineMs = System.currentTimeMillis() + 2200L;
        Future searchFut = fallback.isEmpty() ? null
                : executor.submit(new SearchTask(this, sourcesSupplier.get(), fallback, 3));
        HashMap<String, Integer> sourcePriorityMap = new HashMap<>();
        for (MusicSource source : sourcesSupplier.get()) {
            if (source != null) sourcePriorityMap.put(source.getSourceId(), source.getPriority());
        }
        LoadResult<List<ChartSummary>> chartsResult = getCharts();
        boolean chartsUsed = false;
        if (chartsResult.isSuccess() && chartsResult.value != null && !chartsResult.value.isEmpty()) {
            List<ChartSummary> charts = chartsResult.value;
            ArrayList<ChartSummary> notOpen = new ArrayList<>();
            ArrayList<ChartSummary> open = new ArrayList<>();
            for (ChartSummary chart : charts) {
                if (isSourceDisabled(chart.sourceId, sourcePriorityMap)) open.add(chart);
                else notOpen.add(chart);
            }
            List<ChartSummary> sampled = pickChartSample(seed, notOpen);
            chartsUsed = mergeChartTracks(sampled, merged) > 0;
            int eligibleCount = 0;
            for (CanonicalTrack track : merged.values()) {
                if (track == null || track.durationMs != 0 && track.durationMs < 60000) continue;
                VersionTag tag = track.versionTag != null ? track.versionTag : VersionTag.ORIGINAL;
                if (tag != VersionTag.ORIGINAL) continue;
                if (allCandidatesDisabled(track, sourcePriorityMap) && !track.favorite) continue;
                eligibleCount++;
            }
            if (!chartsUsed && eligibleCount < 15 && !open.isEmpty()) {
                mergeChartTracks(pickChartSample(seed, open), merged);
            }
        }
        if (searchFut != null) {
            LoadResult<SearchBundle> fallbackRes = awaitResult(searchFut, deadlineMs);
            if (fallbackRes != null && fallbackRes.isSuccess() && fallbackRes.value != null) {
                for (CanonicalTrack track : fallbackRes.value.songs) {
                    merged.putIfAbsent(track.canonicalId, track);
                }
            }
        }
        Collection<CanonicalTrack> allMerged = merged.values();
        if (allMerged == null || allMerged.isEmpty()) return Collections.emptyList();

        List<CanonicalTrack> okActive = new ArrayList<>();
        List<CanonicalTrack> okVersion = new ArrayList<>();
        List<CanonicalTrack> blockActive = new ArrayList<>();
        List<CanonicalTrack> blockVersion = new ArrayList<>();
        for (CanonicalTrack track : allMerged) {
            if (track == null) continue;
            if (track.durationMs > 0 && track.durationMs < 60000) continue;
            VersionTag tag = track.versionTag != null ? track.versionTag : VersionTag.ORIGINAL;
            boolean blocked = allCandidatesDisabled(track, sourcePriorityMap) && !track.favorite;
            if (tag == VersionTag.ORIGINAL) {
                if (blocked) blockActive.add(track);
                else okActive.add(track);
            } else if (tag == VersionTag.LIVE || tag == VersionTag.ACOUSTIC) {
                if (blocked) blockVersion.add(track);
                else okVersion.add(track);
            }
        }
        if (okActive.size() >= 15) return okActive;

        List<CanonicalTrack> result = new ArrayList<>();
        if (okActive.size() + blockActive.size() >= 15) {
            result.addAll(okActive);
            result.addAll(blockActive);
            return result;
        }
        result.addAll(okActive);
        result.addAll(okVersion);
        if (!chartsUsed || result.size() < 15) {
            result.addAll(blockActive);
            result.addAll(blockVersion);
        }
        return result;
    }

    public final PlaylistEntity createPlaylist(String name, String description) {
        if (dao == null) return null;
        long now = System.currentTimeMillis();
        String title = name != null && !name.trim().isEmpty() ? name.trim() : "新建歌单";
        PlaylistEntity playlist = new PlaylistEntity(title, "USER", "",
                description == null ? "" : description.trim(), 0, now, now);
        playlist.id = dao.insertPlaylist(playlist);
        return playlist;
    }

    public final boolean deletePlaylist(long playlistId) {
        if (dao == null) return false;
        PlaylistEntity playlist = dao.getPlaylistById(playlistId);
        if (playlist == null || "FAVORITE".equals(playlist.type)) return false;
        dao.deletePlaylistAndTracks(playlistId);
        return true;
    }

    public final int mergeChartTracks(List<ChartSummary> charts, LinkedHashMap<String, CanonicalTrack> merged) {
        int added = 0;
        if (charts == null || charts.isEmpty()) return added;
        ArrayList<Callable> tasks = new ArrayList<>(charts.size());
        for (ChartSummary chart : charts) {
            tasks.add(new androidx.media3.datasource.b_2(this, chart, 3));
        }
        try {
            for (LoadResult<ChartDetail> result : collectResults(tasks, 4500L, 0L, new NonEmptyFilter(3))) {
                if (!result.isSuccess() || result.value == null) continue;
                for (CanonicalTrack track : result.value.tracks) {
                    if (merged.putIfAbsent(track.canonicalId, track) == null) {
                        added++;
                    }
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return added;
    }

    public final LoadResult<List<ChartSummary>> fetchCharts() {
        List<MusicSource> ranked = sourceManager.rankSources(sourcesSupplier.get(), Capability.CHARTS);
        if (ranked.isEmpty()) return LoadResult.success(Collections.emptyList());

        ArrayList<Callable> tasks = new ArrayList<>(ranked.size());
        for (MusicSource source : ranked) {
            tasks.add(new androidx.media3.datasource.b_2(this, source, 2));
        }
        ArrayList<ChartSummary> items = new ArrayList<>();
        boolean anyOk = false;
        LoadResult<List<ChartSummary>> firstFailure = null;
        try {
            for (LoadResult<List<ChartSummary>> result : collectResults(tasks, 5500L, 2000L,
                    new NonEmptyFilter(1))) {
                if (result.isSuccess() && result.value != null) {
                    items.addAll(result.value);
                    anyOk = true;
                } else if (firstFailure == null && !result.isSuccess()) {
                    firstFailure = result;
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return LoadResult.failure(6);
        }
        if (!anyOk && firstFailure != null) {
            return LoadResult.failure(firstFailure.code);
        }
        sortByPriority(items, ranked, new SourceIdMapper(1));
        return LoadResult.success(items);
    }

    public final LoadResult<DiscoverFeed> fetchDiscoverFeed() {
        long seed = seedCounter.get();
        List<String> topArtists = recommender.topArtistNames(5);
        List<String> recentSearches = getRecentSearches(5);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        Future dailyFut = executor.submit(new ReturnTask(0, this));
        Future chartsFut = executor.submit(new ReturnTask(1, this));
        Future playlistsFut = executor.submit(new GenrePageTask(this, seed, recentSearches, hour));
        Future trendingFut = executor.submit(new ReturnTask(2, this));

        List<CanonicalTrack> daily = Collections.emptyList();
        List<ChartSummary> charts = Collections.emptyList();
        List<PlaylistSummary> playlists = Collections.emptyList();
        List trending = Collections.emptyList();

        try {
            LoadResult dailyRes = (LoadResult) dailyFut.get(9500L, TimeUnit.MILLISECONDS);
            if (dailyRes.isSuccess() && dailyRes.value != null) {
                List dailyTracks = (List) dailyRes.value;
                daily = dailyTracks.size() > 9 ? dailyTracks.subList(0, 9) : dailyTracks;
            }
        } catch (Exception ignore) {}
        try {
            LoadResult chartsRes = (LoadResult) chartsFut.get(9500L, TimeUnit.MILLISECONDS);
            if (chartsRes.isSuccess() && chartsRes.value != null) charts = (List) chartsRes.value;
        } catch (Exception ignore) {}
        try {
            LoadResult plRes = (LoadResult) playlistsFut.get(9500L, TimeUnit.MILLISECONDS);
            if (plRes.isSuccess() && plRes.value != null) playlists = ((PageResult) plRes.value).items;
        } catch (Exception ignore) {}
        try {
            trending = (List) trendingFut.get(5L, TimeUnit.SECONDS);
        } catch (Exception ignore) {}

        if (!charts.isEmpty()) {
            synchronized (recommender) {
                if (charts.isEmpty()) {
                    charts = Collections.emptyList();
                } else {
                    List topKeywords = MusicProfile.extractKeywords(topArtists);
                    LinkedHashMap<String, List<MusicProfile.WeightedValue>> bySource = new LinkedHashMap<>();
                    HashSet<String> seenKeys = new HashSet<>();
                    for (ChartSummary chart : charts) {
                        if (chart == null) continue;
                        String dedupKey = chart.sourceId + "\u0000" + chart.id;
                        if (!seenKeys.add(dedupKey)) continue;
                        String text = (chart.title + " " + chart.subtitle + " "
                                + String.join(" ", chart.previewTracks)).toLowerCase(Locale.ROOT);
                        double chartScore = MusicProfile.matchScore(text, MusicProfile.normalize(text), topKeywords,
                                10.0, 2.0, 4.0);
                        bySource.computeIfAbsent(chart.sourceId, k -> new ArrayList<>())
                                .add(new MusicProfile.WeightedValue(chartScore, chart));
                    }
                    if (bySource.isEmpty()) {
                        charts = Collections.emptyList();
                    } else {
                        int sourceCount = bySource.size();
                        long offset = Math.floorDiv(seed, (long) Math.max(1, sourceCount));
                        ArrayList<MusicProfile.WeightedValue> groups = new ArrayList<>(sourceCount);
                        for (List<MusicProfile.WeightedValue> items : bySource.values()) {
                            ArrayList<MusicProfile.WeightedValue> positive = new ArrayList<>();
                            ArrayList<ChartSummary> ordinary = new ArrayList<>();
                            for (MusicProfile.WeightedValue item : items) {
                                if (item.weight > 0.0) positive.add(item);
                                else ordinary.add((ChartSummary) item.value);
                            }
                            positive.sort(new androidx.media3.datasource.cache.a_2(3));
                            if (ordinary.size() > 1 && offset != 0L) {
                                Collections.rotate(ordinary, -(int) Math.floorMod(offset, (long) ordinary.size()));
                            }
                            ArrayList<ChartSummary> ordered = new ArrayList<>(items.size());
                            for (MusicProfile.WeightedValue item : positive) ordered.add((ChartSummary) item.value);
                            ordered.addAll(ordinary);
                            double groupScore = positive.isEmpty() ? 0.0 : positive.get(0).weight;
                            groups.add(new MusicProfile.WeightedValue(groupScore, ordered));
                        }
                        if (groups.size() > 1) {
                            Collections.rotate(groups, -(int) Math.floorMod(seed, (long) groups.size()));
                            groups.sort(new androidx.media3.datasource.cache.a_2(4));
                        }
                        ArrayList<List<ChartSummary>> sourceGroups = new ArrayList<>(groups.size());
                        for (MusicProfile.WeightedValue gv : groups) {
                            sourceGroups.add((List<ChartSummary>) gv.value);
                        }
                        charts = MusicProfile.interleave(sourceGroups);
                    }
                }
            }
        }

        if (!playlists.isEmpty()) {
            synchronized (recommender) {
                if (playlists.isEmpty()) {
                    playlists = Collections.emptyList();
                } else {
                    long nowMs = recommender.clock.getAsLong();
                    long todaySeed = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                            .format(new Date(nowMs)).hashCode() ^ seed;
                    int slotIdx = ((hour % 24) + 24) % 24;
                    String[] activeKeywords;
                    if (slotIdx >= 6 && slotIdx < 11) activeKeywords = MusicProfile.MORNING_KEYWORDS;
                    else if (slotIdx >= 11 && slotIdx < 18) activeKeywords = MusicProfile.AFTERNOON_KEYWORDS;
                    else if (slotIdx >= 18 && slotIdx < 23) activeKeywords = MusicProfile.EVENING_KEYWORDS;
                    else activeKeywords = MusicProfile.NIGHT_KEYWORDS;

                    List topKeywords = MusicProfile.extractKeywords(topArtists);
                    List recentKeywords = MusicProfile.extractKeywords(recentSearches);

                    LinkedHashMap<String, List<MusicProfile.WeightedValue>> bySource = new LinkedHashMap<>();
                    HashSet<String> seenKeys = new HashSet<>();
                    for (PlaylistSummary pl : playlists) {
                        if (pl == null) continue;
                        String dedupKey = pl.sourceId + "\u0000" + pl.id;
                        if (!seenKeys.add(dedupKey)) continue;
                        String text = (pl.title + " " + String.join(" ", pl.tags) + " "
                                + pl.description).toLowerCase(Locale.ROOT);
                        String norm = MusicProfile.normalize(text);
                        double playlistScore = MusicProfile.matchScore(text, norm, topKeywords, 10.0, 2.0, 4.0)
                                + MusicProfile.matchScore(text, norm, recentKeywords, 8.0, 1.5, 3.0);
                        int slotHit = 0;
                        for (String keyword : activeKeywords) {
                            if (text.contains(keyword)) slotHit++;
                        }
                        if (slotHit > 0) playlistScore += 5.0 + Math.min(2, slotHit - 1) * 1.0;
                        playlistScore += Math.min(2.0, Math.log10(Math.max(1L, pl.playCount)) * 0.25);
                        // Stable per-day jitter: FNV-1a over the key, then a 64-bit mix into [0, 1).
                        long hash = 0x9e3779b97f4a7c15L ^ todaySeed;
                        if (dedupKey != null) {
                            for (int i = 0; i < dedupKey.length(); i++) {
                                hash = (hash ^ dedupKey.charAt(i)) * 1099511628211L;
                            }
                        }
                        long mixed = (hash ^ hash >>> 30) * -4658895280553007687L;
                        mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;
                        double stableJitter = ((mixed ^ mixed >>> 31) >>> 11) * 1.1102230246251565e-16 * 3.5;
                        double finalScore = stableJitter + playlistScore;
                        bySource.computeIfAbsent(pl.sourceId, k -> new ArrayList<>())
                                .add(new MusicProfile.WeightedValue(finalScore, pl));
                    }
                    if (bySource.isEmpty()) {
                        playlists = Collections.emptyList();
                    } else {
                        ArrayList<List<MusicProfile.WeightedValue>> sourceGroups = new ArrayList<>(bySource.values());
                        for (List<MusicProfile.WeightedValue> items : sourceGroups) {
                            items.sort(new androidx.media3.datasource.cache.a_2(5));
                        }
                        sourceGroups.sort(new androidx.media3.datasource.cache.a_2(6));
                        ArrayList<List<PlaylistSummary>> batches = new ArrayList<>(sourceGroups.size());
                        for (List<MusicProfile.WeightedValue> items : sourceGroups) {
                            ArrayList<PlaylistSummary> batch = new ArrayList<>(items.size());
                            for (MusicProfile.WeightedValue item : items) batch.add((PlaylistSummary) item.value);
                            batches.add(batch);
                        }
                        playlists = MusicProfile.interleave(batches);
                    }
                }
            }
        }

        return LoadResult.success(new DiscoverFeed(daily, charts, playlists, trending));
    }

    public final LoadResult<ChartDetail> chartDetail(String chartId, String sourceId) {
        final String key = cacheKey(chartId, sourceId);
        long nowMs = System.currentTimeMillis();
        CacheEntry<ChartDetail> cached = chartCache.get(key);
        if (cached != null && cached.isFresh(nowMs)) {
            return LoadResult.success(cached.value);
        }
        List<MusicSource> ranked = sourceManager.rankSources(sourcesSupplier.get(), Capability.CHARTS);
        ranked = preferSource(sourceId, ranked);
        LoadResult<ChartDetail> last = LoadResult.failure(4);
        for (MusicSource source : ranked) {
            last = fetchFromSource(source, new SourceFetchTask(chartId, 0));
            if (last.isSuccess() && last.value != null) {
                ChartDetail detail = last.value;
                List<CanonicalTrack> tracks = searchHelper.expandCandidates(detail.tracks);
                ChartDetail expanded = new ChartDetail(detail.summary, detail.description,
                        detail.updatedAtLabel, tracks);
                if (!tracks.isEmpty()) {
                    putCached(chartCache, key, new CacheEntry<>(expanded, System.currentTimeMillis() + 300000L));
                }
                return LoadResult.success(expanded);
            }
        }
        return LoadResult.failure(last.code);
    }

    // A playlist (mode 1), album (2) or artist (3) from the first source that has it, its tracks
    // merged into canonical tracks; playlists are cached for 5 minutes.
    public final LoadResult detail(String id, String sourceId, Capability capability, int mode) {
        String key = cacheKey(id, sourceId);
        CacheEntry<PlaylistDetail> cached = playlistDetailCache.get(key);
        if (mode == 1 && cached != null && cached.isFresh(System.currentTimeMillis())) {
            return LoadResult.success(cached.value);
        }
        LoadResult attempt = LoadResult.failure(4);
        for (MusicSource source : preferSource(sourceId, sourceManager.rankSources(sourcesSupplier.get(), capability))) {
            attempt = fetchFromSource(source, new SourceFetchTask(id, mode));
            if (!attempt.isSuccess() || attempt.value == null) continue;
            if (mode == 2) {
                AlbumDetail d = (AlbumDetail) attempt.value;
                return LoadResult.success(new AlbumDetail(d.id, d.sourceId, d.title, d.artist, d.artistId,
                        d.coverUrl, d.releaseDate, d.description, searchHelper.expandCandidates(d.tracks)));
            }
            if (mode == 3) {
                ArtistDetail d = (ArtistDetail) attempt.value;
                return LoadResult.success(new ArtistDetail(d.id, d.sourceId, d.name, d.alias, d.avatarUrl, d.bio,
                        d.trackCount, d.albumCount, searchHelper.expandCandidates(d.hotTracks), d.albums));
            }
            PlaylistDetail d = (PlaylistDetail) attempt.value;
            PlaylistDetail fresh = new PlaylistDetail(d.summary, searchHelper.expandCandidates(d.tracks));
            if (!fresh.tracks.isEmpty()) {
                putCached(playlistDetailCache, key, new CacheEntry<>(fresh, System.currentTimeMillis() + 300000L));
            }
            return LoadResult.success(fresh);
        }
        return LoadResult.failure(attempt.code);
    }

    public final LoadResult<List<CanonicalTrack>> getPlaylistTracks(String id, String sourceId) {
        return part(detail(id, sourceId, Capability.PLAYLISTS, 1), 1);
    }

    public final LoadResult<List<CanonicalTrack>> getRankingTracks(String id, String sourceId) {
        return part(chartDetail(id, sourceId), 0);
    }

    public final LoadResult<List<CanonicalTrack>> loadAlbumTracks(String id) {
        return part(detail(id, null, Capability.ALBUM, 2), 2);
    }

    public final LoadResult<List<CanonicalTrack>> loadArtistTopTracks(String id) {
        return part(detail(id, null, Capability.ARTIST, 3), 3);
    }

    public final LoadResult<List<AlbumSummary>> loadArtistAlbums(String id) {
        return part(detail(id, null, Capability.ARTIST, 3), 4);
    }

    // The list a detail holds: 0 chart, 1 playlist, 2 album tracks, 3 artist tracks, 4 artist albums.
    public static LoadResult part(LoadResult result, int kind) {
        if (!result.isSuccess() || result.value == null) return LoadResult.failure(result.code);
        Object v = result.value;
        return LoadResult.success(kind == 0 ? ((ChartDetail) v).tracks : kind == 1 ? ((PlaylistDetail) v).tracks
                : kind == 2 ? ((AlbumDetail) v).tracks : kind == 3 ? ((ArtistDetail) v).hotTracks
                : ((ArtistDetail) v).albums);
    }

    public final LoadResult<List<ChartSummary>> getCharts() {
        long nowMs = System.currentTimeMillis();
        CacheEntry<List<ChartSummary>> cached = chartsCache;
        if (cached != null && cached.isFresh(nowMs)) return LoadResult.success(cached.value);

        CompletableFuture<LoadResult<List<ChartSummary>>> leader;
        boolean isLeader;
        synchronized (chartsLock) {
            nowMs = System.currentTimeMillis();
            cached = chartsCache;
            if (cached != null && cached.isFresh(nowMs)) return LoadResult.success(cached.value);
            leader = pendingCharts;
            if (leader == null) {
                leader = new CompletableFuture<>();
                pendingCharts = leader;
                isLeader = true;
            } else {
                isLeader = false;
            }
        }

        if (!isLeader) {
            try {
                LoadResult<List<ChartSummary>> followed = leader.get(7000L, TimeUnit.MILLISECONDS);
                return followed != null ? followed : LoadResult.failure(3);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return LoadResult.failure(6);
            } catch (Exception e) {
                return LoadResult.failure(3);
            }
        }

        LoadResult<List<ChartSummary>> result = null;
        try {
            result = fetchCharts();
            if (result.isSuccess() && result.value != null && !result.value.isEmpty()) {
                List<ChartSummary> immutable = Collections.unmodifiableList(new ArrayList<>(result.value));
                result = LoadResult.success(immutable);
                synchronized (chartsLock) {
                    if (pendingCharts == leader) {
                        chartsCache = new CacheEntry<>(
                                immutable, System.currentTimeMillis() + 300000L);
                    }
                }
            }
            return result;
        } finally {
            synchronized (chartsLock) {
                if (pendingCharts == leader) {
                    pendingCharts = null;
                }
            }
            leader.complete(result != null ? result : LoadResult.failure(3));
        }
    }

    public final LoadResult<List<CanonicalTrack>> buildRankedTracks() {
        List<CanonicalTrack> candidates = buildRecommendations();
        Set<String> favoriteIds = getFavoriteIds();
        Map<String, Long> playHistoryMap = getPlayHistoryMap();
        long seed = refreshCount.get();

        synchronized (recommender) {
            if (candidates == null || candidates.isEmpty()) {
                return LoadResult.success(Collections.emptyList());
            }

            long nowMs = recommender.clock.getAsLong();
            long daySeed = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date(nowMs)).hashCode() * 31L + seed;
            Random random = new Random(daySeed);

            LinkedHashMap<String, CanonicalTrack> uniq = new LinkedHashMap<>();
            for (CanonicalTrack track : candidates) {
                if (track == null || track.canonicalId.isEmpty()) continue;
                if (recommender.disliked.contains(track.canonicalId)) continue;
                MusicProfile.DecayedScore ts = (MusicProfile.DecayedScore) recommender.tracks.get(track.canonicalId);
                if (MusicProfile.decayedScore(ts, nowMs) <= -4.0) continue;
                uniq.putIfAbsent(track.canonicalId, track);
            }

            HashMap<String, Double> scoreMap = new HashMap<>(uniq.size());
            for (CanonicalTrack track : uniq.values()) {
                double score = MusicProfile.decayedScore(
                        (MusicProfile.DecayedScore) recommender.tracks.get(track.canonicalId), nowMs);
                for (String ak : TrackKey.toArtistKeys(track.artist)) {
                    score += MusicProfile.decayedScore((MusicProfile.DecayedScore) recommender.artists.get(ak), nowMs);
                }
                if (favoriteIds != null && favoriteIds.contains(track.canonicalId)) {
                    score += 2.5;
                }
                if (track.versionTag == VersionTag.ORIGINAL) {
                    score += 2.0;
                }
                if (playHistoryMap != null) {
                    Long lastPlay = playHistoryMap.get(track.canonicalId);
                    if (lastPlay != null && nowMs - lastPlay < 6 * 3600000L) {
                        score -= 2.5;
                    }
                }
                score += random.nextDouble() * 1.5;
                scoreMap.put(track.canonicalId, score);
            }

            List<CanonicalTrack> ranked = new ArrayList<>(uniq.values());
            ranked.sort(Comparator.comparingDouble((CanonicalTrack t) -> scoreMap.getOrDefault(t.canonicalId, 0.0)).reversed());

            final int CAP_SIZE = 30;
            final int PER_ARTIST = 4;
            List<CanonicalTrack> result = new ArrayList<>(CAP_SIZE);
            List<CanonicalTrack> overflow = new ArrayList<>();
            Map<String, Integer> artistQuota = new HashMap<>();
            for (CanonicalTrack track : ranked) {
                if (result.size() >= CAP_SIZE) break;
                String first = MusicProfile.firstToken(track.artist);
                int used = artistQuota.getOrDefault(first, 0);
                if (!first.isEmpty() && used >= PER_ARTIST) {
                    overflow.add(track);
                    continue;
                }
                artistQuota.put(first, used + 1);
                result.add(track);
            }
            for (CanonicalTrack track : overflow) {
                if (result.size() >= CAP_SIZE) break;
                result.add(track);
            }
            return LoadResult.success(result);
        }
    }

    public final LoadResult<DiscoverFeed> getDiscoverFeed() {
        long localVersion = computeStateVersion();
        long nowMs = System.currentTimeMillis();
        CacheEntry<DiscoverFeed> cached = discoverCache;
        if (cached != null && cached.isFresh(nowMs) && discoverVersion == localVersion) {
            return LoadResult.success(cached.value);
        }

        CompletableFuture<LoadResult<DiscoverFeed>> leader;
        boolean isLeader;
        synchronized (discoverLock) {
            nowMs = System.currentTimeMillis();
            cached = discoverCache;
            if (cached != null && cached.isFresh(nowMs) && discoverVersion == localVersion) {
                return LoadResult.success(cached.value);
            }
            if (cached != null && discoverVersion != localVersion) {
                discoverCache = null;
            }
            leader = pendingDiscover;
            if (leader == null) {
                leader = new CompletableFuture<>();
                pendingDiscover = leader;
                isLeader = true;
            } else {
                isLeader = false;
            }
        }

        if (!isLeader) {
            try {
                LoadResult<DiscoverFeed> followed = leader.get(10500L, TimeUnit.MILLISECONDS);
                return followed != null ? followed : LoadResult.failure(3);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return LoadResult.failure(6);
            } catch (Exception e) {
                return LoadResult.failure(3);
            }
        }

        LoadResult<DiscoverFeed> result = null;
        try {
            result = fetchDiscoverFeed();
            if (result.isSuccess() && result.value != null
                    && (!result.value.dailyPreview.isEmpty()
                    || !result.value.charts.isEmpty()
                    || !result.value.featuredPlaylists.isEmpty())) {
                synchronized (discoverLock) {
                    if (pendingDiscover == leader) {
                        discoverCache = new CacheEntry<>(
                                result.value, System.currentTimeMillis() + 180000L);
                        discoverVersion = localVersion;
                    }
                }
            }
            return result;
        } finally {
            synchronized (discoverLock) {
                if (pendingDiscover == leader) {
                    pendingDiscover = null;
                }
            }
            leader.complete(result != null ? result : LoadResult.failure(3));
        }
    }

    public final long computeStateVersion() {
        String newSig = buildSourceSignature(sourcesSupplier.get());
        boolean changed = false;
        synchronized (stateLock) {
            if (!newSig.equals(sourceSignature)) {
                sourceSignature = newSig;
                stateVersion.incrementAndGet();
                changed = true;
            }
        }
        if (changed) {
            clearCaches();
        }
        long curInteract = interactionCounter.get();
        long push = stateVersion.get() + curInteract;
        return seedCounter.get() + push;
    }

    public final List<CanonicalTrack> getFavoriteTracks() {
        if (dao == null) return Collections.emptyList();
        PlaylistEntity favoritePlaylist = dao.getFavoritePlaylist();
        if (favoritePlaylist == null) return Collections.emptyList();
        return toCanonicalTracks(dao.getTracksInPlaylist(favoritePlaylist.id));
    }

    public final List<CanonicalTrack> getLocalTracks() {
        if (dao == null) return Collections.emptyList();
        return toCanonicalTracks(dao.findLocalTracks());
    }

    public final LoadResult playlists(int page, String categoryId) {
        final String safeCategory = categoryId == null ? "" : categoryId.trim();
        final String key = safeCategory + ":" + page;
        long nowMs = System.currentTimeMillis();
        CacheEntry<PageResult<PlaylistSummary>> cached = playlistCache.get(key);
        if (cached != null && cached.isFresh(nowMs)) {
            return LoadResult.success(cached.value);
        }
        List<MusicSource> ranked = sourceManager.rankSources(sourcesSupplier.get(), Capability.PLAYLISTS);
        if (ranked.isEmpty()) {
            return LoadResult.success(new PageResult<PlaylistSummary>(
                    Collections.emptyList(), page, false, 0));
        }
        ArrayList<Callable> tasks = new ArrayList<>(ranked.size());
        for (MusicSource source : ranked) {
            tasks.add(new SourceSearchTask(this, source, categoryId, page, 0));
        }
        ArrayList<PlaylistSummary> items = new ArrayList<>();
        boolean hasMore = false;
        int totalHint = 0;
        boolean success = false;
        LoadResult<PageResult<PlaylistSummary>> firstFailure = null;
        try {
            for (LoadResult<PageResult<PlaylistSummary>> result : collectResults(tasks, 5500L, 2000L,
                    new NonEmptyFilter(0))) {
                if (result != null && result.isSuccess() && result.value != null) {
                    success = true;
                    items.addAll(result.value.items);
                    hasMore = hasMore || result.value.hasMore;
                    totalHint += result.value.total;
                } else if (firstFailure == null && !(result != null && result.isSuccess())) {
                    firstFailure = result;
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return LoadResult.failure(6);
        }
        if (!success && firstFailure != null) {
            return LoadResult.failure(firstFailure.code);
        }
        sortByPriority(items, ranked, new SourceIdMapper(0));
        PageResult<PlaylistSummary> result = new PageResult<>(items, page, hasMore, totalHint);
        if (success && !items.isEmpty()) {
            putCached(playlistCache, key, new CacheEntry<>(result, System.currentTimeMillis() + 300000L));
        }
        return LoadResult.success(result);
    }

    public final List<CanonicalTrack> getRecentTracks(int limit) {
        if (dao == null) return Collections.emptyList();
        return toCanonicalTracks(dao.getRecentHistoryTracks(Math.max(1, limit)));
    }

    public final LoadResult recommendForScene(int limit, String sceneSpec) {
        String scene = "default";
        String seedTrackId = sceneSpec == null ? "" : sceneSpec.trim();
        if (seedTrackId.startsWith("scene:")) {
            scene = seedTrackId.substring(6);
            int bar = scene.indexOf('|');
            if (bar >= 0) {
                seedTrackId = scene.substring(bar + 1);
                scene = scene.substring(0, bar);
            } else {
                int colon = scene.indexOf(':');
                if (colon < 0) {
                    seedTrackId = "";
                } else {
                    seedTrackId = scene.substring(colon + 1);
                    scene = scene.substring(0, colon);
                }
            }
        } else if (!seedTrackId.contains("|")) {
            boolean isScene;
            if (!seedTrackId.isEmpty()) {
                String lower = seedTrackId.toLowerCase(Locale.ROOT);
                isScene = "default".equals(lower) || "heart".equals(lower) || "nostalgia".equals(lower)
                        || "sleep".equals(lower) || "focus".equals(lower) || "workout".equals(lower)
                        || "\u9ed8\u8ba4".equals(seedTrackId) || "\u5fc3\u52a8".equals(seedTrackId)
                        || "\u6000\u65e7".equals(seedTrackId) || "\u52a9\u7720".equals(seedTrackId)
                        || "\u4e13\u6ce8".equals(seedTrackId) || "\u8fd0\u52a8".equals(seedTrackId);
            } else {
                isScene = false;
            }
            if (isScene) {
                scene = seedTrackId;
                seedTrackId = "";
            }
        } else {
            int bar = seedTrackId.indexOf('|');
            scene = seedTrackId.substring(0, bar);
            seedTrackId = seedTrackId.substring(bar + 1);
        }
        List<CanonicalTrack> candidates = new ArrayList<>(buildRecommendations());
        if (!seedTrackId.isEmpty() && dao != null) {
            TrackCanonicalEntity seedTrack = dao.findTrackById(seedTrackId);
            if (seedTrack != null && seedTrack.artist != null && !seedTrack.artist.isEmpty()) {
                LoadResult artistRes = searchHelper.search(sourcesSupplier.get(), seedTrack.artist, 1);
                if (artistRes.isSuccess() && artistRes.value != null) {
                    candidates.addAll(((SearchBundle) artistRes.value).songs);
                }
            }
        }
        Set<String> favoriteIds = getFavoriteIds();
        Map<String, Long> playHistoryMap = getPlayHistoryMap();
        int requested = limit <= 0 ? 15 : limit;
        List<CanonicalTrack> result;
        synchronized (recommender) {
            if (candidates != null && !candidates.isEmpty()) {
                int max = Math.max(1, requested);
                long nowMs = recommender.clock.getAsLong();
                String sceneKey = MusicProfile.normalizeMood(scene);
                String seedArtist = "";
                for (CanonicalTrack track : candidates) {
                    if (track != null && track.canonicalId.equals(seedTrackId)) {
                        seedArtist = MusicProfile.firstToken(track.artist);
                        break;
                    }
                }
                LinkedHashMap<String, CanonicalTrack> uniq = new LinkedHashMap<>();
                for (CanonicalTrack track : candidates) {
                    if (track != null && !track.canonicalId.isEmpty()
                            && !recommender.disliked.contains(track.canonicalId)
                            && !track.canonicalId.equals(seedTrackId)) {
                        uniq.putIfAbsent(track.canonicalId, track);
                    }
                }
                Random random = new Random(sceneKey.hashCode() ^ nowMs);
                HashMap<String, Double> scoreMap = new HashMap<>(uniq.size());
                for (CanonicalTrack track : uniq.values()) {
                    double score = MusicProfile.decayedScore(
                            (MusicProfile.DecayedScore) recommender.tracks.get(track.canonicalId), nowMs) * 0.7;
                    for (String ak : TrackKey.toArtistKeys(track.artist)) {
                        score = MusicProfile.decayedScore(
                                (MusicProfile.DecayedScore) recommender.artists.get(ak), nowMs) * 0.7 + score;
                    }
                    if (!seedArtist.isEmpty() && seedArtist.equals(MusicProfile.firstToken(track.artist))) {
                        score += 4.0;
                    }
                    double withScene = score + MusicProfile.trackScore(track, sceneKey, favoriteIds, playHistoryMap,
                            nowMs);
                    scoreMap.put(track.canonicalId, random.nextDouble() * 2.0 + withScene);
                }
                ArrayList<CanonicalTrack> ranked = new ArrayList<>(uniq.values());
                result = ranked;
                ranked.sort(Comparator.comparingDouble((CanonicalTrack t) -> scoreMap.getOrDefault(t.canonicalId, 0.0)).reversed());
                if (ranked.size() > max) {
                    result = new ArrayList<>(ranked.subList(0, max));
                }
            } else {
                result = Collections.emptyList();
            }
        }
        return LoadResult.success(result);
    }

    public final List<String> getRecentSearches(int limit) {
        if (dao == null) return Collections.emptyList();
        List<SearchHistoryEntity> searches = dao.getRecentSearches(Math.max(1, limit));
        if (searches == null || searches.isEmpty()) return Collections.emptyList();
        ArrayList<String> keywords = new ArrayList<>(searches.size());
        for (SearchHistoryEntity search : searches) {
            if (search.keyword != null && !search.keyword.isEmpty()) {
                keywords.add(search.keyword);
            }
        }
        return keywords;
    }

    public final List<SourceHealthSnapshot> getSourceHealth() {
        CircuitBreaker breaker = sourceManager;
        List<MusicSource> sources = sourcesSupplier.get();
        ArrayList<SourceHealthSnapshot> snapshots = new ArrayList<>();
        long nowMs = breaker.clock.getAsLong();
        if (sources != null) {
            for (MusicSource source : sources) {
                if (source == null) continue;
                String displayName = source instanceof MusicSourceClient
                        ? ((MusicSourceClient) source).config.name : source.getSourceId();
                String sourceId = source.getSourceId();
                int priority = source.getPriority();
                CircuitBreaker.BreakerState health = breaker.states.get(sourceId);
                SourceHealthSnapshot snapshot;
                if (health == null) {
                    snapshot = new SourceHealthSnapshot(sourceId, displayName, priority, "HEALTHY", 0, 0L, 0L, "");
                } else {
                    synchronized (health) {
                        String state = health.state;
                        if ("TRIPPED".equals(state) && nowMs >= health.cooldownUntil) {
                            state = "DEGRADED";
                        }
                        snapshot = new SourceHealthSnapshot(sourceId, displayName, priority, state,
                                health.failures, health.cooldownUntil, health.latencyEwma, health.lastError);
                    }
                }
                snapshots.add(snapshot);
            }
        }
        return Collections.unmodifiableList(snapshots);
    }

    public final List<PlaylistEntity> getUserPlaylists() {
        if (dao == null) return Collections.emptyList();
        List<PlaylistEntity> all = dao.getAllPlaylists();
        if (all == null) return Collections.emptyList();
        ArrayList<PlaylistEntity> result = new ArrayList<>();
        for (PlaylistEntity p : all) {
            if (!"FAVORITE".equals(p.type)) result.add(p);
        }
        return result;
    }

    public final List<CanonicalTrack> toCanonicalTracks(List<TrackCanonicalEntity> rows) {
        if (rows == null || rows.isEmpty()) return Collections.emptyList();
        ArrayList<String> ids = new ArrayList<>(rows.size());
        for (TrackCanonicalEntity row : rows) ids.add(row.canonicalId);
        HashMap<String, List<TrackSourceRefEntity>> sourceRefs = new HashMap<>();
        if (dao != null && !ids.isEmpty()) {
            List<TrackSourceRefEntity> refs = dao.getSourceRefsForTracks(ids);
            if (refs != null) {
                for (TrackSourceRefEntity ref : refs) {
                    sourceRefs.computeIfAbsent(ref.canonicalId, k -> new ArrayList<>()).add(ref);
                }
            }
        }
        Set<String> favoriteIds = getFavoriteIds();
        ArrayList<CanonicalTrack> tracks = new ArrayList<>(rows.size());
        for (TrackCanonicalEntity row : rows) {
            List<TrackSourceRefEntity> refs = sourceRefs.getOrDefault(row.canonicalId, Collections.<TrackSourceRefEntity>emptyList());
            ArrayList<TrackCandidate> candidates = new ArrayList<>(refs.size());
            HashSet<Quality> qualitySet = new HashSet<>();
            HashSet<String> sourceIds = new HashSet<>();
            VersionTag tag = VersionTag.fromString(row.versionTag);
            for (TrackSourceRefEntity ref : refs) {
                List<Quality> availableQualities;
                String qualitiesJson = ref.qualitiesJson;
                if (qualitiesJson != null && !qualitiesJson.isEmpty()) {
                    try {
                        JSONArray qArr = new JSONArray(qualitiesJson);
                        availableQualities = new ArrayList<>(qArr.length());
                        for (int i = 0; i < qArr.length(); i++) {
                            String code = qArr.optString(i, "");
                            availableQualities.add(Quality.fromCode(code));
                        }
                    } catch (Exception ignored) {
                        availableQualities = Collections.emptyList();
                    }
                } else {
                    availableQualities = Collections.emptyList();
                }
                qualitySet.addAll(availableQualities);
                sourceIds.add(ref.sourceId);
                candidates.add(new TrackCandidate(
                        ref.sourceId,
                        ref.remoteTrackId,
                        row.title,
                        row.artist,
                        row.album,
                        tag,
                        row.durationMs,
                        row.coverUrl,
                        availableQualities,
                        ref.confidence,
                        false,
                        ""));
            }
            if (qualitySet.isEmpty()) qualitySet.add(Quality.HIGH_320);
            ArrayList<Quality> sortedQualities = new ArrayList<>(qualitySet);
            sortedQualities.sort(new androidx.media3.datasource.cache.a_2(2));
            DownloadTaskEntity download = dao != null
                    ? dao.findCompletedDownloadForTrack(row.canonicalId) : null;
            boolean offlineAvailable = download != null
                    && download.filePath != null && !download.filePath.isEmpty();
            tracks.add(new CanonicalTrack(
                    row.canonicalId,
                    row.title,
                    row.artist,
                    row.album,
                    tag,
                    row.durationMs,
                    row.coverUrl,
                    row.localUri,
                    sortedQualities,
                    sourceIds.size(),
                    favoriteIds.contains(row.canonicalId),
                    offlineAvailable,
                    candidates));
        }
        return tracks;
    }

    public final void clearCaches() {
        synchronized (discoverLock) {
            discoverCache = null;
            pendingDiscover = null;
            discoverVersion = -1L;
        }
        synchronized (chartsLock) {
            chartsCache = null;
            pendingCharts = null;
        }
        playlistCache.clear();
        chartCache.clear();
        playlistDetailCache.clear();
    }

    @FunctionalInterface
    public interface Fetcher<T> {
        LoadResult<T> fetch(MusicSource source);
    }
}
