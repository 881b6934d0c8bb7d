/*
 * Checks manifest URLs for a release newer than the running version and downloads its APK with
 * length and SHA-256 checks. checkOfficial walks the manifest URLs in order through
 * checkManifestUrl, which reads a body with readManifest, builds a Release with
 * parseOfficialManifest and maps each failure to a result code. download builds candidate URLs
 * from the release and passes them to downloadWithCandidates, which writes each attempt to a
 * temporary file through downloadSingleCandidate. Every connection is opened through
 * openWithRedirects, which applies validateUrlPolicy and the DNS check to each hop. All instance
 * fields are final and set in the constructor.
 */
package com.zalveria.update;

import com.zalveria.source.rule.NetworkGuard;
import com.zalveria.source.rule.SourceRule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.Dns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.result.LoadResult;

/**
 * 应用更新客户端
 * 1) 依次读取配置的 HTTPS 清单（未配置时使用官方清单）；
 * 2) 校验清单中的 APK 大小、SHA-256 与版本信息；
 * 3) 下载到临时文件并完成长度与摘要校验后再移动为更新文件；
 * 4) 下载来源失败时尝试下一个候选地址。
 *
 * 安全注意：
 * - URL 必须为 HTTPS（调试白名单主机除外）；
 * - 重定向计入总次数（有限），每一跳都重新校验 URL 策略；
 * - 拒绝本地主机名与私网地址。
 */
public final class UpdateClient {

    /** 默认清单地址（CDN） */
    public static final String OFFICIAL_MANIFEST_URL = "https://dl.updates.example/apk/xx-music/android-release.json";
    /** 官方清单（CDN） */
    public static final String OFFICIAL_MANIFEST_CDN_URL = "https://dl.updates.example/apk/xx-music/android-release.json";
    /** 官方清单（COS） */
    public static final String OFFICIAL_MANIFEST_COS_URL = "https://bucket-0000000000.cos.ap-guangzhou.myqcloud.com/apk/xx-music/android-release.json";
    /** 官方清单（源站） */
    public static final String OFFICIAL_MANIFEST_ORIGIN_URL = "https://updates.example/xx-music/releases/android-release.json";
    /** 官方 APK（CDN） */
    public static final String OFFICIAL_APK_CDN_URL = "https://dl.updates.example/apk/xx-music/xx-music-latest.apk";
    /** 官方 APK（COS） */
    public static final String OFFICIAL_APK_COS_URL = "https://bucket-0000000000.cos.ap-guangzhou.myqcloud.com/apk/xx-music/xx-music-latest.apk";
    /** 官方 APK（COS，.bin 扩展名） */
    public static final String OFFICIAL_APK_COS_BIN_URL = "https://bucket-0000000000.cos.ap-guangzhou.myqcloud.com/apk/xx-music/xx-music.bin";
    /** 官方 APK（源站流式下载） */
    public static final String OFFICIAL_APK_STREAM_URL = "https://updates.example/downloads/xx-music-latest.apk";
    /** 官方 APK（源站备份） */
    public static final String OFFICIAL_APK_BACKUP_URL = "https://updates.example/xx-music/releases/xx-music.apk";

    /**
     * 200 MiB (209,715,200 bytes); bounds both the declared release size and the bytes actually
     * streamed.
     */
    public static final long MAX_APK_BYTES = 200L * 1024L * 1024L;
    /**
     * 2 MiB (2,097,152 bytes); checked before each chunk is buffered.
     */
    private static final int MAX_MANIFEST_BYTES = 2 * 1024 * 1024;
    /**
     * Counts redirects only, so up to six requests are made: the original plus five Location hops.
     */
    private static final int MAX_REDIRECTS = 5;

