/*
 * Runs one song search across several music sources in parallel and turns the scattered results
 * into ranked canonical tracks. search() submits a SourceSearchTask per source in circuit-breaker
 * rank order, then gathers results until a hard deadline, which is cut short to a soft window once
 * the first source delivers candidates. mergeCandidates() groups candidates per version tag by key
 * match and duration, chooses a representative by scoreCandidate, fills missing album, cover and
 * local state from the MusicDao, writes the track and its source references back, and sorts by
 * query relevance. The static text helpers compare titles and artists loosely.
 */
package app.playback;

import app.concurrent.AppExecutors;
import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.MusicDao;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.data.TrackCanonicalEntity;
import com.zalveria.data.TrackSourceRefEntity;
import com.zalveria.source.CircuitBreaker;
import com.zalveria.source.MusicModels.CanonicalTrack;
import com.zalveria.source.MusicModels.Capability;
import com.zalveria.source.MusicModels.Quality;
import com.zalveria.source.MusicModels.SearchBundle;
import com.zalveria.source.MusicModels.TrackCandidate;
import com.zalveria.source.MusicModels.VersionTag;
import com.zalveria.source.MusicSource;
import app.result.LoadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * 搜索聚合器：多源并发搜索 + 候选合并 + 候选组排序。
 *
 * <p>职责：</p>
 * <ul>
 *   <li>按熔断器排序支持搜索的源，并发提交搜索任务；</li>
 *   <li>softTimeout 提前返回已拿到的结果，hardDeadline 强制兜底；</li>
 *   <li>收集搜索候选，按 versionTag 分桶、key 匹配且时长相近合并为候选组；</li>
 *   <li>候选组聚合质量信息、封面/专辑补全、可播放源数量；</li>
 *   <li>多维度打分选出代表候选，并按查询相关性排序；</li>
 *   <li>持久化规范化 Track 与源引用。</li>
 * </ul>
 */
public final class SearchAggregator {
    /**
     * Extra wait after the first source returns candidates; the hard timeout below still caps the
     * whole collection loop.
     */
    private static final long SOFT_TIMEOUT_MS = 1800L;
    private static final long HARD_TIMEOUT_MS = 5500L;
    /**
     * Matches a hyphen, em dash or en dash directly touching a CJK ideograph on either side, such
     * as an unspaced dash between two Chinese words.
     */
    public static final Pattern CJK_DASH_PATTERN =
            Pattern.compile("[\\u4e00-\\u9fff][-—–]|[-—–][\\u4e00-\\u9fff]");
    /**
     * Matches any run of ASCII or Unicode punctuation and whitespace, so each whole run is removed
     * in one replacement.
     */
    public static final Pattern PUNCTUATION_PATTERN =
            Pattern.compile("[\\p{Punct}\\p{IsPunctuation}\\s]+");

    public final MusicDao dao;
    public final CircuitBreaker sourceHealth;
    public final ExecutorService executor;

    public SearchAggregator(MusicDao dao, CircuitBreaker sourceHealth, ExecutorService executor) {
        this.dao = dao;
        this.sourceHealth = sourceHealth;
        // A null executor falls back to the shared network executor, so search() always has a pool
        // to submit to.
        this.executor = executor == null ? AppExecutors.netExecutor : executor;
    }

