/*
 * Keeps the locally installed rule set in step with a remote rule pool. sync decides under
 * stateLock whether a check is due, then syncPool tries each pool URL in turn, using the stored
 * ETag and a content-derived pool version to skip unchanged pools. parseIndex turns an index into
 * rules by fetching each changed package, checking its size and hashes, and rejecting duplicate
 * ids. store.applyChanges then installs and removes rules, and the new sync metadata is saved.
 * onChanged runs outside the lock, and only after a sync that applied changes.
 */
package com.zalveria.source.rule;

import app.concurrent.AppTask;
import app.concurrent.SourceHolder;
import app.result.LoadResult;

import com.zalveria.data.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fetches the rule pool index and applies package/source changes through RuleStore. */
public final class RulePoolSync {
    static final String DEFAULT_INDEX_URL = "https://dl.rules-host.example/rules/xx-music/index.json";
    /**
     * Upper bound on entries in an index's "sources" array; parseIndex rejects a larger index
     * outright.
     */
    static final int MAX_POOL_SOURCE_COUNT = 512;

    public final AppSettings settings;
    public final RuleStore store;
    public final RuleStore.InstallListener listener;
    public final RuleFetcher fetcher;
    /**
     * Serialises whole sync decisions, so two callers cannot both read the same metadata and fetch
     * at once.
     */
    public final Object stateLock = new Object();
    /**
     * Set for the duration of syncPool and cleared in its finally block, so readers on other
     * threads see it drop even when an attempt throws.
     */
    public volatile boolean syncing;
    public volatile Runnable onChanged;

    public RulePoolSync(AppSettings settings, RuleStore store, SourceHolder listener,
                        AppTask onChanged) {
        this.settings = settings;
        this.store = store;
        this.listener = listener;
        this.fetcher = new HttpFetcher();
        this.onChanged = onChanged;
    }

