package app.playback;

import com.zalveria.data.MusicDao;
import com.zalveria.source.CircuitBreaker;
import com.zalveria.source.MusicModels;
import com.zalveria.source.MusicSource;
import com.zalveria.source.rule.NetworkGuard;
import app.result.LoadResult;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stream candidate scoring and per-source stream resolution.
 * <p>
 * Walks down the quality ladder for a source and tracks per-source cooldowns.
 */
public final class StreamResolver {
    public static final List<MusicModels.Quality> qualityOrder = Collections.unmodifiableList(Arrays.asList(
            new MusicModels.Quality[]{MusicModels.Quality.HIRES_24, MusicModels.Quality.LOSSLESS_FLAC,
                    MusicModels.Quality.HIGH_320, MusicModels.Quality.STANDARD_128}));
    public final ConcurrentHashMap<String, Object> sourceFailures = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Long> cooldownUntil = new ConcurrentHashMap<>();
    public final MusicDao musicDao;
    public final CircuitBreaker sourceProvider;
    public final Supplier<List<MusicSource>> sourcesSupplier;
    public final NetworkConfig config;
    public final LongSupplier clock;

    public StreamResolver(MusicDao musicDao, CircuitBreaker sourceProvider,
                          Supplier<List<MusicSource>> sourcesSupplier,
                          androidx.media3.exoplayer.analytics.v_2 config,
                          TimeSupplier clock) {
        this.musicDao = musicDao;
        this.sourceProvider = sourceProvider;
        this.sourcesSupplier = sourcesSupplier;
        this.config = config;
        this.clock = clock;
    }

    // ── Probe requests ──

