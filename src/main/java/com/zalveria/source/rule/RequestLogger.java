/*
 * Keeps a capped log of rule network requests and free-form events as JSONObjects, scrubbing URLs
 * and secret-looking text before anything is stored. recordRequest and recordEvent append under
 * the class lock, and snapshot renders the log to display strings under the same lock. redactText
 * layers three passes: bearer tokens, key-value secrets, then every embedded URL through
 * redactUrl. redactUrl rebuilds a URL from scheme, host, port and a scrubbed path only.
 */
package com.zalveria.source.rule;

import java.util.ArrayDeque;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory ring buffer (max 200) of rule requests and diagnostic events.
 * Not persisted.
 */
public final class RequestLogger {
    static {
        // Compiled but the result is unused.
        Pattern.compile(".*(?:cookie|token|authorization|password|secret|apikey|api_key|passcode|pwd|session|ticket|signature|sign).*",
                Pattern.CASE_INSENSITIVE);
    }

    public static final ArrayDeque<JSONObject> LOG = new ArrayDeque<>();
    /**
     * Matches a secret-like name, optional spaces, ':' or '=', then the value up to a line break,
     * ';', '&' or quote; e.g. 'session: abc; x' becomes 'session=[REDACTED]; x'.
     */
    public static final Pattern SECRET_PATTERN = Pattern.compile(
            "(?i)(cookie|set-cookie|authorization|x-auth-token|refresh_token|access_token|"
                    + "service_ticket|token|apikey|api_key|secret|password|session)\\s*[:=][^\\r\\n;&\"']+",
            Pattern.CASE_INSENSITIVE);
    public static final Pattern BEARER_PATTERN = Pattern.compile("(?i)Bearer\\s+[A-Za-z0-9._~+/=-]+");
    public static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\"'<>]+", Pattern.CASE_INSENSITIVE);

    public static synchronized void recordRequest(String source, String method,
            String url, int status, long elapsedMs) {
        try {
            // Null source and method become empty strings, a negative elapsed time is clamped to
            // 0, and the cookie field is always empty.
            JSONObject e = new JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("source", source == null ? "" : source)
                    .put("method", method == null ? "" : method)
                    .put("url", redactUrl(url))
                    .put("status", status)
                    .put("elapsedMs", Math.max(0, elapsedMs))
                    .put("cookie", "");
            // Append, then trim from the head, so the 201st record evicts the oldest.
            LOG.addLast(e);
            while (LOG.size() > 200) LOG.removeFirst();
        } catch (JSONException ignored) { }
    }

    public static synchronized void recordEvent(String source, String detail) {
        try {
            JSONObject e = new JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("source", source)
                    .put("method", "event")
                    .put("detail", redactText(detail))
                    .put("status", 0)
                    .put("elapsedMs", 0L);
            LOG.addLast(e);
            while (LOG.size() > 200) LOG.removeFirst();
        } catch (JSONException ignored) { }
    }

    public static synchronized java.util.ArrayList<String> snapshot() {
        java.util.ArrayList<String> out = new java.util.ArrayList<>(LOG.size());
        for (JSONObject e : LOG) {
            String source = e.optString("source", "");
            String method = e.optString("method", "");
            // Events print as '[source] detail' with the detail redacted again; requests print
            // like 'src GET url -> 200 (15ms)'.
            if ("event".equals(method)) {
                out.add("[" + source + "] "
                        + redactText(e.optString("detail", "")));
            } else {
                out.add(String.format(java.util.Locale.ROOT,
                        "%s %s %s -> %d (%dms)",
                        source, method, e.optString("url", ""),
                        e.optInt("status", 0), e.optLong("elapsedMs", 0)));
            }
        }
        return out;
    }

    public static String redactText(String input) {
        if (input == null || input.isEmpty()) return "";
        // Bearer runs first, so 'Authorization: Bearer xyz' becomes 'Authorization: Bearer
        // [REDACTED]' and then, through SECRET_PATTERN, 'Authorization=[REDACTED]'.
        String out = BEARER_PATTERN.matcher(input).replaceAll("Bearer [REDACTED]");
        out = SECRET_PATTERN.matcher(out).replaceAll("$1=[REDACTED]");
        java.util.regex.Matcher m = URL_PATTERN.matcher(out);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement stops a '$' or backslash in the rewritten URL from being read as a
            // group reference.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(redactUrl(m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String redactUrl(String original) {
        // Blank input gives an empty string, a parse failure gives [INVALID_URL], and any scheme
        // but http or https, including none, gives [NON_HTTP_REDACTED].
        if (original == null || original.trim().isEmpty()) return "";
        try {
            java.net.URI uri = new java.net.URI(original.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
            if (!"http".equals(scheme) && !"https".equals(scheme)) return "[NON_HTTP_REDACTED]";
            String host = uri.getHost() == null ? "" : uri.getHost();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            // The segment after token, secret, apikey, auth or key is masked (/auth/abc/x becomes
            // /auth/[REDACTED]/x), as is any whole segment of 32 or more letters, digits, '_' or
            // '-'.
            path = path.replaceAll("(?i)/(token|secret|apikey|auth|key)/[^/]+", "/$1/[REDACTED]");
            path = path.replaceAll("/[A-Za-z0-9_-]{32,}(?=/|$)", "/[REDACTED]");
            String port = uri.getPort() < 0 ? "" : ":" + uri.getPort();
            // The whole query is replaced; user info and fragment are never copied into the
            // result.
            String query = uri.getRawQuery() == null ? "" : "?[REDACTED]";
            return scheme + "://" + host + port + path + query;
        } catch (Exception ignored) {
            return "[INVALID_URL]";
        }
    }
}