    /**
     * An explicit non-blank "poolVersion" wins; otherwise the version is a SHA-256 over a sorted
     * digest, so reordering the index does not change it. Example: sources {id "b", version 2} and
     * {id "a", version 1, sha "AB"} give lines "S:a\01\0ab" then "S:b\02\0", followed by any "R:"
     * lines.
     */
    public static String computePoolVersion(JSONObject root) {
        Object explicitVersion = root.opt("poolVersion");
        if (explicitVersion != null && explicitVersion != JSONObject.NULL) {
            String explicit = String.valueOf(explicitVersion).trim();
            if (!explicit.isEmpty()) return explicit;
        }
        List<String> adds = new ArrayList<>();
        JSONArray sources = root.optJSONArray("sources");
        if (sources != null) {
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.optJSONObject(i);
                if (source == null) continue;
                // The NUL separators keep fields apart, and lowercasing the hash makes "AB" and
                // "ab" produce the same version.
                adds.add((source.optString("id", "").trim() + '\0'
                    + source.optInt("version", 0) + '\0'
                    + source.optString("scriptSha256", "").trim().toLowerCase(Locale.ROOT)));
            }
        }
        Collections.sort(adds);
        List<String> removed = new ArrayList<>();
        JSONArray removedIds = root.optJSONArray("removedIds");
        if (removedIds != null) {
            for (int i = 0; i < removedIds.length(); i++) {
                String id = removedIds.optString(i, "").trim();
                if (!id.isEmpty()) removed.add(id);
            }
        }
        Collections.sort(removed);
        StringBuilder digest = new StringBuilder();
        for (String value : adds) digest.append("S:").append(value).append('\n');
        for (String value : removed) digest.append("R:").append(value).append('\n');
        String text = digest.toString();
        return SourceRule.sha256Hex(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Streams the body with a byte cap checked twice: once against the declared length, then
     * against the running total. An unknown length reports -1 and passes the first check.
     */
    public static String readPackageBody(ResponseBody responseBody) throws IOException {
        if (responseBody == null) return "";
        if (responseBody.contentLength() > 25165824) {
            throw new IOException("PACKAGE_TOO_LARGE");
        }
        try (InputStream in = responseBody.byteStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            long total = 0L;
            while ((read = in.read(buffer)) != -1) {
                // Checked once per chunk, so cancellation stops a long download between reads.
                NetworkGuard.checkCancelled();
                total += read;
                if (total > 25165824) throw new IOException("PACKAGE_TOO_LARGE");
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static void checkSyncUrl(String url, boolean allowCustomPool) throws IOException {
        SourceRule.validateUrl(url);
        URL parsed = new URL(url);
        String scheme = parsed.getProtocol() == null ? "" : parsed.getProtocol().toLowerCase(Locale.ROOT);
        String host = parsed.getHost() == null ? "" : parsed.getHost().trim().toLowerCase(Locale.ROOT);
        // Strips the brackets from an IPv6 literal such as "[::1]" so it can be parsed as an
        // address below.
        if (host.startsWith("[") && host.endsWith("]") && host.length() > 2) {
            host = host.substring(1, host.length() - 1);
        }
        // Drops a trailing dot, so "localhost." is matched as "localhost".
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        boolean privateHost = allowCustomPool && NetworkGuard.isPrivateHost(host);
        boolean blockedHost = host.isEmpty()
            || "localhost".equals(host) || host.endsWith(".localhost")
            || "local".equals(host) || host.endsWith(".local")
            || "0.0.0.0".equals(host);
        if (!privateHost) {
            // Only all-digit-and-dot hosts or hosts containing ':' are resolved. A name like
            // example.com is never looked up here, so no DNS query happens during the check.
            boolean literalIp = true;
            for (int i = 0; i < host.length(); i++) {
                char c = host.charAt(i);
                if ((c < '0' || c > '9') && c != '.') { literalIp = false; break; }
            }
            if (literalIp || host.indexOf(':') >= 0) {
                try { blockedHost = blockedHost || NetworkGuard.isPrivateAddress(InetAddress.getByName(host)); }
                catch (UnknownHostException ignored) { }
            }
            if (blockedHost) throw new IOException("RULE_PRIVATE_NETWORK");
        }
        if (!"https".equals(scheme) && !privateHost) throw new IOException("HTTPS_REQUIRED");
    }

    /**
     * A non-blank custom pool URL replaces the built-in list entirely. Otherwise the default index
     * is tried first and the mirrors follow in order.
     */
    public final List<String> poolUrls() {
        String custom = settings == null ? "" : settings.text("diag_pool_url", "").trim();
        if (!custom.isEmpty()) return Collections.singletonList(custom);
        return Collections.unmodifiableList(Arrays.asList(
            DEFAULT_INDEX_URL,
            "https://pool-mirror.example/rules/xx-music/index.json",
            "https://rules-host.example/xx-music/rules/index.json"
        ));
    }

    /**
     * Accepts either a single rules package, returned as-is with its removal list, or a version-1
     * index whose sources are fetched one by one.
     */
    public final PoolIndex parseIndex(String indexUrl, JSONObject root) throws IOException, JSONException {
        JSONArray removedArray = root.optJSONArray("removedIds");
        List<String> removedIds;
        if (removedArray == null || removedArray.length() == 0) {
            removedIds = Collections.emptyList();
        } else {
            removedIds = new ArrayList<>(removedArray.length());
            for (int i = 0; i < removedArray.length(); i++) {
                String id = removedArray.optString(i, "").trim();
                if (!id.isEmpty()) removedIds.add(id);
            }
        }
        String schema = root.optString("schema", "");
        if ("xx-music.rules".equals(schema)) {
            return new PoolIndex(RuleStore.parsePackage(root), removedIds);
        }
        if (!"xx-music.rule-index".equals(schema)
            || root.optInt("version", 0) != 1) {
            throw new IOException("UNSUPPORTED_POOL_SCHEMA");
        }
        JSONArray sources = root.getJSONArray("sources");
        // An index must list at most MAX_POOL_SOURCE_COUNT sources, and at least one source or one
        // removal.
        if (sources.length() > MAX_POOL_SOURCE_COUNT
            || (sources.length() == 0 && removedIds.isEmpty())) {
            throw new IOException("INVALID_POOL_INDEX_COUNT");
        }
        ArrayList<SourceRule> rules = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();
        URL base = new URL(indexUrl);
        long totalBytes = 0L;
        for (int sourceIndex = 0; sourceIndex < sources.length(); sourceIndex++) {
            NetworkGuard.checkCancelled();
            JSONObject source = sources.getJSONObject(sourceIndex);
            int engineApi = source.optInt("engineApi", 1);
            // Sources needing an engine API outside 1..2 are skipped silently rather than failing
            // the whole index.
            if (engineApi < 1 || engineApi > 2) continue;
            String sourceId = source.optString("id", "").trim();
            int sourceVersion = source.optInt("version", 0);
            String indexSha = source.optString("scriptSha256", "").trim();
            if (!sourceId.isEmpty()) {
                // The id is recorded before the unchanged check. A skipped source therefore still
                // counts as seen, and is not removed even if it is also listed in removedIds.
                if (!seenIds.add(sourceId)) throw new IOException("DUPLICATE_RULE_ID:" + sourceId);
                SourceRule current;
                synchronized (store) {
                    RuleStore.RuleEntry entry = store.entries.get(sourceId);
                    current = entry == null ? null : entry.rule;
                }
                // The skip needs a positive version, an index hash, and a match on both against
                // the installed rule; otherwise the package is downloaded.
                if (current != null && sourceVersion > 0 && current.version == sourceVersion
                    && !indexSha.isEmpty() && indexSha.equalsIgnoreCase(current.scriptSha256)) {
                    continue; // Skip an unchanged remote package before requesting its body.
                }
            }
            String packageUrl = source.getString("url").trim();
            // Relative package URLs resolve against the index URL; for example, "pkg/a.json" under
            // ".../x/index.json" becomes ".../x/pkg/a.json". Every resolved URL is checked and
            // must be https.
            String resolvedPackageUrl = new URL(base, packageUrl).toString();
            checkSyncUrl(resolvedPackageUrl, false);
            // An empty ETag makes this an unconditional fetch, since a 304 here would leave no
            // body to parse.
            HttpResponse response = ((HttpFetcher) fetcher).fetch(resolvedPackageUrl, "");
            if (response.statusCode != 200) throw new IOException("PACKAGE_HTTP_" + response.statusCode);
            byte[] packageBytes = response.body.getBytes(StandardCharsets.UTF_8);
            // The total size is summed across all packages in this index, measured on the body
            // re-encoded as UTF-8, and the package hash below is computed over those same bytes.
            totalBytes += packageBytes.length;
            if (totalBytes > 25165824L) {
                throw new IOException("POOL_PACKAGE_SIZE_EXCEEDED");
            }
            String packageSha = source.optString("packageSha256", "").trim();
            if (!packageSha.isEmpty()
                && !packageSha.equalsIgnoreCase(SourceRule.sha256Hex(packageBytes))) {
                throw new IOException("PACKAGE_SHA256_MISMATCH");
            }
            for (SourceRule child : RuleStore.parsePackage(new JSONObject(response.body))) {
                // For a source without an id, the index script hash must match every child. For a
                // source with an id, it must match only the child with that id.
                if (!indexSha.isEmpty() && (sourceId.isEmpty() || sourceId.equals(child.id))
                    && !indexSha.equalsIgnoreCase(child.scriptSha256)) {
                    throw new IOException("INDEX_SCRIPT_SHA256_MISMATCH");
                }
                // The child matching sourceId was already added to seenIds above, so only the
                // other children are checked here.
                if ((sourceId.isEmpty() || !sourceId.equals(child.id)) && !seenIds.add(child.id)) {
                    throw new IOException("DUPLICATE_RULE_ID:" + child.id);
                }
                rules.add(child);
            }
        }
        // Ids that this index still provides are not removed, even if they are also listed as
        // removed.
        List<String> filteredRemoved = new ArrayList<>(removedIds.size());
        for (String removedId : removedIds) {
            if (!seenIds.contains(removedId)) filteredRemoved.add(removedId);
        }
        return new PoolIndex(rules, filteredRemoved);
    }

    /**
     * URLs are tried in order, and the first one that succeeds returns. A failure records its
     * result and moves on, so the result returned at the end belongs to the last URL that failed.
     * An empty list returns the current enabled count, marked unchanged.
     */
    public final SyncResult syncPool(List<String> urls, RuleStore.SyncMeta meta,
                                     boolean force, String today, int appVersion) {
        if (urls == null || urls.isEmpty()) {
            return new SyncResult(LoadResult.success(store.getEnabledRules().size()), false);
        }
        String checkDate = today == null ? "" : today.trim();
        LoadResult<Integer> firstFailure = LoadResult.failure(
            2, "", "POOL_SYNC_FAILED"
        );
        syncing = true;
        try {
            for (String url : urls) {
                try {
                    NetworkGuard.checkCancelled();
                    checkSyncUrl(url, false);
                    // The stored ETag is sent only when re-checking the same URL without force.
                    // For any other URL, or when forced, the fetch is a full download.
                    String conditionalEtag = !force && url.equals(meta.poolUrl) ? meta.etag : "";
                    HttpResponse response = ((HttpFetcher) fetcher).fetch(url, conditionalEtag);
                    if (response.statusCode == 304) {
                        RequestLogger.recordRequest("sync", "pool", url, 304, 0L);
                        // A 304 keeps the stored pool version and refreshes only the ETag, time
                        // and check date. This lets sync's day and staleness checks pass until the
                        // next window.
                        String etag = response.etag.isEmpty() ? meta.etag : response.etag;
                        store.saveSyncMeta(new RuleStore.SyncMeta(
                            url, etag, System.currentTimeMillis(), meta.poolVersion, checkDate
                        ));
                        if (settings != null && appVersion > 0) {
                            settings.putInt("rule_sync_app_version", appVersion);
                        }
                        return new SyncResult(LoadResult.success(store.getEnabledRules().size()), false);
                    }
                    if (response.statusCode != 200) {
                        RequestLogger.recordRequest("sync", "pool", url, response.statusCode, 0L);
                        firstFailure = LoadResult.failure(
                            2,
                            "", "POOL_HTTP_" + response.statusCode
                        );
                        continue;
                    }
                    RequestLogger.recordRequest("sync", "pool", url, 200, 0L);
                    JSONObject poolJson = new JSONObject(response.body);
                    String poolVersion = computePoolVersion(poolJson);
                    // A full response with the same computed version is treated like a 304:
                    // metadata is refreshed, nothing is applied, and changed stays false.
                    if (!force && !poolVersion.isEmpty() && poolVersion.equals(meta.poolVersion)) {
                        String etag = response.etag.isEmpty() ? meta.etag : response.etag;
                        store.saveSyncMeta(new RuleStore.SyncMeta(
                            url, etag, System.currentTimeMillis(), meta.poolVersion, checkDate
                        ));
                        if (settings != null && appVersion > 0) {
                            settings.putInt("rule_sync_app_version", appVersion);
                        }
                        return new SyncResult(LoadResult.success(store.getEnabledRules().size()), false);
                    }
                    PoolIndex index = parseIndex(url, poolJson);
                    store.applyChanges(index.rules, index.removedIds, listener);
                    store.saveSyncMeta(new RuleStore.SyncMeta(
                        url, response.etag, System.currentTimeMillis(), poolVersion, checkDate
                    ));
                    if (settings != null && appVersion > 0) {
                        settings.putInt("rule_sync_app_version", appVersion);
                    }
                    return new SyncResult(LoadResult.success(store.getEnabledRules().size()), true);
                } catch (InterruptedIOException ex) {
                    // A timeout lets the next mirror be tried. Any other interruption, such as
                    // cancellation, stops the loop and returns at once.
                    if (ex instanceof SocketTimeoutException) {
                        firstFailure = LoadResult.fromThrowable(ex);
                        continue;
                    }
                    return new SyncResult(LoadResult.fromThrowable(ex), false);
                } catch (JSONException ex) {
                    firstFailure = LoadResult.failure(
                        5,
                        "", "POOL_JSON_INVALID"
                    );
                } catch (Exception ex) {
                    firstFailure = LoadResult.fromThrowable(ex);
                }
            }
            return new SyncResult(firstFailure, false);
        } finally {
            syncing = false;
        }
    }

    /**
     * Syncs only when forced (no enabled rules or no stored pool version), when the app version
     * changed, on a new or unknown date, or when stale. Otherwise it returns the current enabled
     * count without any network call.
     */
    public final LoadResult<Integer> sync(int appVersion, String today) {
        SyncResult syncResult;
        synchronized (stateLock) {
            RuleStore.SyncMeta meta = store.getSyncMeta();
            boolean force = store.getEnabledRules().isEmpty() || meta.poolVersion.isEmpty();
            int oldAppVersion = settings == null ? 0 : settings.integer("rule_sync_app_version", 0);
            boolean versionChanged = appVersion > 0 && appVersion != oldAppVersion;
            String date = today == null ? "" : today.trim();
            boolean dayChanged = date.isEmpty() || !date.equals(meta.lastCheckDate);
            // A zero lastSyncAtMs is never stale; otherwise 7,200,000 ms (two hours) since the
            // last sync triggers a check.
            boolean stale = meta.lastSyncAtMs > 0L
                && System.currentTimeMillis() - meta.lastSyncAtMs >= 7_200_000L;
            if (!force && !versionChanged && !dayChanged && !stale) {
                return LoadResult.success(store.getEnabledRules().size());
            }
            syncResult = syncPool(poolUrls(), meta, force, date, appVersion);
        }
        if (syncResult.changed) {
            // The volatile field is read once, and the callback runs after the lock is released,
            // so it may call back into this class without blocking on stateLock.
            Runnable callback = onChanged;
            if (callback != null) callback.run();
        }
        return syncResult.result;
    }

    public static final class HttpResponse {
        public final int statusCode;
        public final String body;
        public final String etag;

        public HttpResponse(String body, int statusCode, String etag) {
            this.statusCode = statusCode;
            this.body = body;
            // A missing ETag header becomes "", which callers test with isEmpty to fall back to
            // the stored ETag.
            this.etag = etag == null ? "" : etag;
        }
    }

    public interface RuleFetcher {
        HttpResponse fetch(String url, String etag) throws IOException;
    }

    public static final class PoolIndex {
        public final List<SourceRule> rules;
        public final List<String> removedIds;

        public PoolIndex(ArrayList<SourceRule> rules, List<String> removedIds) {
            this.rules = rules;
            this.removedIds = removedIds;
        }
    }

    /**
     * changed is true only when a pool index was parsed and applied to the store.
     */
    public static final class SyncResult {
        public final LoadResult<Integer> result;
        public final boolean changed;

        public SyncResult(LoadResult<Integer> result, boolean changed) {
            this.result = result;
            this.changed = changed;
        }
    }

}
