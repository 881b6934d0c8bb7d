// Stand-in for the app's outside servers (rule pool, the music API its rule calls, WAV streams, cover PNGs, update
// manifest and APK), served over https from catalogue.txt; JDK only. Started by netns.sh: java StandIn STUBS_DIR STATE_DIR [mode]
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    static final String API = "https://api.music-standin.example", UPD = "https://dl.updates.example/apk/xx-music/";
    static final List<String> QUALITIES = List.of("128k", "320k"), MODES = List.of("soft", "prompt", "force", "bad-sha256", "none"),
            LADDER = List.of("128k", "320k", "flac", "hires");

    record Artist(String id, String name, String alias, String bio) {}
    record Album(String id, String title, String artistId, String date, Color colour, String desc) {}
    record Track(String id, String title, String albumId, int sec, int hz, List<String> q) {}
    record Playlist(String id, String title, String creator, List<String> tags, long plays, List<String> tracks, String desc) {}
    record Chart(String id, String name, String freq, List<String> tracks, String desc) {}
    record Raw(String s) { public String toString() { return s; } }
    static final class NotFound extends RuntimeException {}

    static final Map<String, Artist> AR = new LinkedHashMap<>();
    static final Map<String, Album> AL = new LinkedHashMap<>();
    static final Map<String, Track> TR = new LinkedHashMap<>();
    static final Map<String, Playlist> PL = new LinkedHashMap<>();
    static final Map<String, Chart> CH = new LinkedHashMap<>();
    static final Map<String, String> LRC = new HashMap<>();
    static final Map<String, byte[]> FILES = new HashMap<>(), MEDIA = new ConcurrentHashMap<>();
    static String poolEtag, defaultMode;
    static byte[] apk;
    static Path state;

    public static void main(String[] a) throws Exception {
        Path stubs = Path.of(a[0]);
        state = Path.of(a[1]);
        defaultMode = a.length > 2 ? a[2] : "soft";
        load(Files.readAllLines(stubs.resolve("catalogue.txt"), StandardCharsets.UTF_8));
        buildPool(Files.readString(stubs.resolve("standin-rule.js"), StandardCharsets.UTF_8));
        apk = buildApk();
        char[] pw = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(state.resolve("standin.p12").toFile())) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ready: " + TR.size() + " tracks, apk " + apk.length + " bytes sha256 " + sha256(apk));
    }

    static void load(List<String> lines) {
        String lyricOf = null;
        for (String line : lines) {
            if (lyricOf != null) {
                if (line.isBlank()) lyricOf = null; else LRC.merge(lyricOf, line + "\n", String::concat);
                continue;
            }
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "artist" -> AR.put(f[1], new Artist(f[1], f[2], f[3], f[4]));
                case "album" -> AL.put(f[1], new Album(f[1], f[2], f[3], f[4], Color.decode(f[5]), f[6]));
                case "track" -> TR.put(f[1], new Track(f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]), list(f[6])));
                case "playlist" -> PL.put(f[1], new Playlist(f[1], f[2], f[3], list(f[4]), Long.parseLong(f[5]), list(f[6]), f[7]));
                case "chart" -> CH.put(f[1], new Chart(f[1], f[2], f[3], list(f[4]), f[5]));
                case "lrc" -> lyricOf = f[1];
                default -> throw new IllegalArgumentException("catalogue: " + line);
            }
        }
    }

    static List<String> list(String s) { return List.of(s.split(",")); }

    /** Pool index and rule package, with the SHA-256s the app checks, served under both pool layouts. */
    static void buildPool(String script) {
        String scriptSha = sha256(script.getBytes(StandardCharsets.UTF_8));
        Raw rule = obj("id", "standin", "name", "Stand-in Music", "version", 1, "engineApi", 1, "priority", 80,
                "capabilities", List.of("search", "play", "lyric", "charts", "playlists", "artist", "album"),
                "qualities", QUALITIES, "allowCleartext", false, "requestLimit", 40, "timeoutSeconds", 20,
                "baseUrl", API, "hosts", List.of("api.music-standin.example"), "script", script, "scriptSha256", scriptSha);
        byte[] pkg = obj("schema", "xx-music.rules", "version", 1, "sources", List.of(rule)).s.getBytes(StandardCharsets.UTF_8);
        byte[] index = obj("schema", "xx-music.rule-index", "version", 1, "removedIds", List.of(), "sources", List.of(obj(
                "id", "standin", "version", 1, "engineApi", 1, "scriptSha256", scriptSha, "url", "standin.rules.json",
                "packageSha256", sha256(pkg)))).s.getBytes(StandardCharsets.UTF_8);
        poolEtag = "\"" + sha256(index).substring(0, 16) + "\"";
        for (String dir : List.of("/rules/xx-music/", "/xx-music/rules/")) {
            FILES.put(dir + "index.json", index);
            FILES.put(dir + "standin.rules.json", pkg);
        }
    }

    static byte[] buildApk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry = new ZipEntry("AndroidManifest.xml");
            entry.setTime(0);
            zip.putNextEntry(entry);
            // The archive holds just this plain-text entry, with no compiled binary manifest, code
            // or signature files, so unlike a real APK, Android's package installer cannot parse
            // or install it.
            zip.write("stand-in update 1.0.8 (10008), not signed with the app's key".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    static void handle(HttpExchange x) {
        String path = x.getRequestURI().getPath();
        int code;
        try {
            try { code = route(x, path, query(x.getRequestURI().getRawQuery())); }
            catch (NotFound e) { code = send(x, 404, "application/json", "{\"error\":\"NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8)); }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            try { send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
        System.out.println(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI() + " "
                + Objects.toString(x.getRequestHeaders().getFirst("Range"), "") + " -> " + code);
    }

    static int route(HttpExchange x, String path, Map<String, String> q) throws IOException {
        byte[] file = FILES.get(path);
        if (file != null) {
            x.getResponseHeaders().set("ETag", poolEtag);
            if (path.endsWith("index.json") && poolEtag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) return send(x, 304, null, null);
            return send(x, 200, "application/json", file);
        }
        if (path.equals("/apk/xx-music/android-release.json") || path.equals("/xx-music/releases/android-release.json")) {
            return send(x, 200, "application/json", manifest().getBytes(StandardCharsets.UTF_8));
        }
        if (Set.of("/apk/xx-music/xx-music-latest.apk", "/apk/xx-music/xx-music.bin", "/downloads/xx-music-latest.apk",
                "/xx-music/releases/xx-music.apk").contains(path)) return ranged(x, "application/vnd.android.package-archive", apk);
        if (path.startsWith("/api/")) return send(x, 200, "application/json", api(path.substring(5), q).s.getBytes(StandardCharsets.UTF_8));
        if (path.startsWith("/media/") && path.endsWith(".wav")) {
            String[] idq = path.substring(7, path.length() - 4).split("-", 2);
            Track t = need(TR, idq[0]);
            if (idq.length < 2 || !t.q.contains(idq[1])) throw new NotFound();
            return ranged(x, "audio/wav", MEDIA.computeIfAbsent(path, k -> wav(t, idq[1].equals("320k") ? 20000 : 8000)));
        }
        if (path.startsWith("/cover/") && path.endsWith(".png")) {
            String id = path.substring(7, path.length() - 4);
            if (!AR.containsKey(id) && !AL.containsKey(id) && !PL.containsKey(id) && !CH.containsKey(id)) throw new NotFound();
            return ranged(x, "image/png", MEDIA.computeIfAbsent(path, k -> png(id)));
        }
        throw new NotFound();
    }

    /** Update manifest for the mode in STATE_DIR/update-mode (else the start argument). */
    static String manifest() throws IOException {
        Path f = state.resolve("update-mode");
        String mode = Files.exists(f) ? Files.readString(f).trim() : defaultMode;
        if (!MODES.contains(mode)) mode = defaultMode;
        boolean none = mode.equals("none"), bad = mode.equals("bad-sha256");
        return obj("versionName", none ? "1.0.7" : "1.0.8", "versionCode", none ? 10007 : 10008,
                "downloadUrl", UPD + "xx-music-latest.apk", "size", apk.length,
                "sha256", bad ? sha256(("bad" + sha256(apk)).getBytes(StandardCharsets.UTF_8)) : sha256(apk),
                "updateMode", bad ? "prompt" : none ? "soft" : mode,
                "releaseNotes", List.of("Stand-in release 1.0.8", "Update mode: " + mode)).s;
    }

    static Raw api(String name, Map<String, String> q) {
        String id = q.getOrDefault("id", "");
        int page = Math.max(1, num(q.get("page"), 1)), size = Math.max(1, Math.min(50, num(q.get("size"), 10)));
        switch (name) {
            case "search": {
                String kw = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                return switch (q.getOrDefault("type", "song")) {
                    case "playlist" -> page(PL.values(), p -> has(kw, p.title, p.creator, String.join(" ", p.tags)), StandIn::playlist, page, size);
                    case "artist" -> page(AR.values(), a -> has(kw, a.name, a.alias), StandIn::artist, page, size);
                    case "album" -> page(AL.values(), a -> has(kw, a.title, AR.get(a.artistId).name), StandIn::album, page, size);
                    default -> page(TR.values(), t -> has(kw, t.title, artistOf(t).name, AL.get(t.albumId).title), StandIn::track, page, size);
                };
            }
            case "playlists": {
                String cat = q.getOrDefault("cat", "").trim();
                return page(PL.values(), p -> cat.isEmpty() || p.tags.stream().anyMatch(cat::equalsIgnoreCase), StandIn::playlist, page, size);
            }
            case "charts": return obj("items", CH.values().stream().map(StandIn::chart).toList());
            case "chart": { Chart c = need(CH, id); return obj(cat(chartKv(c), "songs", tracks(c.tracks))); }
            case "playlist": { Playlist p = need(PL, id); return obj(cat(playlistKv(p), "songs", tracks(p.tracks))); }
            case "album": { Album a = need(AL, id); return obj(cat(albumKv(a), "songs", tracks(songs(a)))); }
            case "artist": {
                Artist a = need(AR, id);
                List<Album> albums = AL.values().stream().filter(al -> al.artistId.equals(a.id)).toList();
                return obj(cat(artistKv(a), "hotSongs", tracks(albums.stream().flatMap(al -> songs(al).stream()).toList()),
                        "albums", albums.stream().map(StandIn::album).toList()));
            }
            case "lyric": need(TR, id); return obj("id", id, "lrc", LRC.getOrDefault(id, ""));
            case "play": {
                Track t = need(TR, id);
                int want = LADDER.indexOf(q.getOrDefault("quality", "320k"));
                String chosen = t.q.get(0);
                for (String c : t.q) if (LADDER.indexOf(c) <= (want < 0 ? 1 : want)) chosen = c;
                return obj("id", id, "url", API + "/media/" + id + "-" + chosen + ".wav", "quality", chosen, "format", "wav",
                        "bitrate", chosen.equals("320k") ? 320 : 128, "duration", t.sec, "expires", 1200);
            }
            default: throw new NotFound();
        }
    }

    static <T> Raw page(Collection<T> all, java.util.function.Predicate<T> match, Function<T, Raw> json, int page, int size) {
        List<Raw> hits = all.stream().filter(match).map(json).toList();
        int from = Math.min(hits.size(), (page - 1) * size), to = Math.min(hits.size(), from + size);
        return obj("total", hits.size(), "page", page, "size", size, "hasMore", to < hits.size(), "items", hits.subList(from, to));
    }

    /** Every word of the query in one field or another (a title plus an artist finds the song). */
    static boolean has(String kw, String... fields) {
        String all = String.join(" ", fields).toLowerCase(Locale.ROOT);
        for (String word : kw.trim().split("\\s+")) if (!all.contains(word)) return false;
        return true;
    }

    static <T> T need(Map<String, T> map, String id) {
        T v = map.get(id);
        if (v == null) throw new NotFound();
        return v;
    }

    static Artist artistOf(Track t) { return AR.get(AL.get(t.albumId).artistId); }
    static List<String> songs(Album a) { return TR.values().stream().filter(t -> t.albumId.equals(a.id)).map(Track::id).toList(); }
    static String cover(String id) { return API + "/cover/" + id + ".png"; }
    static Raw ref(String id, String name) { return obj("id", id, "name", name); }
    static List<Raw> tracks(List<String> ids) { return ids.stream().map(i -> track(need(TR, i))).toList(); }

    static Raw track(Track t) {
        Album al = AL.get(t.albumId);
        Artist ar = AR.get(al.artistId);
        return obj("id", t.id, "name", t.title, "artist", ref(ar.id, ar.name), "album", ref(al.id, al.title),
                "duration", t.sec, "cover", cover(al.id), "qualities", t.q);
    }

    static Object[] artistKv(Artist a) {
        List<Album> albums = AL.values().stream().filter(al -> al.artistId.equals(a.id)).toList();
        return new Object[] {"id", a.id, "name", a.name, "alias", a.alias, "avatar", cover(a.id), "bio", a.bio,
                "songCount", albums.stream().mapToInt(al -> songs(al).size()).sum(), "albumCount", albums.size()};
    }

    static Object[] albumKv(Album a) {
        return new Object[] {"id", a.id, "name", a.title, "artist", ref(a.artistId, AR.get(a.artistId).name), "publishDate", a.date,
                "description", a.desc, "cover", cover(a.id), "songCount", songs(a).size()};
    }

    static Object[] playlistKv(Playlist p) {
        return new Object[] {"id", p.id, "name", p.title, "creator", p.creator, "cover", cover(p.id), "description", p.desc,
                "playCount", p.plays, "songCount", p.tracks.size(), "tags", p.tags};
    }

    static Object[] chartKv(Chart c) {
        LocalDate day = LocalDate.now();
        return new Object[] {"id", c.id, "name", c.name, "frequency", c.freq, "description", c.desc, "cover", cover(c.id),
                "songCount", c.tracks.size(), "updatedAt", day.toString(),
                "updateTime", day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                "top", c.tracks.stream().limit(3).map(i -> TR.get(i).title + " - " + artistOf(TR.get(i)).name).toList()};
    }

    static Raw artist(Artist a) { return obj(artistKv(a)); }
    static Raw album(Album a) { return obj(albumKv(a)); }
    static Raw playlist(Playlist p) { return obj(playlistKv(p)); }
    static Raw chart(Chart c) { return obj(chartKv(c)); }

    static Object[] cat(Object[] kv, Object... more) {
        Object[] all = Arrays.copyOf(kv, kv.length + more.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        return all;
    }

    static Raw obj(Object... kv) {
        StringJoiner out = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) out.add(quote((String) kv[i]) + ":" + json(kv[i + 1]));
        return new Raw(out.toString());
    }

    static String json(Object v) {
        if (v instanceof Raw || v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Collection<?> c) return c.stream().map(StandIn::json).collect(Collectors.joining(",", "[", "]"));
        return quote(String.valueOf(v));
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** 16-bit PCM mono WAV: the track's tone, pulsing once a second, with short fades at both ends. */
    static byte[] wav(Track t, int rate) {
        int n = t.sec * rate, fade = rate / 50;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 2 * n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            double env = Math.min(1, Math.min(i, n - 1 - i) / (double) fade) * (0.65 + 0.35 * Math.cos(2 * Math.PI * i / rate));
            b.putShort((short) (9000 * env * Math.sin(2 * Math.PI * t.hz * i / rate)));
        }
        return b.array();
    }

    /** A square cover: the album's colour (other ids: a colour from the id) with a record drawn on it. */
    static byte[] png(String id) {
        Album al = AL.get(id);
        Color c = al != null ? al.colour : Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.55f, 0.8f);
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c);
        g.fillRect(0, 0, 240, 240);
        g.setColor(c.darker().darker());
        g.fillOval(40, 40, 160, 160);
        g.setColor(c.brighter());
        g.fillOval(100, 100, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    /** Serves bytes, or one "bytes=a-b" / "a-" / "-n" range of them as 206 with Content-Range (416 when past the end). */
    static int ranged(HttpExchange x, String type, byte[] body) throws IOException {
        Headers h = x.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        String r = x.getRequestHeaders().getFirst("Range");
        int n = body.length;
        if (r == null || !r.matches("bytes=\\d*-\\d*") || r.equals("bytes=-")) return send(x, 200, type, body);
        String[] se = r.substring(6).split("-", -1);
        long from = se[0].isEmpty() ? Math.max(0, n - Long.parseLong(se[1])) : Long.parseLong(se[0]);
        long to = se[0].isEmpty() || se[1].isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(se[1]));
        if (from >= n || from > to) {
            h.set("Content-Range", "bytes */" + n);
            return send(x, 416, null, null);
        }
        h.set("Content-Range", "bytes " + from + "-" + to + "/" + n);
        return send(x, 206, type, Arrays.copyOfRange(body, (int) from, (int) to + 1));
    }

    static int send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(x.getRequestMethod());
        if (head && body != null) x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        x.sendResponseHeaders(code, body == null || head ? -1 : body.length);
        if (body != null && !head) x.getResponseBody().write(body);
        return code;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static int num(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    static String sha256(byte[] b) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}