    /** 构建官方下载候选列表，用于主链路及镜像失败时回退。 */
    public static List<String> buildDownloadCandidates(String primaryUrl) {
        // A null or blank primary gives just the four mirrors. A primary on an official host comes
        // first, followed by mirrors not already listed, so a primary equal to the CDN APK URL
        // yields four entries, not five. A primary on another host, or one that cannot be parsed,
        // stays the only candidate.
        ArrayList<String> all = new ArrayList<>();
        String p = primaryUrl == null ? "" : primaryUrl.trim();
        if (!p.isEmpty()) all.add(p);
        /* 非官方主机的下载地址不追加官方镜像。 */
        final boolean isOfficial = p.isEmpty() || isOfficialHostUrl(p);
        if (isOfficial) {
            String[] extras = {
                OFFICIAL_APK_CDN_URL, OFFICIAL_APK_COS_BIN_URL,
                OFFICIAL_APK_STREAM_URL, OFFICIAL_APK_BACKUP_URL
            };
            for (String extra : extras) {
                if (!all.contains(extra)) all.add(extra);
            }
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * Official manifest list, debug off, default connection and default DNS path.
     */
    public UpdateClient() {
        this(Collections.<String>emptyList(), false, null, null);
    }

    /**
     * A null or blank URL falls back to the official manifest list.
     */
    public UpdateClient(String manifestUrl) {
        this(manifestUrl != null && !manifestUrl.trim().isEmpty()
                ? Collections.singletonList(manifestUrl.trim())
                : Collections.<String>emptyList(), false, null, null);
    }

    /**
     * With a non-null opener and no Dns, hosts are not resolved before opening.
     */
    public UpdateClient(List<String> manifestUrls, boolean debug, ConnectionOpener opener) {
        this(manifestUrls, debug, opener, null);
    }

    /**
     * Drops nulls and blanks after trimming; if nothing remains the official list is used, so
     * manifestUrls is never empty.
     */
    public UpdateClient(List<String> manifestUrls, boolean debug, ConnectionOpener opener, Dns dns) {
        if (manifestUrls == null || manifestUrls.isEmpty()) {
            this.manifestUrls = officialManifestUrls();
        } else {
            ArrayList<String> urls = new ArrayList<>(manifestUrls.size());
            for (String manifestUrl : manifestUrls) {
                if (manifestUrl == null) continue;
                String value = manifestUrl.trim();
                if (!value.isEmpty()) urls.add(value);
            }
            this.manifestUrls = urls.isEmpty() ? officialManifestUrls()
                    : Collections.unmodifiableList(urls);
        }
        this.debug = debug;
        this.customOpener = opener;
        this.customDns = dns;
    }

    private final List<String> manifestUrls;
    private final boolean debug;
    /**
     * Replaces openDefaultConnection for manifest reads and for download(); openWithRedirects sets
     * no timeouts or redirect options on its connections.
     */
    private final ConnectionOpener customOpener;
    /**
     * Consulted only together with a custom opener; the default connection path runs its own DNS
     * check.
     */
    private final Dns customDns;

    public List<String> manifestUrls() {
        return manifestUrls;
    }

    public LoadResult<Release> checkLatest(String currentVersion, int currentVersionCode) {
        return checkOfficial(currentVersion, currentVersionCode);
    }

    /**
     * Codes: 6 for cancellation, 2 for timeouts, HTTP and other I/O failures, 5 for malformed or
     * out-of-range manifest data. A valid manifest that is not newer yields a success carrying
     * null.
     */
    public LoadResult<Release> checkManifestUrl(String manifestUrl, String currentVersion, int currentVersionCode) {
        try {
            byte[] body = readManifest(manifestUrl);
            JSONObject object = new JSONObject(new String(body, StandardCharsets.UTF_8));
            return LoadResult.success(parseOfficialManifest(object, currentVersion, currentVersionCode));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the cancellation.
            Thread.currentThread().interrupt();
            return LoadResult.failure(6, "", "UPDATE_CANCELLED");
        } catch (InterruptedIOException e) {
            return LoadResult.failure(e instanceof SocketTimeoutException
                    ? 2 : 6, "", e instanceof SocketTimeoutException
                    ? "UPDATE_TIMEOUT" : "UPDATE_CANCELLED");
        } catch (JSONException | IllegalArgumentException e) {
            return LoadResult.failure(5, "", "UPDATE_MANIFEST_INVALID");
        } catch (IOException e) {
            String message = e.getMessage() == null ? "UPDATE_IO" : e.getMessage();
            // These messages come from manifest size and digest checks, so they count as invalid
            // data; others, such as UPDATE_HTTP_404 or UPDATE_SECURITY, become code 2.
            if ("UPDATE_SIZE".equals(message) || "UPDATE_DIGEST_FORMAT".equals(message)) {
                return LoadResult.failure(5, "", message);
            }
            return LoadResult.failure(2, "", message);
        } catch (Exception e) {
            return LoadResult.failure(2, "", "UPDATE_CHECK_FAILED");
        }
    }

    /**
     * Returns the first success, or stops at a cancellation; otherwise the last URL's failure. If
     * the first URL times out and the second succeeds, the third is never read.
     */
    public LoadResult<Release> checkOfficial(String currentVersion, int currentVersionCode) {
        // Placeholder; the list is never empty, so the loop replaces it.
        LoadResult<Release> latest = LoadResult.failure(2, "", "UPDATE_CHECK_FAILED");
        for (String url : manifestUrls) {
            latest = checkManifestUrl(url, currentVersion, currentVersionCode);
            if (latest.isSuccess()) return latest;
            if (latest.code == 6) return latest;
        }
        return latest;
    }

    /** 下载并校验 SHA-256，成功后返回 app-update/xx-music.apk。 */
    public File download(Release release, File dir) {
        // Unchecked here, while failures inside downloadWithCandidates surface as undeclared
        // checked exceptions.
        if (release == null) throw new IllegalArgumentException("UPDATE_RELEASE_NULL");
        return downloadWithCandidates(release, dir, buildDownloadCandidates(release.url), customOpener);
    }

    /**
     * Returns app-update/xx-music.apk under dir, using the given opener rather than customOpener.
     * Failures escape as the original exception, checked ones included, so callers must catch
     * Exception to see messages like UPDATE_SIZE, UPDATE_LENGTH or UPDATE_DIGEST.
     */
    public File downloadWithCandidates(Release release, File dir, List<String> urls, ConnectionOpener opener) {
        try {
            // Rejects an unset or oversized size before any network access.
            if (release == null || release.size <= 0 || release.size > MAX_APK_BYTES)
                throw new IOException("UPDATE_SIZE");
            if (dir == null) throw new IOException("UPDATE_STORAGE");
            File outDir = new File(dir, "app-update");
            if (!outDir.isDirectory() && !outDir.mkdirs()) throw new IOException("UPDATE_STORAGE");
            // Bytes land in the .part file first so an unverified download never replaces an
            // existing out file.
            File temp = new File(outDir, "xx-music.apk.part");
            File out = new File(outDir, "xx-music.apk");
            Exception last = null;
            try {
                for (String url : urls) {
                    try {
                        downloadSingleCandidate(url, release, temp, opener);
                        // Reached only after length and digest checks passed.
                        Files.move(temp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        return out;
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (InterruptedIOException e) {
                        last = e;
                        // A timeout lets the next candidate run; other interrupted I/O ends the
                        // loop as cancellation.
                        if (!(e instanceof SocketTimeoutException)) throw e;
                    } catch (Exception e) {
                        // HTTP, policy, size and digest failures are remembered and the next
                        // candidate is tried.
                        last = e;
                    }
                    // Clears partial bytes before the next candidate writes.
                    temp.delete();
                }
                // The last candidate's failure wins; UPDATE_CONNECT appears only when urls is
                // empty.
                throw last != null ? last : new IOException("UPDATE_CONNECT");
            } finally {
                // Covers exits by exception so no .part file remains.
                if (temp.exists()) temp.delete();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** 在不声明受检异常的情况下原样抛出。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op at runtime and the call site infers T as
        // RuntimeException, so a checked throwable leaves unwrapped; the return type only lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Hashes while writing, then checks total length and digest; FileOutputStream truncates output
     * on open.
     */
    private void downloadSingleCandidate(String url, Release release, File output, ConnectionOpener opener)
            throws IOException, InterruptedException, NoSuchAlgorithmException {
        HttpURLConnection conn = openWithRedirects(url, opener);
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream in = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(output)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                /* 支持协作式取消。 */
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("UPDATE_CANCELLED");
                }
                total += n;
                // Checked before writing: with size 1000 and a server sending 1001 bytes, the
                // chunk that brings total to 1001 throws UPDATE_SIZE unwritten.
                if (total > release.size || total > MAX_APK_BYTES) throw new IOException("UPDATE_SIZE");
                hash.update(buf, 0, n);
                fos.write(buf, 0, n);
            }
            fos.flush();
            // Forces bytes to disk before the file can be moved into place.
            fos.getFD().sync();
        } finally {
            conn.disconnect();
        }
        // A short body passes the loop, so 900 bytes for a declared 1000 fail here with
        // UPDATE_LENGTH.
        if (total != release.size) throw new IOException("UPDATE_LENGTH");
        // Normalized so both sides share the sha256: plus lowercase-hex form; a hand-built Release
        // with a blank digest fails here.
        String expected = normalizeDigest(release.digest);
        if (expected.isEmpty()) throw new IOException("UPDATE_DIGEST");
        String actual = "sha256:" + toHex(hash.digest());
        if (!expected.equalsIgnoreCase(actual)) {
            throw new IOException("UPDATE_DIGEST");
        }
    }

    /**
     * Buffers the whole manifest through the same per-hop checks as downloads, always with
     * customOpener.
     */
    private byte[] readManifest(String manifestUrl) throws IOException, InterruptedException {
        HttpURLConnection conn = openWithRedirects(manifestUrl, customOpener);
        try (InputStream in = conn.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException("UPDATE_CANCELLED");
                // With 2,095,000 bytes buffered, an 8,192-byte chunk makes 2,103,192, over
                // 2,097,152, so it throws.
                if (out.size() + n > MAX_MANIFEST_BYTES) throw new IOException("UPDATE_SIZE");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Follows redirects by hand so each hop passes validateUrlPolicy and, where a resolver
     * applies, the private-address check before connecting. The returned connection has status 200
     * or -1 and the caller must disconnect it.
     */
    private HttpURLConnection openWithRedirects(String url, ConnectionOpener opener)
            throws IOException, InterruptedException {
        String current = url;
        // i runs 0 to MAX_REDIRECTS inclusive: the first request plus five redirects.
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException("UPDATE_CANCELLED");
            validateUrlPolicy(current, debug);
            HttpURLConnection conn;
            if (opener != null) {
                if (customDns != null) {
                    resolveAndCheckDns(new URL(current).getHost(), debug, customDns);
                }
                conn = opener.open(current);
            } else {
                resolveAndCheckDns(new URL(current).getHost(), debug, null);
                conn = openDefaultConnection(current);
            }
            int code = safeResponseCode(conn);
            if (code >= 300 && code < 400) {
                String loc = conn.getHeaderField("Location");
                // Closes the redirect response before the next hop opens.
                conn.disconnect();
                if (loc == null || loc.trim().isEmpty()) throw new IOException("UPDATE_REDIRECT");
                // A relative Location such as /files/a.apk resolves against the current URL; the
                // result is validated on the next pass.
                current = new URL(new URL(current), loc.trim()).toString();
                continue;
            }
            // HttpURLConnection returns -1 when no valid status line is read; it passes like 200.
            // Any other status, including 206, fails as UPDATE_HTTP_ plus the code.
            if (code != HttpURLConnection.HTTP_OK && code != -1) {
                conn.disconnect();
                throw new IOException("UPDATE_HTTP_" + code);
            }
            return conn;
        }
        // Reached when the sixth response is still a redirect.
        throw new IOException("UPDATE_REDIRECTS");
    }

    /**
     * Redirects are off so openWithRedirects sees each 3xx; caches are off so each check reaches
     * the network. Timeouts raise SocketTimeoutException, which callers treat as timeouts.
     */
    private static HttpURLConnection openDefaultConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(25_000);
        conn.setRequestProperty("User-Agent", "ZalveRia/1.0.7");
        conn.setRequestProperty("Accept", "application/json, */*");
        return conn;
    }

    /**
     * Disconnects when no status can be read, then rethrows the original exception.
     */
    private static int safeResponseCode(HttpURLConnection conn) throws IOException {
        try {
            return conn.getResponseCode();
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }
    }

    /**
     * Normalizes the host as validateUrlPolicy does, so the debug allowlist match agrees between
     * both checks; only exceptions from the lookup matter here.
     */
    public static void resolveAndCheckDns(String host, boolean debug, Dns dns) throws IOException {
        host = normalizeHost(host);
        if (debug && NetworkGuard.isDebugAllowlisted(host)) return;
        try {
            NetworkGuard.guardedDns(debug, dns).lookup(host);
        } catch (UnknownHostException e) {
            // Rewritten to the code validateUrlPolicy uses; other lookup failures propagate
            // unchanged.
            if ("RULE_PRIVATE_NETWORK".equals(e.getMessage()))
                throw new IOException("UPDATE_PRIVATE_NETWORK");
            throw e;
        }
    }

    public static void validateUrlPolicy(String url, boolean debug) throws IOException {
        try {
            SourceRule.validateUrl(url);
        } catch (IOException e) {
            // Keeps the SourceRule failure as the cause under one message.
            throw new IOException("UPDATE_SECURITY", e);
        }
        URL parsed = new URL(url);
        String protocol = parsed.getProtocol() == null ? "" : parsed.getProtocol().toLowerCase(Locale.ROOT);
        String host = normalizeHost(parsed.getHost());
        if (host.isEmpty()) throw new IOException("UPDATE_SECURITY");
        boolean explicitDebugAllowlist = debug && NetworkGuard.isDebugAllowlisted(host);
        // Catches local names and IP literals only; names resolving to private addresses are left
        // to resolveAndCheckDns.
        if (!explicitDebugAllowlist && (isLocalHostName(host) || isPrivateIpLiteral(host))) {
            throw new IOException("UPDATE_PRIVATE_NETWORK");
        }
        if (!"https".equals(protocol) && !("http".equals(protocol) && explicitDebugAllowlist)) {
            throw new IOException("UPDATE_HTTPS_REQUIRED");
        }
        int port = parsed.getPort();
        if (!explicitDebugAllowlist && port != -1 && port != 443) throw new IOException("UPDATE_SECURITY");
    }

    /**
     * Expects input already lowercased and stripped of a trailing dot.
     */
    private static boolean isLocalHostName(String host) {
        return "localhost".equals(host)
                || host.endsWith(".localhost")
                || "local".equals(host)
                || host.endsWith(".local")
                || "0.0.0.0".equals(host);
    }

    /**
     * Decides whether mirrors are appended; an unparseable URL counts as non-official.
     */
    private static boolean isOfficialHostUrl(String url) {
        try {
            String h = new URL(url).getHost().toLowerCase(Locale.ROOT);
            return "updates.example".equals(h) || h.endsWith(".updates.example") || h.endsWith(".myqcloud.com");
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private static boolean isPrivateIpLiteral(String host) {
        boolean ipv4Literal = true;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if ((c < '0' || c > '9') && c != '.') {
                ipv4Literal = false;
                break;
            }
        }
        if (!ipv4Literal && host.indexOf(':') < 0) return false;
        try {
            return NetworkGuard.isPrivateAddress(InetAddress.getByName(host));
        } catch (UnknownHostException ignored) {
            return false;
        }
    }

    /**
     * New unmodifiable list in trial order: CDN, COS, origin.
     */
    public static List<String> officialManifestUrls() {
        return Collections.unmodifiableList(Arrays.asList(
                OFFICIAL_MANIFEST_URL, OFFICIAL_MANIFEST_COS_URL, OFFICIAL_MANIFEST_ORIGIN_URL));
    }

    /**
     * Returns null when not newer. versionName and size are required, since getString and getLong
     * throw JSONException when absent; other fields have defaults.
     */
    public static Release parseOfficialManifest(JSONObject object, String currentVersion, int currentVersionCode)
            throws IOException, JSONException {
        if (object == null) throw new IllegalArgumentException("UPDATE_MANIFEST_NULL");
        String version = object.getString("versionName").trim();
        Version remote = new Version(version);
        int remoteCode = object.optInt("versionCode", 0);
        // Codes decide only when both are positive; with remote versionCode 0, versionName is
        // compared with currentVersion.
        boolean newer = remoteCode > 0 && currentVersionCode > 0
                ? remoteCode > currentVersionCode
                : remote.compareTo(new Version(currentVersion)) > 0;
        if (!newer) return null;
        Release release = new Release();
        // Adds v only when missing: 1.2.0 becomes v1.2.0, V1.2.0 stays.
        release.version = version.startsWith("v") || version.startsWith("V") ? version : "v" + version;
        release.versionCode = remoteCode;
        String manifestUrl = object.optString("downloadUrl", "").trim();
        /* 未给出地址或给出源站流式地址时改用 CDN 直链 */
        release.url = manifestUrl.isEmpty() || manifestUrl.equals(OFFICIAL_APK_STREAM_URL)
                ? OFFICIAL_APK_CDN_URL : manifestUrl;
        release.size = object.getLong("size");
        // Same bounds as downloadWithCandidates, so an oversized release fails here as invalid
        // data.
        if (release.size <= 0 || release.size > MAX_APK_BYTES) throw new IOException("UPDATE_SIZE");
        String digest = object.optString("sha256", "").trim();
        // sha256 wins over digest when both exist; if neither exists UPDATE_DIGEST_FORMAT follows.
        release.digest = normalizeDigest(digest.isEmpty() ? object.optString("digest", "").trim() : digest);
        if (release.digest.isEmpty()) throw new IOException("UPDATE_DIGEST_FORMAT");
        // Known modes are kept; else forceUpdate true gives force; else a missing mode is soft and
        // an unknown one, such as mandatory, becomes prompt.
        String updateMode = object.optString("updateMode", "").trim().toLowerCase(Locale.ROOT);
        if ("force".equals(updateMode) || "prompt".equals(updateMode) || "soft".equals(updateMode)) {
            release.updateMode = updateMode;
        } else if (object.optBoolean("forceUpdate", false)) {
            release.updateMode = "force";
        } else {
            release.updateMode = updateMode.isEmpty() ? "soft" : "prompt";
        }
        // ["Faster start", " ", "New theme"] becomes two bullet lines joined by a newline.
        JSONArray lines = object.optJSONArray("releaseNotes");
        if (lines != null) {
            StringBuilder body = new StringBuilder();
            for (int index = 0; index < lines.length(); index++) {
                String line = lines.optString(index, "").trim();
                if (line.isEmpty()) continue;
                if (body.length() > 0) body.append('\n');
                body.append("• ").append(line);
            }
            release.notes = body.toString();
        } else if (!object.isNull("releaseNotes")) {
            release.notes = object.optString("releaseNotes", "").trim();
        }
        return release;
    }

    /**
     * Returns "" for null or blank and leaves rejecting that to callers; otherwise "SHA256: AB…"
     * with 64 hex digits becomes sha256:ab… in lowercase.
     */
    private static String normalizeDigest(String raw) throws IOException {
        if (raw == null || raw.trim().isEmpty()) return "";
        String digest = raw.trim().toLowerCase(Locale.ROOT);
        if (digest.startsWith("sha256:")) digest = digest.substring("sha256:".length()).trim();
        if (!digest.matches("[0-9a-f]{64}")) throw new IOException("UPDATE_DIGEST_FORMAT");
        return "sha256:" + digest;
    }

    /**
     * "[::1]" becomes ::1 and "Host.Example." becomes host.example; only one trailing dot is
     * removed.
     */
    private static String normalizeHost(String host) {
        String value = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("[") && value.endsWith("]") && value.length() > 2) {
            value = value.substring(1, value.length() - 1);
        }
        if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * Two lowercase digits per byte, high nibble first: byte -81 masks to 175, giving a then f.
     */
    private static String toHex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] hex = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xff;
            hex[index * 2] = alphabet[value >>> 4];
            hex[index * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(hex);
    }

    /**
     * Filled by parseOfficialManifest; downloads read url, size and digest, and digest holds
     * sha256: plus 64 hex digits.
     */
    public static final class Release {
        public String version = "";
        public int versionCode;
        public String url = "";
        public long size;
        public String digest = "";
        public String notes = "";
        public String updateMode = "soft";

        /**
         * Case-insensitive, so FORCE set by hand also matches; prompt makes both checks false.
         */
        public boolean isForce() {
            return "force".equalsIgnoreCase(updateMode);
        }

        public boolean isSoft() {
            return "soft".equalsIgnoreCase(updateMode);
        }
    }

    /**
     * Supplies each hop's connection in place of openDefaultConnection; openWithRedirects reads
     * its status and Location and disconnects it, so per-hop checks see only redirects reported as
     * 3xx.
     */
    public interface ConnectionOpener {
        HttpURLConnection open(String url);
    }
}
