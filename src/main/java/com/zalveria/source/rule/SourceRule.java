/*
 * Parses a JSON rule object into an immutable SourceRule, checking each field in turn and turning
 * each problem into an IOException whose message is an error code. JSONException and
 * IllegalArgumentException become INVALID_RULE_DEFINITION, while a malformed URL surfaces as
 * MalformedURLException. Along the way it normalizes and sorts the host allowlist, checks that
 * baseUrl's host is on that list, and checks that the script's SHA-256 matches the declared value.
 * It then derives a fingerprint from the final values. toJson writes the normalized fields back
 * out, and the static helpers can be used on their own.
 */
package com.zalveria.source.rule;

import com.zalveria.source.MusicModels;

import util.Hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Immutable source-rule definition, parsed and validated from JSON. */
public final class SourceRule {
    public final String id;
    public final int version;
    public final int engineApi;
    public final String name;
    public final String baseUrl;
    public final boolean allowCleartext;
    public final List<String> hosts;
    public final String script;
    public final String scriptSha256;
    public final JSONObject mediaHeaders;
    public final int requestLimit;
    public final int timeoutSeconds;
    public final int priority;
    /**
     * Unmodifiable EnumSet, so iteration follows enum declaration order whatever the input order.
     */
    public final Set<MusicModels.Capability> capabilities;
    /**
     * Input order with duplicate qualities removed.
     */
    public final List<MusicModels.Quality> qualities;
    /**
     * SHA-256 hex of the normalized fields, set last by computeFingerprint.
     */
    public final String fingerprint;

    public SourceRule(JSONObject root) throws IOException {
        try {
            if (root == null) {
                fail("EMPTY_RULE");
            }
            id = root.getString("id").trim();
            // For example, "my-rule" passes, "a" fails because the regex needs 2 to 64 characters,
            // "1abc" fails because it must start with a letter, and "local" is refused by name.
            if (!id.matches("[a-z][a-z0-9_-]{1,63}") || "local".equals(id)) {
                fail("INVALID_RULE_ID");
            }
            name = root.getString("name").trim();
            if (name.isEmpty() || name.length() > 80) {
                fail("INVALID_RULE_NAME");
            }
            // Requires an actual JSON number, since org.json getInt alone would also accept a
            // numeric string such as "3".
            if (!(root.opt("version") instanceof Number)) {
                fail("INVALID_RULE_VERSION");
            }
            version = root.getInt("version");
            if (version < 1) {
                fail("INVALID_RULE_VERSION");
            }
            if (!(root.opt("engineApi") instanceof Number)) {
                fail("INVALID_ENGINE_API");
            }
            engineApi = root.getInt("engineApi");
            if (engineApi < 1 || engineApi > 2) {
                fail("UNSUPPORTED_ENGINE_API");
            }
            if (!root.has("priority") || !(root.opt("priority") instanceof Number)) {
                fail("INVALID_PRIORITY");
            }
            priority = root.getInt("priority");
            capabilities = parseCapabilities(root.getJSONArray("capabilities"));
            qualities = parseQualities(root.getJSONArray("qualities"));
            if (root.has("allowCleartext") && !(root.opt("allowCleartext") instanceof Boolean)) {
                fail("INVALID_CLEARTEXT_FLAG");
            }
            // Absent means false; a present but non-boolean value was rejected above, so a string
            // such as "true" is not accepted.
            allowCleartext = root.optBoolean("allowCleartext", false);
            // Defaults are 40 requests and 45 seconds when absent; either way the values must fall
            // in 1–512 and 5–240.
            requestLimit = root.optInt("requestLimit", 40);
            timeoutSeconds = root.optInt("timeoutSeconds", 45);
            if (requestLimit < 1 || requestLimit > 512
                    || timeoutSeconds < 5 || timeoutSeconds > 240) {
                fail("INVALID_EXECUTION_QUOTA");
            }
            // Trailing slashes are stripped, so a value ending in "/api//" ends in "/api".
            baseUrl = root.getString("baseUrl").trim().replaceAll("/+$", "");
            validateUrl(baseUrl);
            URL parsedBase = new URL(baseUrl);

            JSONArray sourceHosts = root.getJSONArray("hosts");
            if (sourceHosts.length() < 1 || sourceHosts.length() > 64) {
                fail("INVALID_HOSTS_COUNT");
            }
            // TreeSet sorts and drops duplicates, so hosts, and therefore the fingerprint, do not
            // depend on input order.
            TreeSet<String> cleanHosts = new TreeSet<>();
            for (int i = 0; i < sourceHosts.length(); i++) {
                String host = sourceHosts.getString(i).trim().toLowerCase(Locale.ROOT);
                // Allows an optional leading "*." and then letters, digits, dots and hyphens, not
                // starting or ending with a dot or hyphen. For example, "*.cdn.b" passes, while
                // "-a.b" and "a..b" fail.
                if (host.length() > 253 || !host.matches("(?:\\*\\.)?[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?") || host.contains("..")) {
                    fail("INVALID_HOST_ENTRY");
                }
                cleanHosts.add(host);
            }
            hosts = Collections.unmodifiableList(new ArrayList<>(cleanHosts));
            // Runs only after hosts is assigned, because isHostAllowed reads it.
            if (!isHostAllowed(parsedBase.getHost())) {
                fail("BASE_URL_HOST_NOT_ALLOWED");
            }
            script = root.getString("script");
            byte[] scriptBytes = script.getBytes(StandardCharsets.UTF_8);
            // The limit applies to UTF-8 bytes: 524288 = 512 × 1024. The emptiness test trims, but
            // the hash below covers the untrimmed script.
            if (script.trim().isEmpty() || scriptBytes.length > 524288) {
                fail("INVALID_SCRIPT_SIZE");
            }
            scriptSha256 = sha256Hex(scriptBytes);
            // The declared hash is compared ignoring letter case.
            if (!scriptSha256.equalsIgnoreCase(root.getString("scriptSha256").trim())) {
                fail("SCRIPT_SHA256_MISMATCH");
            }
            JSONObject mediaHeaders = root.optJSONObject("mediaHeaders");
            // Copied through its string form, so later changes to the input object do not reach
            // this rule.
            this.mediaHeaders = mediaHeaders == null ? new JSONObject() : new JSONObject(mediaHeaders.toString());
            // Must be the last step, because it reads every other field.
            fingerprint = computeFingerprint();
        } catch (JSONException e) {
            throw new IOException("INVALID_RULE_DEFINITION", e);
        } catch (IllegalArgumentException e) {
            throw new IOException("INVALID_RULE_DEFINITION", e);
        }
    }