    /** 去除标点与空白并转小写，用于宽松比较；null 或空串返回空串。 */
    public static String normalizeLoose(String text) {
        // Example: "Hello, World!" becomes "helloworld".
        if (text != null && !text.isEmpty()) {
            return PUNCTUATION_PATTERN.matcher(text).replaceAll("").toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /** 版本标记为翻唱，或文本含翻唱相关关键字。 */
    public static boolean isCoverVersion(String text, VersionTag tag) {
        // The keyword checks are case-sensitive, so "Cover" in the text does not match on its own.
        if (tag == VersionTag.COVER) {
            return true;
        }
        return text.contains("\u539f\u5531") || text.contains("\u7ffb\u5531") || text.contains("\u7ffb\u81ea")
                || text.contains("cover");
    }

    /** 文本中是否含有常见的分隔符（破折号、斜杠、竖线，或紧贴汉字的横线）。 */
    public static boolean hasSeparator(String text) {
        // Spaced dashes and slashes need the surrounding spaces, while a bare vertical bar or a
        // dash next to a CJK character counts on its own.
        return text.contains(" - ") || text.contains(" \u2014 ") || text.contains(" \u2013 ") || text.contains(" / ")
                || text.contains("|") || CJK_DASH_PATTERN.matcher(text).find();
    }

    /** 以空格连接 parts 中 [from, to) 区间的片段。 */
    public static String joinRange(List<String> parts, int from, int to) {
        // Returns an empty string when from is not less than to; for parts [a, b, c] with from 0
        // and to 2, the result is "a b".
        StringBuilder builder = new StringBuilder();
        for (int index = from; index < to; index++) {
            if (index > from) {
                builder.append(' ');
            }
            builder.append(parts.get(index));
        }
        return builder.toString();
    }

    /** expected 非空，且与 text 完全相同，或 text 宽松规范化后包含在 normalizedValues 中。 */
    public static boolean matchesValue(String text, String expected, List<String> normalizedValues) {
        // An empty expected value never matches, even when text is empty too.
        if (expected.isEmpty()) {
            return false;
        }
        if (expected.equals(text)) {
            return true;
        }
        String loose = normalizeLoose(text);
        return !loose.isEmpty() && normalizedValues.contains(loose);
    }

    /** text 与任一原值相同，或其宽松规范化结果与任一规范化值相同。 */
    public static boolean matchesEither(String text, String first, String second, String firstLoose,
            String secondLoose) {
        // An exact match on either raw value returns true without normalizing. Otherwise the loose
        // form must be non-empty and equal one of the two loose values.
        if (!first.equals(text) && !second.equals(text)) {
            String loose = normalizeLoose(text);
            if (loose.isEmpty() || !loose.equals(firstLoose) && !loose.equals(secondLoose)) {
                return false;
            }
        }
        return true;
    }

    /** 单源搜索结果载体。 */
    public static final class SearchOutcome {
        /**
         * search() treats a failed result here as a candidate error and a successful result with a
         * bundle as usable.
         */
        public final LoadResult<SearchBundle> result;

        public SearchOutcome(LoadResult result) {
            this.result = result;
        }
    }

    /**
     * 跨源候选组。同一 versionTag 下 {@link TrackKey} 匹配且时长相近的候选合并到同一组，
     * 其余保留独立组，避免错误合并。
     */
    public static final class CandidateGroup {
        /**
         * Duration that new candidates are matched against. It can change as candidates are added,
         * so later candidates are compared with its current value.
         */
        public long bestDurationMs;
        public final ArrayList<TrackCandidate> candidates = new ArrayList<>();
        /**
         * Insertion-ordered, distinct, non-empty source ids; its size becomes the track's
         * available source count.
         */
        public final LinkedHashSet<String> sourceIds = new LinkedHashSet<>();
        public final TrackKey key;

        public CandidateGroup(TrackKey key, TrackCandidate first) {
            this.key = key;
            addCandidate(first);
        }

        public final void addCandidate(TrackCandidate candidate) {
            candidates.add(candidate);
            if (!candidate.sourceId.isEmpty()) {
                sourceIds.add(candidate.sourceId);
            }
            // 首个有效时长作为基准，之后只由非预览且高置信度的候选覆盖。
            if (candidate.durationMs > 0
                    && (bestDurationMs <= 0
                    || (!candidate.isPreviewOnly && candidate.confidence >= 0.80f))) {
                // Example: a first candidate with 0 ms is ignored. A later 200000 ms preview sets
                // the base because none exists yet. A full 210000 ms candidate with confidence 0.9
                // then replaces it.
                bestDurationMs = candidate.durationMs;
            }
        }
    }

    /**
     * 将已有规范化曲目的候选重新合并；没有候选的曲目作为本地候选参与合并。
     */
    public final List<CanonicalTrack> expandCandidates(List<CanonicalTrack> seedTracks) {
        // Null or empty input returns an empty list without touching the database.
        if (seedTracks == null || seedTracks.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<TrackCandidate> all = new ArrayList<>();
        for (CanonicalTrack track : seedTracks) {
            if (track == null) {
                continue;
            }
            if (!track.candidates.isEmpty()) {
                all.addAll(track.candidates);
            } else {
                // A track with no candidates becomes a full-length candidate with confidence 1.0
                // under source id local. It scores high but is skipped when source references are
                // saved.
                all.add(new TrackCandidate("local", track.canonicalId, track.title, track.artist,
                        track.album, track.versionTag, track.durationMs, track.coverUrl,
                        track.availableQualities, 1.0f, false, ""));
            }
        }
        // The empty query leaves the merged tracks in group creation order instead of sorting
        // them.
        return mergeCandidates("", all);
    }

    public final LoadResult<SearchBundle> search(List<MusicSource> sources, String query, int limit) {
        // Sources the breaker does not rank for search are dropped here. If a non-empty list loses
        // every source, the search fails with code 3, while having no sources at all yields an
        // empty success.
        List<MusicSource> ordered = sourceHealth.rankSources(sources, Capability.SEARCH);
        if (ordered.isEmpty()) {
            if (sources == null || sources.isEmpty()) {
                return LoadResult.success(new SearchBundle(query, Collections.emptyList(),
                        Collections.emptyList(), Collections.emptyList(),
                        Collections.emptyList(), Collections.emptyList(), false, limit));
            }
            return LoadResult.failure(3);
        }
        ExecutorCompletionService<SearchOutcome> completion =
                new ExecutorCompletionService<>(executor);
        ArrayList<Future<SearchOutcome>> futures = new ArrayList<>(ordered.size());
        for (MusicSource source : ordered) {
            // Each task runs the breaker-guarded branch of SourceSearchTask, which returns a
            // SearchOutcome for rejection, success, failure or exception.
            futures.add(completion.submit(new SourceSearchTask(this, source, query, limit, 2)));
        }

        ArrayList<TrackCandidate> collected = new ArrayList<>();
        LoadResult<SearchBundle> error = null;
        int receivedSuccess = 0;
        boolean softDeadlineShortened = false;
        boolean hasMore = false;
        long hardDeadline = System.currentTimeMillis() + HARD_TIMEOUT_MS;
        // Until a source returns candidates, the soft deadline equals the hard one, so the loop
        // may wait the full hard timeout.
        long softDeadline = hardDeadline;
        try {
            // Takes at most one finished future per submitted task and stops early when the
            // current deadline passes or a poll times out.
            for (int remainingFutures = futures.size(); remainingFutures > 0; remainingFutures--) {
                long currentTime = System.currentTimeMillis();
                long timeoutMs = softDeadline - currentTime;
                if (timeoutMs <= 0L) {
                    break;
                }
                Future<SearchOutcome> future;
                try {
                    future = completion.poll(timeoutMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so callers can see it; the finally block still
                    // cancels pending tasks before the failure returns.
                    Thread.currentThread().interrupt();
                    return LoadResult.failure(6);
                }
                if (future == null) {
                    break;
                }
                SearchOutcome outcome;
                try {
                    outcome = future.get();
                } catch (Exception ignored) {
                    continue;
                }
                if (outcome == null || outcome.result == null
                        || !outcome.result.isSuccess() || outcome.result.value == null) {
                    // Only the first failed result is kept, and it is reported only if no source
                    // succeeded.
                    if (outcome != null && outcome.result != null && !outcome.result.isSuccess()
                            && error == null) {
                        error = outcome.result;
                    }
                    continue;
                }
                SearchBundle bundle = outcome.result.value;
                // A success with no candidates still counts toward receivedSuccess and hasMore,
                // but it does not start the soft window.
                hasMore = hasMore || bundle.hasMore;
                receivedSuccess++;
                List<TrackCandidate> candidates = bundle.candidates;
                if (candidates == null || candidates.isEmpty()) {
                    continue;
                }
                collected.addAll(candidates);
                // Example: with the hard deadline 5500 ms after start, first candidates at 1000 ms
                // give min(5500, 2800), so the loop stops at 2800 ms. First candidates at 4500 ms
                // keep 5500.
                if (!softDeadlineShortened) {
                    // 首个带候选的源返回后，最多再等待 SOFT_TIMEOUT_MS。
                    softDeadline = Math.min(hardDeadline,
                            System.currentTimeMillis() + SOFT_TIMEOUT_MS);
                    softDeadlineShortened = true;
                }
            }
        } finally {
            for (Future<SearchOutcome> future : futures) {
                if (!future.isDone()) {
                    // Tasks still running past the deadline are cancelled with interruption, and
                    // their late results are discarded.
                    future.cancel(true);
                }
            }
        }

        // When nothing succeeded and no failure was seen, for example when every task timed out or
        // threw, the search still succeeds with an empty track list.
        if (receivedSuccess == 0 && error != null) {
            return LoadResult.failure(error.code);
        }
        List<CanonicalTrack> merged = mergeCandidates(query, collected);
        // Both the merged tracks and the raw collected candidates are passed on; the three
        // remaining lists are empty.
        SearchBundle bundle = new SearchBundle(query, merged, collected, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), hasMore, limit);
        return LoadResult.success(bundle);
    }

    public final List<CanonicalTrack> mergeCandidates(String query, ArrayList<TrackCandidate> raw) {
        // raw must not be null; candidates that are null or have an empty title are skipped below.
        if (raw.isEmpty()) {
            return Collections.emptyList();
        }
        // 先按 versionTag 分桶，桶内 key 匹配且时长相近的候选归为一组。
        Map<String, List<CandidateGroup>> groups = new LinkedHashMap<>();
        ArrayList<CandidateGroup> groupList = new ArrayList<>();
        for (TrackCandidate candidate : raw) {
            if (candidate == null || candidate.title.isEmpty()) {
                continue;
            }
            TrackKey key = TrackKey.fromCandidate(candidate);
            // Different version tags never share a group. Within a bucket, the first group in
            // creation order whose key matches and whose current duration is close takes the
            // candidate.
            List<CandidateGroup> bucket = groups.computeIfAbsent(key.versionTag.name(),
                    tag -> new ArrayList<>());
            CandidateGroup matched = null;
            for (CandidateGroup group : bucket) {
                if (group.key.matches(key) && isDurationClose(group.bestDurationMs, candidate.durationMs)) {
                    matched = group;
                    break;
                }
            }
            if (matched == null) {
                matched = new CandidateGroup(key, candidate);
                bucket.add(matched);
                groupList.add(matched);
            } else {
                matched.addCandidate(candidate);
            }
        }
        // 收藏歌单中的曲目 ID，用于标记 favorite。
        Set<String> favIds;
        // Favorite ids are read once per merge rather than per group. With no DAO or no favorite
        // playlist, every track is non-favorite.
        if (dao == null) {
            favIds = Collections.emptySet();
        } else {
            PlaylistEntity favoritePlaylist = dao.getFavoritePlaylist();
            if (favoritePlaylist == null) {
                favIds = Collections.emptySet();
            } else {
                List<TrackCanonicalEntity> favoriteTracks = dao.getTracksInPlaylist(favoritePlaylist.id);
                if (favoriteTracks != null && !favoriteTracks.isEmpty()) {
                    HashSet<String> ids = new HashSet<>(favoriteTracks.size());
                    for (TrackCanonicalEntity entity : favoriteTracks) {
                        ids.add(entity.canonicalId);
                    }
                    favIds = ids;
                } else {
                    favIds = Collections.emptySet();
                }
            }
        }
        ArrayList<CanonicalTrack> tracks = new ArrayList<>(groupList.size());
        for (CandidateGroup group : groupList) {
            ArrayList<TrackCandidate> list = group.candidates;
            // Ties keep the earlier candidate, because only a strictly higher score replaces the
            // representative.
            TrackCandidate representative = list.get(0);
            int bestScore = scoreCandidate(representative);
            for (int i = 1; i < list.size(); i++) {
                TrackCandidate candidate = list.get(i);
                int score = scoreCandidate(candidate);
                if (score > bestScore) {
                    bestScore = score;
                    representative = candidate;
                }
            }
            String title = representative.title;
            String artist = representative.artist;
            String album = representative.album;
            String cover = representative.coverUrl;
            Set<Quality> qualitySet = new HashSet<>();
            // When the representative lacks an album or cover, each falls back to the first
            // non-empty value in candidate order. Qualities are the union over all candidates.
            for (TrackCandidate candidate : list) {
                qualitySet.addAll(candidate.qualities);
                if (album.isEmpty() && !candidate.album.isEmpty()) {
                    album = candidate.album;
                }
                if (cover.isEmpty() && !candidate.coverUrl.isEmpty()) {
                    cover = candidate.coverUrl;
                }
            }
            ArrayList<Quality> qualities = new ArrayList<>(qualitySet);
            // Highest bitrate first.
            qualities.sort(Comparator.comparingInt((Quality quality) -> quality.bitrateKbps).reversed());
            // 通过查询本地数据库确定 localUri、封面、专辑的已知值以及是否已下载。
            String canonicalId = group.key.signatureHash;
            String localUri = "";
            boolean downloaded = false;
            if (dao != null) {
                TrackCanonicalEntity canonical = dao.findTrackById(canonicalId);
                if (canonical != null) {
                    if (canonical.localUri != null && !canonical.localUri.isEmpty()) {
                        localUri = canonical.localUri;
                    }
                    // 仅当新数据为空时填充旧字段。
                    if (cover.isEmpty() && canonical.coverUrl != null) {
                        cover = canonical.coverUrl;
                    }
                    if (album.isEmpty() && canonical.album != null) {
                        album = canonical.album;
                    }
                }
                DownloadTaskEntity completed = dao.findCompletedDownloadForTrack(canonicalId);
                // A track counts as downloaded only with a completed download record that has a
                // non-empty file path.
                downloaded = completed != null && completed.filePath != null
                        && !completed.filePath.isEmpty();
            }
            boolean favorite = favIds.contains(canonicalId);
            VersionTag versionTag = group.key.versionTag;
            long durationMs = group.bestDurationMs;
            int availableSources = group.sourceIds.size();
            // 按 sourceId:remoteTrackId 去重，完整版优先于预览片段。
            LinkedHashMap<String, TrackCandidate> deduped = new LinkedHashMap<>();
            for (TrackCandidate candidate : list) {
                String sourceKey = candidate.sourceId + ":" + candidate.remoteTrackId;
                TrackCandidate existing = deduped.get(sourceKey);
                // The first candidate per key is kept unless a later full-length one replaces a
                // preview; the map keeps first-insertion order.
                if (existing == null || (existing.isPreviewOnly && !candidate.isPreviewOnly)) {
                    deduped.put(sourceKey, candidate);
                }
            }
            ArrayList<TrackCandidate> dedupedList = new ArrayList<>(deduped.values());
            CanonicalTrack track = new CanonicalTrack(canonicalId, title, artist, album,
                    versionTag, durationMs, cover, localUri, qualities, availableSources,
                    favorite, downloaded, dedupedList);
            if (dao != null) {
                long now = System.currentTimeMillis();
                // Each merge rewrites the canonical row with the current time, so stored title,
                // artist and duration follow the latest representative.
                dao.upsertTrack(new TrackCanonicalEntity(
                        track.canonicalId, track.title, track.artist,
                        track.album, track.versionTag.name(), track.durationMs,
                        track.coverUrl, track.localUri, now));
                ArrayList<TrackSourceRefEntity> refs = new ArrayList<>();
                for (TrackCandidate candidate : track.candidates) {
                    // Candidates without a source id or remote id, and local placeholders, get no
                    // source reference.
                    if (candidate.sourceId.isEmpty() || candidate.remoteTrackId.isEmpty()
                            || "local".equals(candidate.sourceId)) {
                        continue;
                    }
                    TrackSourceRefEntity existing = dao.findSourceRef(
                            candidate.sourceId, candidate.remoteTrackId);
                    // lastOkAt, failStreak and the row id carry over from an existing reference,
                    // so health data survives the rewrite. Qualities are stored as a JSON array of
                    // quality codes.
                    long lastOkAt = existing != null ? existing.lastOkAt : 0;
                    int failStreak = existing != null ? existing.failStreak : 0;
                    JSONArray qarr = new JSONArray();
                    for (Quality q : candidate.qualities) {
                        qarr.put(q.code);
                    }
                    TrackSourceRefEntity ref = new TrackSourceRefEntity(
                            track.canonicalId, candidate.sourceId, candidate.remoteTrackId,
                            qarr.toString(), candidate.confidence, lastOkAt, failStreak);
                    if (existing != null) {
                        ref.id = existing.id;
                    }
                    refs.add(ref);
                }
                // Skips the write when no candidate qualified.
                if (!refs.isEmpty()) {
                    dao.upsertSourceRefs(refs);
                }
            }
            tracks.add(track);
        }
        if (query != null && !query.trim().isEmpty()) {
            // Tracks are reordered by descending CandidateScorer value for the normalized,
            // lowercased query. List.sort is stable, so equal scores keep group order.
            String qNorm = TrackKey.normalizeText(query).toLowerCase(Locale.ROOT);
            tracks.sort(Comparator.comparingDouble(new CandidateScorer(0, qNorm)).reversed());
        }
        return tracks;
    }

    /** 多维度评分，用于在候选组内挑选代表候选。 */
    public static int scoreCandidate(TrackCandidate candidate) {
        // Example: a full-length ORIGINAL candidate with cover, album and duration, a best quality
        // of 320 kbps and confidence 0.8 scores 50+20+15+10+15+3+20 = 133.
        int score = 0;
        // 非预览的完整版本获得最大的基础分。
        if (!candidate.isPreviewOnly) {
            score += 50;
        }
        if (!candidate.coverUrl.isEmpty()) {
            score += 20;
        }
        if (!candidate.album.isEmpty()) {
            score += 15;
        }
        if (candidate.durationMs > 0) {
            score += 10;
        }
        if (candidate.versionTag == VersionTag.ORIGINAL) {
            score += 15;
        }
        int bestKbps = 0;
        for (Quality q : candidate.qualities) {
            if (q.bitrateKbps > bestKbps) {
                bestKbps = q.bitrateKbps;
            }
        }
        // Bitrate adds one point per full 100 kbps, so 320 kbps adds 3 and 96 kbps adds nothing.
        score += bestKbps / 100;
        score += Math.round(candidate.confidence * 25f);
        return score;
    }

    /** 同版本候选时时长容差：任一未知、相差不超过 4 秒或不超过较长者的 3%。 */
    public static boolean isDurationClose(long a, long b) {
        // Unknown durations never block grouping.
        if (a <= 0 || b <= 0) {
            return true;
        }
        long diff = Math.abs(a - b);
        if (diff <= 4_000L) {
            return true;
        }
        // Example: 300000 and 307000 ms differ by 7000, above 4 s, but 3% of 307000 is 9210, so
        // they match. 100000 and 106000 ms differ by 6000 against a limit of 3180, so they do not.
        long ratio = Math.round(Math.max(a, b) * 0.03d);
        return diff <= ratio;
    }
}
