/*
 * Immutable value types passed between music sources and their callers: tracks with their
 * per-source candidates, playlists, charts, albums, artists, lyrics, play streams, import reports,
 * source health and search results. Each constructor normalizes its input, so most string fields
 * come out trimmed and never null, most counts and durations are clamped to zero or more, and
 * lists are taken through copyList. Enums for capability, audio quality and version tag carry the
 * lookup rules that turn raw text into a fixed value. Copy-style methods such as withFavorite,
 * withOffline, withOffset and withFromCache build a new instance through the same constructor, so
 * the same normalization runs again on every change.
 */
package com.zalveria.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MusicModels {

    /**
     * Features a source can report from getCapabilities; callers can check this set before calling
     * the matching loader.
     */
    public enum Capability {
        SEARCH,
        PLAY,
        LYRIC,
        CHARTS,
        PLAYLISTS,
        ARTIST,
        ALBUM,
        ROAM
    }

    /**
     * Each quality carries a short code, a nominal bitrate in kbps and a display label; fromCode
     * maps loose user or remote text onto one of the four values.
     */
    public enum Quality {
        STANDARD_128("128k", 128, "标准"),
        HIGH_320("320k", 320, "极高"),
        LOSSLESS_FLAC("flac", 1_000, "无损"),
        HIRES_24("hires", 2_400, "Hi-Res");

        public final String code;
        public final int bitrateKbps;
        public final String displayLabel;

        Quality(String code, int bitrateKbps, String displayLabel) {
            this.code = code;
            this.bitrateKbps = bitrateKbps;
            this.displayLabel = displayLabel;
        }

        /**
         * Input is trimmed and lowercased with Locale.ROOT before matching, so " FLAC " gives
         * LOSSLESS_FLAC and "Hi-Res" gives HIRES_24; null gives HIGH_320.
         */
        public static Quality fromCode(String value) {
            if (value == null) return HIGH_320;
            switch (value.trim().toLowerCase(Locale.ROOT)) {
                case "128":
                case "128k":
                case "standard":
                    return STANDARD_128;
                case "lossless":
                case "sq":
                case "flac":
                    return LOSSLESS_FLAC;
                case "hi-res":
                case "hires":
                case "hr":
                case "24bit":
                    return HIRES_24;
                // These labels and every unrecognized value fall through to the default, so the
                // method never throws and never returns null; "abc" gives HIGH_320, the same
                // default PlayStream uses for a null quality.
                case "320":
                case "320k":
                case "high":
                case "hq":
                default:
                    return HIGH_320;
            }
        }
    }

    public enum VersionTag {
        ORIGINAL("原版"),
        LIVE("Live"),
        DJ("DJ"),
        REMIX("Remix"),
        INSTRUMENTAL("伴奏"),
        COVER("翻唱"),
        ACOUSTIC("木吉他");

        public final String label;

        VersionTag(String label) {
            this.label = label;
        }

        /**
         * Classifies a title by substring search on the trimmed, lowercased text; a null or blank
         * title counts as ORIGINAL.
         */
        public static VersionTag fromString(String rawTitle) {
            if (rawTitle == null || rawTitle.trim().isEmpty()) return ORIGINAL;
            String title = rawTitle.trim().toLowerCase(Locale.ROOT);
            // The checks run in a fixed order and the first hit wins, so "Song (Live Remix)" gives
            // LIVE, never REMIX; reordering these lines changes results for titles that hold more
            // than one keyword.
            if (title.contains("live") || title.contains("现场") || title.contains("演唱会")) return LIVE;
            if (title.contains("dj")) return DJ;
            if (title.contains("remix") || title.contains("混音")) return REMIX;
            if (title.contains("instrumental") || title.contains("伴奏") || title.contains("纯音乐")) {
                return INSTRUMENTAL;
            }
            if (title.contains("cover") || title.contains("翻唱")) return COVER;
            if (title.contains("acoustic") || title.contains("木吉他") || title.contains("unplugged")) {
                return ACOUSTIC;
            }
            return ORIGINAL;
        }
    }

    /**
     * One page of results; items is an unmodifiable copy and page is one-based.
     */
    public static final class PageResult<T> {
        public final List<T> items;
        public final int page;
        public final boolean hasMore;
        public final int total;

        public PageResult(List<T> items, int page, boolean hasMore, int total) {
            this.items = copyList(items);
            // Page numbers below 1, including 0 and negatives, are raised to 1.
            this.page = Math.max(1, page);
            this.hasMore = hasMore;
            // The total is never less than the number of items held: 20 items with a reported
            // total of 0 give total 20.
            this.total = Math.max(this.items.size(), total);
        }
    }

    public static final class DiscoverFeed {
        public final List<CanonicalTrack> dailyPreview;
        public final List<ChartSummary> charts;
        public final List<PlaylistSummary> featuredPlaylists;
        public final List<CanonicalTrack> recentTracks;

        public DiscoverFeed(
            List<CanonicalTrack> dailyPreview,
            List<ChartSummary> charts,
            List<PlaylistSummary> featuredPlaylists,
            List<CanonicalTrack> recentTracks
        ) {
            this.dailyPreview = copyList(dailyPreview);
            this.charts = copyList(charts);
            this.featuredPlaylists = copyList(featuredPlaylists);
            this.recentTracks = copyList(recentTracks);
        }
    }

    /**
     * A track as the app shows it, merged from one or more per-source TrackCandidate entries kept
     * in candidates; sourceCount is stored as given and is not derived from the candidates list.
     */
    public static final class CanonicalTrack {
        public final String canonicalId;
        public final String title;
        public final String artist;
        public final String album;
        public final VersionTag versionTag;
        public final long durationMs;
        public final String coverUrl;
        public final String localUri;
        public final List<Quality> availableQualities;
        public final int sourceCount;
        public final boolean favorite;
        public final boolean offline;
        public final List<TrackCandidate> candidates;

        public CanonicalTrack(
            String canonicalId,
            String title,
            String artist,
            String album,
            VersionTag versionTag,
            long durationMs,
            String coverUrl,
            String localUri,
            List<Quality> availableQualities,
            int sourceCount,
            boolean favorite,
            boolean offline,
            List<TrackCandidate> candidates
        ) {
            this.canonicalId = trimOrEmpty(canonicalId);
            this.title = trimOrEmpty(title);
            this.artist = trimOrEmpty(artist);
            this.album = trimOrEmpty(album);
            // A null tag becomes ORIGINAL, and negative durations and source counts are clamped to
            // 0 below.
            this.versionTag = versionTag == null ? VersionTag.ORIGINAL : versionTag;
            this.durationMs = Math.max(0L, durationMs);
            this.coverUrl = trimOrEmpty(coverUrl);
            this.localUri = trimOrEmpty(localUri);
            this.availableQualities = copyList(availableQualities);
            this.sourceCount = Math.max(0, sourceCount);
            this.favorite = favorite;
            this.offline = offline;
            this.candidates = copyList(candidates);
        }

        /**
         * True only when a local file is set and no remote source backs the track, e.g. localUri
         * "file.mp3" with sourceCount 0; a track with both a local file and one source returns
         * false.
         */
        public boolean isLocalOnly() {
            return !localUri.isEmpty() && sourceCount == 0;
        }

        /**
         * Returns a new track that differs only in favorite; the lists go back through copyList,
         * so the result again holds unmodifiable snapshots.
         */
        public CanonicalTrack withFavorite(boolean newFavorite) {
            return new CanonicalTrack(
                canonicalId,
                title,
                artist,
                album,
                versionTag,
                durationMs,
                coverUrl,
                localUri,
                availableQualities,
                sourceCount,
                newFavorite,
                offline,
                candidates
            );
        }

        /**
         * A null newLocalUri keeps the current localUri, while a blank one clears it because the
         * constructor trims it to empty; offline and localUri are set independently, so callers
         * must keep them consistent.
         */
        public CanonicalTrack withOffline(boolean newOffline, String newLocalUri) {
            return new CanonicalTrack(
                canonicalId,
                title,
                artist,
                album,
                versionTag,
                durationMs,
                coverUrl,
                newLocalUri == null ? localUri : newLocalUri,
                availableQualities,
                sourceCount,
                favorite,
                newOffline,
                candidates
            );
        }
    }

    /**
     * One source's copy of a track, named by sourceId and remoteTrackId, with its own metadata and
     * qualities; extraJson is stored as a trimmed string and never parsed here.
     */
    public static final class TrackCandidate {
        public final String sourceId;
        public final String remoteTrackId;
        public final String title;
        public final String artist;
        public final String album;
        public final VersionTag versionTag;
        public final long durationMs;
        public final String coverUrl;
        public final List<Quality> qualities;
        public final float confidence;
        public final boolean isPreviewOnly;
        public final String extraJson;

        public TrackCandidate(
            String sourceId,
            String remoteTrackId,
            String title,
            String artist,
            String album,
            VersionTag versionTag,
            long durationMs,
            String coverUrl,
            List<Quality> qualities,
            float confidence,
            boolean isPreviewOnly,
            String extraJson
        ) {
            this.sourceId = trimOrEmpty(sourceId);
            this.remoteTrackId = trimOrEmpty(remoteTrackId);
            this.title = trimOrEmpty(title);
            this.artist = trimOrEmpty(artist);
            this.album = trimOrEmpty(album);
            this.versionTag = versionTag == null ? VersionTag.ORIGINAL : versionTag;
            this.durationMs = Math.max(0L, durationMs);
            this.coverUrl = trimOrEmpty(coverUrl);
            this.qualities = copyList(qualities);
            // Confidence and the preview flag are stored as given, with no clamping or range
            // check.
            this.confidence = confidence;
            this.isPreviewOnly = isPreviewOnly;
            this.extraJson = trimOrEmpty(extraJson);
        }
    }

    public static final class PlaylistSummary {
        public final String id;
        public final String sourceId;
        public final String title;
        public final String creator;
        public final String coverUrl;
        public final String description;
        public final long playCount;
        public final int trackCount;
        public final List<String> tags;

        public PlaylistSummary(
            String id,
            String sourceId,
            String title,
            String creator,
            String coverUrl,
            String description,
            long playCount,
            int trackCount,
            List<String> tags
        ) {
            this.id = trimOrEmpty(id);
            this.sourceId = trimOrEmpty(sourceId);
            this.title = trimOrEmpty(title);
            this.creator = trimOrEmpty(creator);
            this.coverUrl = trimOrEmpty(coverUrl);
            this.description = trimOrEmpty(description);
            this.playCount = Math.max(0L, playCount);
            this.trackCount = Math.max(0, trackCount);
            this.tags = copyList(tags);
        }
    }

    /**
     * A playlist's header plus its tracks; summary is stored as passed and may be null.
     */
    public static final class PlaylistDetail {
        public final PlaylistSummary summary;
        public final List<CanonicalTrack> tracks;

        public PlaylistDetail(PlaylistSummary summary, List<CanonicalTrack> tracks) {
            this.summary = summary;
            this.tracks = copyList(tracks);
        }
    }

    public static final class ChartSummary {
        public final String id;
        public final String sourceId;
        public final String title;
        public final String subtitle;
        public final String coverUrl;
        public final String updateFrequency;
        public final int trackCount;
        public final List<String> previewTracks;

        public ChartSummary(
            String id,
            String sourceId,
            String title,
            String subtitle,
            String coverUrl,
            String updateFrequency,
            int trackCount,
            List<String> previewTracks
        ) {
            this.id = trimOrEmpty(id);
            this.sourceId = trimOrEmpty(sourceId);
            this.title = trimOrEmpty(title);
            this.subtitle = trimOrEmpty(subtitle);
            this.coverUrl = trimOrEmpty(coverUrl);
            this.updateFrequency = trimOrEmpty(updateFrequency);
            this.trackCount = Math.max(0, trackCount);
            this.previewTracks = copyList(previewTracks);
        }
    }

    /**
     * Unlike most models, summary is stored without a null check while description and the update
     * label are trimmed to never-null strings.
     */
    public static final class ChartDetail {
        public final ChartSummary summary;
        public final String description;
        public final String updatedAtLabel;
        public final List<CanonicalTrack> tracks;

        public ChartDetail(ChartSummary summary, String description, String updatedAtLabel, List<CanonicalTrack> tracks) {
            this.summary = summary;
            this.description = trimOrEmpty(description);
            this.updatedAtLabel = trimOrEmpty(updatedAtLabel);
            this.tracks = copyList(tracks);
        }
    }

    public static final class AlbumSummary {
        public final String id;
        public final String sourceId;
        public final String title;
        public final String artist;
        public final String coverUrl;
        public final String releaseDate;
        public final int trackCount;

        public AlbumSummary(
            String id,
            String sourceId,
            String title,
            String artist,
            String coverUrl,
            String releaseDate,
            int trackCount
        ) {
            this.id = trimOrEmpty(id);
            this.sourceId = trimOrEmpty(sourceId);
            this.title = trimOrEmpty(title);
            this.artist = trimOrEmpty(artist);
            this.coverUrl = trimOrEmpty(coverUrl);
            this.releaseDate = trimOrEmpty(releaseDate);
            this.trackCount = Math.max(0, trackCount);
        }
    }

    public static final class AlbumDetail {
        public final String id;
        public final String sourceId;
        public final String title;
        public final String artist;
        public final String artistId;
        public final String coverUrl;
        public final String releaseDate;
        public final String description;
        public final List<CanonicalTrack> tracks;

        public AlbumDetail(
            String id,
            String sourceId,
            String title,
            String artist,
            String coverUrl,
            String releaseDate,
            String description,
            List<CanonicalTrack> tracks
        ) {
            // The shorter constructor delegates with an empty artistId, so both forms go through
            // one normalization path.
            this(id, sourceId, title, artist, "", coverUrl, releaseDate, description, tracks);
        }

        public AlbumDetail(
            String id,
            String sourceId,
            String title,
            String artist,
            String artistId,
            String coverUrl,
            String releaseDate,
            String description,
            List<CanonicalTrack> tracks
        ) {
            this.id = trimOrEmpty(id);
            this.sourceId = trimOrEmpty(sourceId);
            this.title = trimOrEmpty(title);
            this.artist = trimOrEmpty(artist);
            this.artistId = trimOrEmpty(artistId);
            this.coverUrl = trimOrEmpty(coverUrl);
            this.releaseDate = trimOrEmpty(releaseDate);
            this.description = trimOrEmpty(description);
            this.tracks = copyList(tracks);
        }
    }

    /**
     * Artist page data; trackCount and albumCount are stored as given (clamped at 0), not counted
     * from hotTracks or albums.
     */
    public static final class ArtistDetail {
        public final String id;
        public final String sourceId;
        public final String name;
        public final String alias;
        public final String avatarUrl;
        public final String bio;
        public final int trackCount;
        public final int albumCount;
        public final List<CanonicalTrack> hotTracks;
        public final List<AlbumSummary> albums;

        public ArtistDetail(
            String id,
            String sourceId,
            String name,
            String alias,
            String avatarUrl,
            String bio,
            int trackCount,
            int albumCount,
            List<CanonicalTrack> hotTracks,
            List<AlbumSummary> albums
        ) {
            this.id = trimOrEmpty(id);
            this.sourceId = trimOrEmpty(sourceId);
            this.name = trimOrEmpty(name);
            this.alias = trimOrEmpty(alias);
            this.avatarUrl = trimOrEmpty(avatarUrl);
            this.bio = trimOrEmpty(bio);
            this.trackCount = Math.max(0, trackCount);
            this.albumCount = Math.max(0, albumCount);
            this.hotTracks = copyList(hotTracks);
            this.albums = copyList(albums);
        }
    }

    public static final class LyricWord {
        public final long startMs;
        public final long durationMs;
        public final String text;

        /**
         * Timing values below 0 become 0; text is only null-checked, not trimmed, so spaces
         * between timed words are kept.
         */
        public LyricWord(long startMs, long durationMs, String text) {
            this.startMs = Math.max(0L, startMs);
            this.durationMs = Math.max(0L, durationMs);
            this.text = text == null ? "" : text;
        }
    }

    public static final class LyricLine {
        public final long startMs;
        public final long durationMs;
        public final String text;
        public final String translation;
        public final String romanization;
        public final List<LyricWord> words;

        public LyricLine(
            long startMs,
            long durationMs,
            String text,
            String translation,
            String romanization,
            List<LyricWord> words
        ) {
            this.startMs = Math.max(0L, startMs);
            this.durationMs = Math.max(0L, durationMs);
            // Lyric text, translation and romanization are kept untrimmed, unlike the metadata
            // fields elsewhere, so their spacing survives; null becomes "".
            this.text = text == null ? "" : text;
            this.translation = translation == null ? "" : translation;
            this.romanization = romanization == null ? "" : romanization;
            this.words = copyList(words);
        }
    }

    /**
     * Lyrics for one track: raw texts from the source plus parsed lines; the three has* flags are
     * computed once in the constructor rather than passed in.
     */
    public static final class LyricData {
        public final String canonicalId;
        public final String rawLrc;
        public final String rawTlyric;
        public final String rawRomalrc;
        public final String rawYrc;
        public final List<LyricLine> lines;
        public final int offsetMs;
        public final boolean hasWordTiming;
        public final boolean hasTranslation;
        public final boolean hasRomanization;

        public LyricData(
            String canonicalId,
            String rawLrc,
            String rawTlyric,
            String rawRomalrc,
            String rawYrc,
            List<LyricLine> lines,
            int offsetMs
        ) {
            this.canonicalId = trimOrEmpty(canonicalId);
            this.rawLrc = trimOrEmpty(rawLrc);
            this.rawTlyric = trimOrEmpty(rawTlyric);
            this.rawRomalrc = trimOrEmpty(rawRomalrc);
            this.rawYrc = trimOrEmpty(rawYrc);
            this.lines = copyList(lines);
            // offsetMs is the only timing value not clamped, so a negative offset is kept as
            // given.
            this.offsetMs = offsetMs;

            // Translation or romanization count as present if either the raw text is non-empty or
            // any parsed line carries one; word timing is detected only from parsed lines, not
            // from rawYrc.
            boolean detectedWordTiming = false;
            boolean detectedTranslation = !this.rawTlyric.isEmpty();
            boolean detectedRomanization = !this.rawRomalrc.isEmpty();
            for (LyricLine line : this.lines) {
                if (!line.words.isEmpty()) detectedWordTiming = true;
                if (!line.translation.isEmpty()) detectedTranslation = true;
                if (!line.romanization.isEmpty()) detectedRomanization = true;
            }
            this.hasWordTiming = detectedWordTiming;
            this.hasTranslation = detectedTranslation;
            this.hasRomanization = detectedRomanization;
        }

        /**
         * rawTlyric and rawRomalrc are not checked, so data holding only a translation still
         * counts as empty.
         */
        public boolean isEmpty() {
            return lines.isEmpty() && rawLrc.isEmpty() && rawYrc.isEmpty();
        }

        /**
         * Rebuilds through the constructor, so the three flags are recomputed from the same inputs
         * and come out unchanged.
         */
        public LyricData withOffset(int newOffsetMs) {
            return new LyricData(
                canonicalId,
                rawLrc,
                rawTlyric,
                rawRomalrc,
                rawYrc,
                lines,
                newOffsetMs
            );
        }
    }

    /**
     * A resolved stream: URL or local path, quality, format, request headers and expiry in
     * seconds; internalSourceId records which source produced it and defaults to "".
     */
    public static final class PlayStream {
        public final String url;
        public final Quality quality;
        public final String format;
        public final int bitrateKbps;
        public final int durationSec;
        public final boolean isPreview;
        public final Map<String, String> headers;
        public final int expiresInSec;
        public final boolean fromCache;
        public final String localPath;
        public final String internalSourceId;

        public PlayStream(
            String url,
            Quality quality,
            String format,
            int bitrateKbps,
            int durationSec,
            boolean isPreview,
            Map<String, String> headers,
            int expiresInSec,
            boolean fromCache,
            String localPath
        ) {
            // The ten-argument form delegates with an empty internalSourceId.
            this(url, quality, format, bitrateKbps, durationSec, isPreview, headers, expiresInSec, fromCache, localPath, "");
        }

        public PlayStream(
            String url,
            Quality quality,
            String format,
            int bitrateKbps,
            int durationSec,
            boolean isPreview,
            Map<String, String> headers,
            int expiresInSec,
            boolean fromCache,
            String localPath,
            String internalSourceId
        ) {
            this.url = trimOrEmpty(url);
            // Null quality falls back to HIGH_320, and format is trimmed and lowercased, so "MP3 "
            // is stored as "mp3".
            this.quality = quality == null ? Quality.HIGH_320 : quality;
            this.format = trimOrEmpty(format).toLowerCase(Locale.ROOT);
            this.bitrateKbps = Math.max(0, bitrateKbps);
            this.durationSec = Math.max(0, durationSec);
            this.isPreview = isPreview;
            // Headers are copied into a LinkedHashMap to keep insertion order, then wrapped
            // unmodifiable; null or empty input shares the immutable empty map.
            this.headers = headers == null || headers.isEmpty()
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
            this.expiresInSec = Math.max(0, expiresInSec);
            this.fromCache = fromCache;
            this.localPath = trimOrEmpty(localPath);
            this.internalSourceId = trimOrEmpty(internalSourceId);
        }

        /**
         * Only fromCache changes; every other field, including internalSourceId, is carried over.
         */
        public PlayStream withFromCache(boolean newFromCache) {
            return new PlayStream(
                url,
                quality,
                format,
                bitrateKbps,
                durationSec,
                isPreview,
                headers,
                expiresInSec,
                newFromCache,
                localPath,
                internalSourceId
            );
        }
    }

    /**
     * One input line of an import and, when matched, the track it resolved to; track is stored as
     * given and may be null.
     */
    public static final class ImportMatchItem {
        public final String rawLine;
        public final boolean matched;
        public final CanonicalTrack track;

        public ImportMatchItem(String rawLine, boolean matched, CanonicalTrack track) {
            this.rawLine = trimOrEmpty(rawLine);
            this.matched = matched;
            this.track = track;
        }
    }

    /**
     * totalLines and matchedCount are clamped at 0 independently and not recounted from items, so
     * they show whatever the caller passed.
     */
    public static final class ImportPlaylistReport {
        public final long playlistId;
        public final String playlistName;
        public final int totalLines;
        public final int matchedCount;
        public final List<ImportMatchItem> items;

        public ImportPlaylistReport(
            long playlistId,
            String playlistName,
            int totalLines,
            int matchedCount,
            List<ImportMatchItem> items
        ) {
            this.playlistId = playlistId;
            this.playlistName = trimOrEmpty(playlistName);
            this.totalLines = Math.max(0, totalLines);
            this.matchedCount = Math.max(0, matchedCount);
            this.items = copyList(items);
        }
    }

    /**
     * Health of one source as reported to callers; priority is stored unclamped and state is free
     * text, trimmed only.
     */
    public static final class SourceHealthSnapshot {
        public final String sourceId;
        public final String displayName;
        public final int priority;
        public final String state;
        public final int consecutiveFailures;
        public final long trippedUntilMs;
        public final long avgLatencyMs;
        public final String lastErrorCode;

        public SourceHealthSnapshot(
            String sourceId,
            String displayName,
            int priority,
            String state,
            int consecutiveFailures,
            long trippedUntilMs,
            long avgLatencyMs,
            String lastErrorCode
        ) {
            this.sourceId = trimOrEmpty(sourceId);
            this.displayName = trimOrEmpty(displayName);
            this.priority = priority;
            this.state = trimOrEmpty(state);
            this.consecutiveFailures = Math.max(0, consecutiveFailures);
            this.trippedUntilMs = Math.max(0L, trippedUntilMs);
            this.avgLatencyMs = Math.max(0L, avgLatencyMs);
            this.lastErrorCode = trimOrEmpty(lastErrorCode);
        }
    }

    /**
     * Mixed search result across songs, candidates, playlists, artists and albums, with one shared
     * page number and hasMore flag.
     */
    public static final class SearchBundle {
        public final String query;
        public final List<CanonicalTrack> songs;
        public final List<TrackCandidate> candidates;
        public final List<PlaylistSummary> playlists;
        public final List<ArtistDetail> artists;
        public final List<AlbumDetail> albums;
        public final boolean hasMore;
        public final int page;

        public SearchBundle(
            String query,
            List<CanonicalTrack> songs,
            List<TrackCandidate> candidates,
            List<PlaylistSummary> playlists,
            List<ArtistDetail> artists,
            List<AlbumDetail> albums,
            boolean hasMore,
            int page
        ) {
            this.query = trimOrEmpty(query);
            this.songs = copyList(songs);
            this.candidates = copyList(candidates);
            this.playlists = copyList(playlists);
            this.artists = copyList(artists);
            this.albums = copyList(albums);
            this.hasMore = hasMore;
            // As in PageResult, page 0 or less is raised to 1.
            this.page = Math.max(1, page);
        }
    }

    /**
     * Null and empty input both return the shared immutable empty list; otherwise the list is
     * snapshotted into a new ArrayList and wrapped, so later changes to source do not show
     * through, though the elements themselves are shared.
     */
    public static <T> List<T> copyList(List<T> source) {
        if (source == null || source.isEmpty()) return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<>(source));
    }

    /**
     * Null becomes "" and other values lose leading and trailing whitespace; most string fields
     * here go through this, so they can be tested with isEmpty without a null check.
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