    /** Always throws an IOException carrying the given error code. */
    public static void fail(String code) throws IOException { throw new IOException(code); }

    public static Set<MusicModels.Capability> parseCapabilities(JSONArray rawValues) throws IOException, JSONException {
        if (rawValues == null || rawValues.length() == 0) { fail("EMPTY_CAPABILITIES"); }
        EnumSet<MusicModels.Capability> result = EnumSet.noneOf(MusicModels.Capability.class);
        for (int i = 0; i < rawValues.length(); i++) {
            // Trimmed and upper-cased, so a lowercase name with surrounding spaces still matches
            // its enum constant.
            String raw = rawValues.getString(i).trim().toUpperCase(Locale.ROOT);
            try {
                result.add(MusicModels.Capability.valueOf(raw));
            } catch (IllegalArgumentException e) {
                fail("UNKNOWN_CAPABILITY");
                return null;
            }
        }
        return Collections.unmodifiableSet(result);
    }

    public static List<MusicModels.Quality> parseQualities(JSONArray rawValues) throws IOException, JSONException {
        if (rawValues == null || rawValues.length() == 0) { fail("EMPTY_QUALITIES"); }
        // LinkedHashSet keeps first-seen order and drops aliases of a quality already seen, so
        // ["320", "hq", "128"] gives HIGH_320 then STANDARD_128.
        LinkedHashSet<MusicModels.Quality> result = new LinkedHashSet<>();
        for (int i = 0; i < rawValues.length(); i++) {
            String raw = rawValues.getString(i);
            if (raw == null) { fail("INVALID_QUALITY"); }
            switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "128":
                case "128k":
                case "standard":
                    result.add(MusicModels.Quality.STANDARD_128);
                    break;
                case "320":
                case "320k":
                case "hq":
                case "high":
                    result.add(MusicModels.Quality.HIGH_320);
                    break;
                case "flac":
                case "sq":
                case "lossless":
                    result.add(MusicModels.Quality.LOSSLESS_FLAC);
                    break;
                case "24bit":
                case "hires":
                case "hi-res":
                case "hr":
                    result.add(MusicModels.Quality.HIRES_24);
                    break;
                default:
                    fail("UNKNOWN_QUALITY");
                    return null;
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    /**
     * Reads to the end of the stream into memory, and checks the interrupt flag after each read so
     * a cancelled caller stops early. It stops with PAYLOAD_TOO_LARGE before the total can pass
     * maximum, decodes the bytes as UTF-8, and does not close input.
     */
    public static String readBounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("READ_CANCELLED");
            }
            // With a maximum of 20000, one 16384-byte read fits, and a following read of 4000
            // bytes gives 20384, which fails before anything is written.
            if (output.size() + count > maximum) {
                fail("PAYLOAD_TOO_LARGE");
            }
            output.write(buffer, 0, count);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Any failure becomes an unchecked IllegalStateException, so callers need not handle the
     * checked digest exceptions.
     */
    public static String sha256Hex(byte[] bytes) {
        try {
            return Hex.encode(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Accepts only http or https URLs of at most 8192 characters that have a non-empty host and no
     * user info or fragment. This check does not consult allowCleartext.
     */
    public static void validateUrl(String value) throws IOException {
        if (value == null || value.length() > 8192) { fail("INVALID_URL_LENGTH"); }
        URL url = new URL(value);
        String protocol = url.getProtocol();
        if ((!"https".equalsIgnoreCase(protocol) && !"http".equalsIgnoreCase(protocol))
                || url.getHost() == null || url.getHost().isEmpty() || url.getUserInfo() != null || url.getRef() != null) {
            fail("INVALID_HTTP_URL");
        }
    }

    /**
     * Matches an entry exactly, or matches a "*." entry for any deeper subdomain. With "*.b.c",
     * "a.b.c" passes, "b.c" and "xb.c" fail the suffix test, and ".b.c" fails the length test
     * because 4 is not greater than 4.
     */
    public boolean isHostAllowed(String host) {
        if (host == null || host.isEmpty()) return false;
        String actual = host.trim().toLowerCase(Locale.ROOT);
        for (String allowed : hosts) {
            if (actual.equals(allowed)) return true;
            if (allowed.startsWith("*.") && actual.endsWith(allowed.substring(1)) && actual.length() > allowed.length() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes back the normalized values: capabilities as lowercase names, qualities as their
     * codes, sorted hosts and trimmed baseUrl, with mediaHeaders omitted when empty.
     */
    public JSONObject toJson() {
        JSONObject stableHeaders = mediaHeaders;
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("name", name).put("version", version).put("engineApi", engineApi)
                    .put("priority", priority)
                    .put("capabilities", new JSONArray(capabilityNames()))
                    .put("qualities", new JSONArray(qualityCodes()))
                    .put("allowCleartext", allowCleartext)
                    .put("requestLimit", requestLimit)
                    .put("timeoutSeconds", timeoutSeconds)
                    .put("baseUrl", baseUrl)
                    .put("hosts", new JSONArray(hosts))
                    .put("script", script)
                    .put("scriptSha256", scriptSha256);
            if (stableHeaders.length() > 0) json.put("mediaHeaders", stableHeaders);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public ArrayList<String> capabilityNames() {
        ArrayList<String> names = new ArrayList<>(capabilities.size());
        for (MusicModels.Capability capability : capabilities) names.add(capability.name().toLowerCase(Locale.ROOT));
        return names;
    }

    public ArrayList<String> qualityCodes() {
        ArrayList<String> names = new ArrayList<>(qualities.size());
        for (MusicModels.Quality quality : qualities) names.add(quality.code);
        return names;
    }

    /**
     * Joins the fields with newlines, writing lists and sets in their toString form, so rules with
     * equal normalized content share a fingerprint. The script enters only through its hash, and
     * mediaHeaders only when non-empty.
     */
    public String computeFingerprint() {
        StringBuilder source = new StringBuilder();
        source.append(id).append('\n').append(version).append('\n').append(engineApi).append('\n').append(priority).append('\n')
                .append(name).append('\n').append(baseUrl).append('\n')
                .append(allowCleartext).append('\n')
                .append(hosts).append('\n').append(capabilities).append('\n')
                .append(qualities).append('\n').append(requestLimit).append('\n')
                .append(timeoutSeconds).append('\n')
                .append(scriptSha256);
        if (mediaHeaders.length() > 0) source.append('\n').append(mediaHeaders);
        return sha256Hex(source.toString().getBytes(StandardCharsets.UTF_8));
    }
}
