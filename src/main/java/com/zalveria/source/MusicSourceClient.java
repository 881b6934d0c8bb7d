/*
 * Implements MusicSource on top of a source rule. Each request method builds a JSON argument array
 * and sends it, with a method name, through transport, which calls invoker.callRule; the returned
 * string is then parsed as JSON into MusicModels values. execute is the single path every request
 * takes: it maps transport exceptions to numeric failure codes by markers in their messages, and
 * maps parser exceptions to code 5. Track rows in any response go through parseTrackCandidate, and
 * in track lists also through toCanonicalTrack. config supplies the source id stamped on parsed
 * charts, playlists, albums, artists and tracks, and supplies the fallback quality list.
 */
package com.zalveria.source;

import com.zalveria.source.rule.RuleInvoker;
import com.zalveria.source.rule.SourceRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.playback.TrackKey;
import app.result.LoadResult;

public final class MusicSourceClient implements MusicSource {
    public final SourceRule config;
    public final RequestTransport transport;

    /**
     * Binding invoker::callRule throws a NullPointerException here if invoker is null, rather than
     * on the first request.
     */
    public MusicSourceClient(SourceRule config, RuleInvoker invoker) {
        this.config = config;
        this.transport = invoker::callRule;
    }

    @Override
    public String getSourceId() {
        return config.id;
    }

    @Override
    public Set<MusicModels.Capability> getCapabilities() {
        return config.capabilities;
    }

    @Override
    public List<MusicModels.Quality> getAvailableQualities() {
        return config.qualities;
    }

    @Override
    public int getPriority() {
        return config.priority;
    }

    @Override
    public LoadResult<List<MusicModels.ChartSummary>> getCharts() {
        // Charts take no arguments, so the rule receives an empty array.
        return execute("charts", new JSONArray(), this::parseCharts);
    }

    @Override
    public LoadResult<MusicModels.ChartDetail> getChartDetail(String chartId) {
        // A null id is sent as the empty string so the argument array always has its slot; every
        // request method below does the same with its string arguments.
        return execute("chartDetail", new JSONArray().put(chartId == null ? "" : chartId), this::parseChartDetail);
    }

    @Override
    public LoadResult<MusicModels.PageResult<MusicModels.PlaylistSummary>> search(int page, String keyword) {
        // Page 0 or a negative page becomes 1, and the parser captures the same effective page so
        // the result reports the page that was actually requested.
        int effectivePage = Math.max(1, page);
        return execute("playlists", new JSONArray().put(keyword == null ? "" : keyword).put(effectivePage),
                body -> parsePlaylistSummaries(body, effectivePage));
    }

    @Override
    public LoadResult<MusicModels.PlaylistDetail> getPlaylistDetail(String playlistId) {
        return execute("playlistDetail", new JSONArray().put(playlistId == null ? "" : playlistId),
                this::parsePlaylistDetail);
    }

    @Override
    public LoadResult<MusicModels.PlayStream> getPlayStream(String trackId, MusicModels.Quality quality) {
        // A null quality falls back to HIGH_320, and the rule receives the quality's code string
        // rather than the enum.
        String requested = (quality != null ? quality : MusicModels.Quality.HIGH_320).code;
        return execute("playUrl", new JSONArray().put(trackId == null ? "" : trackId).put(requested),
                this::parsePlayStream);
    }

    @Override
    public LoadResult<MusicModels.LyricData> getLyrics(String trackId) {
        // The requested id is passed on so the lyric result still has a track id when the body
        // omits one.
        return execute("lyric", new JSONArray().put(trackId == null ? "" : trackId),
                body -> parseLyrics(body, trackId == null ? "" : trackId));
    }

    @Override
    public LoadResult<MusicModels.AlbumDetail> getAlbumDetail(String albumId) {
        // The body is parsed here because parseAlbumDetail takes a JSONObject and is also reused
        // for search rows; a malformed body throws inside the parser, and execute turns that into
        // code 5.
        return execute("albumDetail", new JSONArray().put(albumId == null ? "" : albumId),
                body -> parseAlbumDetail(new JSONObject(body)));
    }