    public static Request buildProbeRequest(String url, Map<String, String> headers, boolean forwardAll) {
        Request.Builder builder = new Request.Builder().url(url).get()
                .header("User-Agent",
                        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Mobile Safari/537.36 ZalveRia/1.0")
                .header("Range", "bytes=0-255");
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key != null && value != null) {
                    String name = key.trim().toLowerCase(Locale.ROOT);
                    // Only the User-Agent is forwarded unless every hop so far stayed on the same origin.
                    if (!name.isEmpty() && !"cookie".equals(name) && !"host".equals(name)
                            && !"connection".equals(name) && !"content-length".equals(name)
                            && !"proxy-authorization".equals(name) && !"range".equals(name)
                            && (forwardAll || "user-agent".equals(name))) {
                        builder.header(key.trim(), value);
                    }
                }
            }
        }
        return builder.build();
    }

    public static boolean sameOrigin(URL first, URL second) {
        String firstProtocol = first.getProtocol() == null ? "" : first.getProtocol().toLowerCase(Locale.ROOT);
        String secondProtocol = second.getProtocol() == null ? "" : second.getProtocol().toLowerCase(Locale.ROOT);
        if (!firstProtocol.equals(secondProtocol)) {
            return false;
        }
        String firstHost = first.getHost() == null ? "" : first.getHost().toLowerCase(Locale.ROOT);
        String secondHost = second.getHost() == null ? "" : second.getHost().toLowerCase(Locale.ROOT);
        if (!firstHost.equals(secondHost)) {
            return false;
        }
        int firstPort = first.getPort() != -1 ? first.getPort() : first.getDefaultPort();
        int secondPort = second.getPort() != -1 ? second.getPort() : second.getDefaultPort();
        return firstPort == secondPort;
    }

    /** Reads a little-endian 32-bit integer. */
    public static int readIntLE(int offset, byte[] bytes) {
        int low = bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16;
        return (bytes[offset + 3] & 0xff) << 24 | low;
    }

    // ── Candidate scoring ──

    public double scoreCandidate(ResolveRequest req, MusicSource source, MusicModels.Quality desired) {
        if (source == null) return -1_000_000_000.0;
        double score = sourceProvider.score(source);
        score -= req.failureCount * 40.0;
        if (req.lastUsedMs > 0) score += 10.0;
        List<MusicModels.Quality> cached = req.qualities.isEmpty()
                ? source.getAvailableQualities()
                : req.qualities;
        if (cached.contains(desired)) {
            score += 40.0;
        } else {
            int best = 0;
            for (MusicModels.Quality available : cached) {
                if (available.bitrateKbps >= desired.bitrateKbps) {
                    best = Math.max(best, desired.bitrateKbps);
                } else if (available.bitrateKbps > best) {
                    best = available.bitrateKbps;
                }
            }
            if (best >= MusicModels.Quality.LOSSLESS_FLAC.bitrateKbps) score += 28.0;
            else if (best >= MusicModels.Quality.HIGH_320.bitrateKbps) score += 16.0;
            else if (best > 0) score += 4.0;
        }
        return score;
    }

    public MusicModels.PlayStream resolve(
            MusicModels.CanonicalTrack track, ResolveRequest request,
            MusicSource candidate, MusicModels.Quality desired) {
        List<MusicModels.Quality> media = candidate.getAvailableQualities();
        List<MusicModels.Quality> attempts = qualityOrder;
        int start = qualityOrder.indexOf(desired);
        if (start >= 0) {
            attempts = qualityOrder.subList(start, qualityOrder.size());
        }
        if (media != null && !media.isEmpty()) {
            List<MusicModels.Quality> available = new ArrayList<>();
            for (MusicModels.Quality item : attempts) {
                if (media.contains(item)) available.add(item);
            }
            if (available.isEmpty()) available.add(media.get(0));
            attempts = available;
        }
        for (MusicModels.Quality q : attempts) {
            if (!sourceProvider.isAvailable(candidate.getSourceId())) return null;
            if (!sourceProvider.tryAcquireProbe(2_000L, candidate.getSourceId())) return null;
            var startAt = clock.getAsLong();
            LoadResult<MusicModels.PlayStream> result;
            try {
                result = candidate.getPlayStream(request.songRef, q);
                var elapsed = Math.max(1L, clock.getAsLong() - startAt);
                if (result.isSuccess() && result.value != null) {
                    sourceProvider.recordSuccess(elapsed, candidate.getSourceId());
                } else {
                    sourceProvider.recordFailure(candidate.getSourceId(), result.code, elapsed);
                }
            } catch (Exception e) {
                long elapsed = Math.max(1L, clock.getAsLong() - startAt);
                sourceProvider.recordFailure(candidate.getSourceId(), LoadResult.fromThrowable(e).code, elapsed);
                result = LoadResult.failure(3);
            } finally {
                sourceProvider.releaseProbe(candidate.getSourceId());
            }
            if (result.isSuccess() && result.value != null) {
                MusicModels.PlayStream stream = result.value;
                if (!stream.url.isEmpty()) {
                    int probedDuration = probeStream(config, stream);
                    if (probedDuration < 0) {
                        sourceProvider.recordFailure(candidate.getSourceId(), 3, 10L);
                        markFailed(track.canonicalId, candidate.getSourceId());
                        return null;
                    }
                    // Previews and streams far shorter than the track are rejected.
                    boolean rejected = true;
                    if (!stream.isPreview) {
                        int expected = stream.durationSec > 0 ? stream.durationSec : Math.max(0, probedDuration);
                        expected = stream.durationSec > 0 && probedDuration > 0
                                ? Math.min(stream.durationSec, probedDuration) : expected;
                        long trackSec = track.durationMs / 1000L;
                        rejected = trackSec > 120 && expected > 0
                                && expected < Math.round(trackSec * 0.6)
                                && expected < 65;
                    }
                    if (rejected) {
                        markFailed(track.canonicalId, candidate.getSourceId());
                        return null;
                    }
                    String canonicalId = track.canonicalId;
                    String sourceId = candidate.getSourceId();
                    if (musicDao != null && !canonicalId.isEmpty() && !sourceId.isEmpty()) {
                        musicDao.markSourceRefOk(canonicalId, sourceId, clock.getAsLong());
                    }
                    var rid = track.canonicalId;
                    var sid = candidate.getSourceId();
                    if (rid != null && !rid.isEmpty() && sid != null && !sid.isEmpty())
                        cooldownUntil.remove(cacheKey(rid, sid));
                    return stream.internalSourceId.isEmpty() ? new MusicModels.PlayStream(
                            stream.url, stream.quality, stream.format, stream.bitrateKbps,
                            stream.durationSec, stream.isPreview, stream.headers, stream.expiresInSec,
                            stream.fromCache, stream.localPath, candidate.getSourceId()) : stream;
                }
            }
            // These result codes stop trying lower qualities on this source.
            if (result.code == 7
                    || result.code == 2
                    || result.code == 6
                    || result.code == 5) {
                break;
            }
        }
        markFailed(track.canonicalId, candidate.getSourceId());
        return null;
    }

    /**
     * Probes the start of a stream, following up to four redirects.
     * Returns the duration in seconds when known, 0 when unknown, or a negative error code.
     */
    private static int probeStream(NetworkConfig config, MusicModels.PlayStream stream) {
        if (config == null) {
            return 0;
        }
        androidx.media3.exoplayer.analytics.v_2 network = (androidx.media3.exoplayer.analytics.v_2) config;
        boolean allowCleartext = network.value;
        OkHttpClient client = (OkHttpClient) network.target;
        if (stream.url.isEmpty()) {
            return 0;
        }
        String lowerUrl = stream.url.toLowerCase(Locale.ROOT);
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
            return 0;
        }
        try {
            String url = stream.url;
            URL previous = new URL(url);
            boolean sameOriginSoFar = true;
            for (int hop = 0; hop <= 4; hop++) {
                NetworkGuard.checkUrl(url, allowCleartext);
                URL current = new URL(url);
                if (hop > 0) {
                    sameOriginSoFar = sameOriginSoFar && sameOrigin(previous, current);
                    previous = current;
                }
                try (Response response = client.newCall(
                        buildProbeRequest(url, stream.headers, hop == 0 || sameOriginSoFar)).execute()) {
                    int code = response.code();
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        if (hop == 4) {
                            return -504;
                        }
                        String location = response.header("Location");
                        if (location == null || location.trim().isEmpty()) {
                            return -504;
                        }
                        url = new URL(current, location.trim()).toString();
                        continue;
                    }
                    if (code >= 400) {
                        return -code;
                    }
                    String contentType = response.header("Content-Type");
                    String type = contentType != null ? contentType.toLowerCase(Locale.ROOT) : "";
                    if (type.contains("text/html") || type.contains("application/json")) {
                        return -422;
                    }
                    boolean hls = url.toLowerCase(Locale.ROOT).contains(".m3u8")
                            || "hls".equalsIgnoreCase(stream.format)
                            || type.contains("mpegurl");
                    if (!hls) {
                        String durationHeader = response.header("X-Content-Duration");
                        if (durationHeader != null) {
                            try {
                                return (int) Math.round(Double.parseDouble(durationHeader.trim()));
                            } catch (NumberFormatException ignored) {
                                // Fall back to inspecting the body.
                            }
                        }
                    }
                    byte[] head = new byte[256];
                    int length = 0;
                    ResponseBody body = response.body();
                    if (body != null) {
                        try (InputStream in = body.byteStream()) {
                            while (length < 256) {
                                int read = in.read(head, length, 256 - length);
                                if (read <= 0) {
                                    break;
                                }
                                length += read;
                            }
                        }
                    }
                    if (hls) {
                        String text = new String(head, 0, length, StandardCharsets.UTF_8);
                        if (text.startsWith("\ufeff")) {
                            text = text.substring(1);
                        }
                        return text.trim().startsWith("#EXTM3U") ? 0 : -422;
                    }
                    // A WAV header gives the duration as data size over byte rate.
                    if (length >= 44
                            && "RIFF".equals(new String(head, 0, 4, StandardCharsets.US_ASCII))
                            && "WAVE".equals(new String(head, 8, 4, StandardCharsets.US_ASCII))
                            && "data".equals(new String(head, 36, 4, StandardCharsets.US_ASCII))) {
                        int byteRate = readIntLE(28, head);
                        int dataSize = readIntLE(40, head);
                        if (byteRate > 0 && dataSize > 0) {
                            return dataSize / byteRate;
                        }
                    }
                    return 0;
                }
            }
        } catch (Exception e) {
            return -504;
        }
        return -504;
    }

    // ── Helpers ──

    public static String cacheKey(String canonicalId, String sourceId) {
        return canonicalId + "\u0000" + sourceId;
    }

    public boolean isCoolingDown(String canonicalId, String sourceId) {
        if (canonicalId == null || canonicalId.isEmpty() || sourceId == null || sourceId.isEmpty()) return false;
        var key = cacheKey(canonicalId, sourceId);
        var until = cooldownUntil.get(key);
        if (until == null) return false;
        if (clock.getAsLong() < until) return true;
        cooldownUntil.remove(key, until);
        return false;
    }

    public void markFailed(String canonicalId, String sourceId) {
        if (musicDao != null && !canonicalId.isEmpty() && !sourceId.isEmpty()) {
            musicDao.markSourceRefFailed(canonicalId, sourceId);
        }
    }

    // ── Types ──

    public interface NetworkConfig {}

    public static final class Marker {}

    public static final class ResolveRequest {
        public final String sourceKey;
        public final String songRef;
        public final List<MusicModels.Quality> qualities;
        public final long lastUsedMs;
        public final int failureCount;
        public final boolean allowFallback;

        public ResolveRequest(String sourceKey, String songRef, List<MusicModels.Quality> qualities,
                              long lastUsedMs, int failureCount, boolean allowFallback) {
            this.sourceKey = sourceKey;
            this.songRef = songRef;
            this.qualities = qualities;
            this.lastUsedMs = lastUsedMs;
            this.failureCount = failureCount;
            this.allowFallback = allowFallback;
        }
    }
}