    @Override
    public LoadResult<MusicModels.ArtistDetail> getArtistDetail(String artistId) {
        return execute("artistDetail", new JSONArray().put(artistId == null ? "" : artistId),
                body -> parseArtistDetail(new JSONObject(body)));
    }

    @Override
    public LoadResult<MusicModels.SearchBundle> search(String keyword, int page, String type) {
        // A null or blank type becomes "song", and other values are trimmed and lower-cased, so "
        // Album " becomes "album". Any type other than playlist, artist or album makes parseSearch
        // read rows as tracks.
        String effectiveType = type == null || type.trim().isEmpty() ? "song" : type.trim().toLowerCase(Locale.ROOT);
        int effectivePage = Math.max(1, page);
        return execute("search",
                new JSONArray().put(keyword == null ? "" : keyword).put(effectiveType).put(effectivePage),
                body -> parseSearch(body, keyword, effectiveType, effectivePage));
    }

    private List<MusicModels.ChartSummary> parseCharts(String body) throws JSONException {
        // The body must be a JSON array; entries that are not objects are skipped.
        JSONArray array = new JSONArray(body);
        List<MusicModels.ChartSummary> output = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject row = array.optJSONObject(index);
            if (row == null) continue;
            output.add(parseChartSummary(row));
        }
        return output;
    }

    /**
     * Each display field falls back to an alternative key: title to name, subtitle to description,
     * coverUrl to cover. The source id always comes from config, never from the row.
     */
    public MusicModels.ChartSummary parseChartSummary(JSONObject row) {
        List<String> preview = new ArrayList<>();
        JSONArray previewArray = row.optJSONArray("previewTracks");
        for (int index = 0; previewArray != null && index < previewArray.length(); index++) {
            // A null or missing preview entry is kept as an empty string, so the preview keeps one
            // slot per array entry.
            preview.add(previewArray.optString(index, ""));
        }
        return new MusicModels.ChartSummary(
                row.optString("id", ""),
                config.id,
                row.optString("title", row.optString("name", "")),
                row.optString("subtitle", row.optString("description", "")),
                row.optString("coverUrl", row.optString("cover", "")),
                row.optString("updateFrequency", ""),
                row.optInt("trackCount", 0),
                preview
        );
    }

    private MusicModels.ChartDetail parseChartDetail(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        // The summary is read from the same top-level object that carries the detail fields.
        return new MusicModels.ChartDetail(
                parseChartSummary(json),
                json.optString("description", ""),
                json.optString("updatedAtLabel", ""),
                parseTracks(json.optJSONArray("tracks"))
        );
    }

    /** An empty page ends the paging. */
    private MusicModels.PageResult<MusicModels.PlaylistSummary> parsePlaylistSummaries(String body, int page)
            throws JSONException {
        JSONArray array = new JSONArray(body);
        List<MusicModels.PlaylistSummary> output = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject row = array.optJSONObject(index);
            if (row != null) output.add(parsePlaylistSummary(row));
        }
        // The more-pages flag counts raw entries, including those skipped as non-objects, so a
        // body of [1, 2] yields no summaries yet still reports another page.
        return new MusicModels.PageResult<>(output, page, array.length() > 0, 0);
    }

    private MusicModels.PlaylistDetail parsePlaylistDetail(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        return new MusicModels.PlaylistDetail(parsePlaylistSummary(json), parseTracks(json.optJSONArray("tracks")));
    }

    public MusicModels.AlbumDetail parseAlbumDetail(JSONObject json) {
        List<MusicModels.CanonicalTrack> tracks = parseTracks(json.optJSONArray("tracks"));
        return new MusicModels.AlbumDetail(
                json.optString("id", ""),
                config.id,
                json.optString("title", ""),
                json.optString("artist", ""),
                json.optString("artistId", ""),
                json.optString("coverUrl", json.optString("cover", "")),
                json.optString("releaseDate", json.optString("publishDate", "")),
                json.optString("description", ""),
                tracks
        );
    }

    public MusicModels.ArtistDetail parseArtistDetail(JSONObject json) {
        // Prefers hotTracks and falls back to tracks when hotTracks is missing or yields no valid
        // rows.
        List<MusicModels.CanonicalTrack> tracks = parseTracks(json.optJSONArray("hotTracks"));
        if (tracks.isEmpty()) tracks = parseTracks(json.optJSONArray("tracks"));
        List<MusicModels.AlbumSummary> albums = new ArrayList<>();
        JSONArray albumArray = json.optJSONArray("albums");
        if (albumArray != null) {
            for (int index = 0; index < albumArray.length(); index++) {
                JSONObject row = albumArray.optJSONObject(index);
                if (row == null) continue;
                albums.add(new MusicModels.AlbumSummary(
                        row.optString("id", ""),
                        config.id,
                        row.optString("title", ""),
                        json.optString("name", row.optString("artist", "")),
                        row.optString("coverUrl", row.optString("cover", "")),
                        row.optString("releaseDate", row.optString("publishDate", "")),
                        row.optInt("trackCount", 0)
                ));
            }
        }
        return new MusicModels.ArtistDetail(
                json.optString("id", ""),
                config.id,
                json.optString("name", ""),
                json.optString("alias", ""),
                json.optString("avatar", json.optString("cover", "")),
                json.optString("bio", ""),
                json.optInt("trackCount", tracks.size()),
                json.optInt("albumCount", albums.size()),
                tracks,
                albums
        );
    }

    /** Rows are songs, or playlists, artists or albums for those types; an empty page ends the paging. */
    private MusicModels.SearchBundle parseSearch(String body, String keyword, String type, int page)
            throws JSONException {
        JSONArray array = new JSONArray(body);
        List<MusicModels.TrackCandidate> output = new ArrayList<>();
        List<MusicModels.PlaylistSummary> playlists = new ArrayList<>();
        List<MusicModels.ArtistDetail> artists = new ArrayList<>();
        List<MusicModels.AlbumDetail> albums = new ArrayList<>();
        // Only one of the four lists is filled per call; the other three stay empty.
        for (int index = 0; index < array.length(); index++) {
            JSONObject row = array.optJSONObject(index);
            if (row == null) continue;
            if ("playlist".equals(type)) playlists.add(parsePlaylistSummary(row));
            else if ("artist".equals(type)) artists.add(parseArtistDetail(row));
            else if ("album".equals(type)) albums.add(parseAlbumDetail(row));
            else {
                MusicModels.TrackCandidate candidate = parseTrackCandidate(row);
                if (candidate != null) output.add(candidate);
            }
        }
        // The keyword is echoed as the caller passed it, so it may be null here even though the
        // request sent an empty string. As with playlists, the more-pages flag counts raw entries.
        return new MusicModels.SearchBundle(keyword, null, output, playlists, artists, albums, array.length() > 0, page);
    }

    private MusicModels.PlayStream parsePlayStream(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        // When absent, quality defaults to the "128k" code, and expiresInSec to 0.
        MusicModels.Quality quality = MusicModels.Quality.fromCode(json.optString("quality", "128k"));
        // LinkedHashMap keeps headers in the order the JSON keys were iterated; non-string values
        // are converted by optString.
        Map<String, String> headers = new LinkedHashMap<>();
        JSONObject headerJson = json.optJSONObject("headers");
        if (headerJson != null) {
            for (Iterator<String> keys = headerJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                headers.put(key, headerJson.optString(key, ""));
            }
        }
        return new MusicModels.PlayStream(
                json.optString("url", ""),
                quality,
                json.optString("format", ""),
                json.optInt("bitrateKbps", quality.bitrateKbps),
                json.optInt("durationSec", 0),
                json.optBoolean("isPreview", false),
                headers,
                json.optInt("expiresInSec", 0),
                false,
                ""
        );
    }

    /**
     * A trackId in the body takes precedence over the requested one.
     */
    private MusicModels.LyricData parseLyrics(String body, String trackId) throws JSONException {
        JSONObject json = new JSONObject(body);
        // Lines stay empty: LyricParser parses the raw texts.
        return new MusicModels.LyricData(
                json.optString("trackId", trackId),
                json.optString("rawLrc", ""),
                json.optString("rawTlyric", ""),
                json.optString("rawRomalrc", ""),
                json.optString("rawYrc", ""),
                null,
                json.optInt("offsetMs", 0)
        );
    }

    @FunctionalInterface
    public interface ResponseParser<T> {
        /**
         * Any exception thrown here, not only JSONException, is reported by execute as a parse
         * failure.
         */
        T parse(String body) throws JSONException;
    }

    public <T> LoadResult<T> execute(String method, JSONArray args, ResponseParser<T> parser) {
        String body;
        try {
            body = transport.invoke(config, method, args);
        } catch (Exception error) {
            // Falls back to the exception's simple class name, so the message used for matching is
            // never null or empty.
            String raw = error.getMessage() == null || error.getMessage().isEmpty()
                    ? error.getClass().getSimpleName()
                    : error.getMessage();
            // Map well-known failure markers in the message to result codes.
            String key = raw.toUpperCase(Locale.ROOT);
            if (key.contains("CHALLENGE_REQUIRED")) {
                return LoadResult.failure(7, LoadResult.defaultMessage(7),
                        config.id + ":" + method + ":CHALLENGE_REQUIRED");
            }
            if (key.contains("HTTP_STATUS_404") || key.contains("NOT_FOUND")) {
                return LoadResult.failure(4, LoadResult.defaultMessage(4),
                        config.id + ":" + method + ":NOT_FOUND");
            }
            // Unlike the other codes, code 3 carries the raw message in its detail, so the
            // specific marker stays visible.
            if (key.contains("HTTP_STATUS_403")
                    || key.contains("HTTPS_REQUIRED")
                    || key.contains("RULE_HOST_FORBIDDEN")
                    || key.contains("RULE_PRIVATE_NETWORK")
                    || key.contains("REQUEST_QUOTA_EXCEEDED")) {
                return LoadResult.failure(3, LoadResult.defaultMessage(3),
                        config.id + ":" + method + ":" + raw);
            }
            if (key.contains("CANCELLED")) {
                return LoadResult.failure(6, LoadResult.defaultMessage(6),
                        config.id + ":" + method + ":CANCELLED");
            }
            // A message with no known marker is passed to LoadResult.fromThrowable(error) unchanged.
            return LoadResult.fromThrowable(error);
        }
        try {
            // Parsing runs only after the transport succeeded, so code 5 always means the body
            // arrived but could not be read.
            return LoadResult.success(parser.parse(body));
        } catch (Exception error) {
            String detail = error.getMessage() == null || error.getMessage().isEmpty()
                    ? error.getClass().getSimpleName()
                    : error.getMessage();
            // The detail takes the form id:method:PARSE:message, mirroring the transport failure
            // details.
            return LoadResult.failure(5, LoadResult.defaultMessage(5),
                    config.id + ":" + method + ":PARSE:" + detail);
        }
    }

    public interface RequestTransport {
        String invoke(SourceRule rule, String method, JSONArray args) throws Exception;
    }

    public List<MusicModels.CanonicalTrack> parseTracks(JSONArray array) {
        // A null or empty array returns an immutable empty list, while any other input returns a
        // mutable ArrayList. Rows lacking an id or title are dropped.
        if (array == null || array.length() == 0) return java.util.Collections.emptyList();
        List<MusicModels.CanonicalTrack> output = new ArrayList<>(array.length());
        for (int index = 0; index < array.length(); index++) {
            JSONObject row = array.optJSONObject(index);
            if (row == null) continue;
            MusicModels.TrackCandidate candidate = parseTrackCandidate(row);
            if (candidate != null) output.add(toCanonicalTrack(candidate));
        }
        return output;
    }

    /**
     * Wraps exactly one candidate. The id and version tag come from TrackKey, and the candidate
     * count is fixed at 1.
     */
    public static MusicModels.CanonicalTrack toCanonicalTrack(MusicModels.TrackCandidate candidate) {
        TrackKey key = TrackKey.fromCandidate(candidate);
        return new MusicModels.CanonicalTrack(
                key.signatureHash,
                candidate.title,
                candidate.artist,
                candidate.album,
                key.versionTag,
                candidate.durationMs,
                candidate.coverUrl,
                "",
                candidate.qualities,
                1,
                false,
                false,
                Collections.singletonList(candidate)
        );
    }

    public MusicModels.TrackCandidate parseTrackCandidate(JSONObject row) {
        // Returns null when id or title is blank after trimming; callers skip such rows.
        String id = row.optString("id", "").trim();
        String title = row.optString("title", "").trim();
        if (id.isEmpty() || title.isEmpty()) return null;
        String artist = row.optString("artist", "").trim();
        String album = row.optString("album", "").trim();
        long durationMs = row.optLong("durationMs", 0L);
        // durationMs wins when positive; otherwise durationSec is scaled, so 215 becomes 215000;
        // with neither present the duration stays 0.
        if (durationMs <= 0L) {
            long sec = row.optLong("durationSec", 0L);
            if (sec > 0L) durationMs = sec * 1000L;
        }
        String coverUrl = row.optString("coverUrl", row.optString("cover", "")).trim();
        // isPreviewOnly takes precedence over isPreview, and confidence defaults to 1.0 before
        // being narrowed to float.
        boolean isPreview = row.optBoolean("isPreviewOnly", row.optBoolean("isPreview", false));
        float found = (float) row.optDouble("confidence", 1.0d);
        MusicModels.VersionTag versionTag = MusicModels.VersionTag.fromString(row.optString("versionTag", ""));
        // A tag resolved as ORIGINAL, including an explicit one, is re-detected from title and
        // artist through TrackKey.detectVersion.
        if (versionTag == MusicModels.VersionTag.ORIGINAL) {
            versionTag = TrackKey.detectVersion(title, artist);
        }

        List<MusicModels.Quality> qualities = new ArrayList<>();
        JSONArray qualityArray = row.optJSONArray("qualities");
        if (qualityArray != null) {
            for (int index = 0; index < qualityArray.length(); index++) {
                // Duplicates are dropped while first-seen order is kept, so ["320k", "128k",
                // "320k"] gives two qualities.
                MusicModels.Quality quality = MusicModels.Quality.fromCode(qualityArray.optString(index, ""));
                if (!qualities.contains(quality)) qualities.add(quality);
            }
        }
        // Without any listed quality, the source's configured qualities apply.
        if (qualities.isEmpty()) qualities.addAll(config.qualities);

        JSONObject extraJson = new JSONObject();
        // JSONObject.put declares a checked JSONException, hence the catch.
        try {
            String artistId = row.optString("artistId", "").trim();
            String albumId = row.optString("albumId", "").trim();
            if (!artistId.isEmpty()) extraJson.put("artistId", artistId);
            if (!albumId.isEmpty()) extraJson.put("albumId", albumId);
        } catch (Exception ignored) {
        }

        return new MusicModels.TrackCandidate(
                config.id,
                id,
                title,
                artist,
                album,
                versionTag,
                durationMs,
                coverUrl,
                qualities,
                found,
                isPreview,
                extraJson.length() == 0 ? "" : extraJson.toString()
        );
    }

    public MusicModels.PlaylistSummary parsePlaylistSummary(JSONObject row) {
        List<String> tags = new ArrayList<>();
        // Tags are trimmed, and blank or missing tags are dropped.
        JSONArray tagArray = row.optJSONArray("tags");
        if (tagArray != null) {
            for (int index = 0; index < tagArray.length(); index++) {
                String tag = tagArray.optString(index, "").trim();
                if (!tag.isEmpty()) tags.add(tag);
            }
        }
        return new MusicModels.PlaylistSummary(
                row.optString("id", ""),
                config.id,
                row.optString("title", ""),
                row.optString("creator", ""),
                row.optString("coverUrl", row.optString("cover", "")),
                row.optString("description", ""),
                row.optLong("playCount", 0L),
                row.optInt("trackCount", 0),
                tags
        );
    }
}
