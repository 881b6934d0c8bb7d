/*
 * Enforces where rule scripts may connect and runs their HTTP calls. URL checks reject non-http(s)
 * schemes, cleartext unless the rule allows it, local names and private address literals, while
 * host names are left to the guarded resolvers, which the shared client also uses. execute builds
 * one request from a JSON object and sends it on a client with redirects turned off. It follows up
 * to five redirects itself and repeats the rule's host allowlist and URL checks on every hop. Each
 * hop is logged, and every failure comes back as an {"error": code} string instead of being
 * thrown.
 */
package com.zalveria.source.rule;

import app.ui.ImageLoader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Network policy of the rules (public hosts only, https unless a rule allows cleartext) and the
 * runner of one script HTTP request, with every redirect hop checked again.
 */
public final class NetworkGuard {
    public static final Dns dns = new PrivateNetworkDns(false, Dns.SYSTEM);
    /**
     * Keeps only the IPv4 answers of the system lookup before the private-network guard sees them;
     * validateUrl picks this resolver when ipv4Only is set.
     */
    public static final Dns ipv4Dns = new PrivateNetworkDns(false, host -> Dns.SYSTEM.lookup(host).stream()
            .filter(address -> address instanceof Inet4Address).collect(Collectors.toList()));
    /**
     * Redirects are off so that no hop reaches a host without the per-hop checks in execute; each
     * call derives its own client from this one to add a call timeout.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).dns(dns).build();

    /**
     * Lets execute poll for cancellation without knowing where it comes from; CancelToken combines
     * a flag with the owner thread's interrupt.
     */
    public interface CancelSignal {
        boolean isCancelled();
    }

    public final SourceRule rule;
    public final CancelSignal token;
    public final int timeoutMillis;
    /** The rule method this guard serves, used as the request log label. */
    public String method = "";

    public NetworkGuard(SourceRule rule, CancelToken token, int timeoutMillis) {
        this.rule = rule;
        this.token = token;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Looks only at the current thread's interrupt flag, not at any token, and leaves the flag
     * set.
     */
    public static void checkCancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CANCELLED");
    }

    /** Pool and package hops: https, a public host, and public resolved addresses. */
    public static void validateUrl(String url, boolean ipv4Only) throws IOException {
        // Cleartext is never allowed here. The lookup result is not used; only an exception from
        // the guarded resolver stops the call.
        checkUrl(url, false);
        (ipv4Only ? ipv4Dns : dns).lookup(ImageLoader.normalizeHost(new URL(url).getHost()));
    }

    /** An http(s) URL, https unless cleartext is allowed, on a host that is not private. */
    public static void checkUrl(String url, boolean allowCleartext) throws IOException {
        // SourceRule's own URL check runs first, so its error wins over the scheme and host errors
        // below.
        SourceRule.validateUrl(url);
        URL parsed = new URL(url);
        if (!allowCleartext && !"https".equalsIgnoreCase(parsed.getProtocol())) throw new IOException("HTTPS_REQUIRED");
        if (isPrivateHost(parsed.getHost())) throw new IOException("RULE_PRIVATE_NETWORK");
    }

    /** Local names, for a normalized host. */
    public static boolean isLocalHost(String host) {
        return "localhost".equals(host) || host.endsWith(".localhost") || "local".equals(host) || host.endsWith(".local");
    }

    public static boolean isDebugAllowlisted(String host) {
        return isLocalHost(host) || "::1".equals(host) || host.matches("127(\\.\\d{1,3}){3}");
    }

    /** Local names and private address literals; other names are left to the guarded DNS. */
    public static boolean isPrivateHost(String host) {
        String normalized = ImageLoader.normalizeHost(host);
        // An empty host counts as private.
        if (normalized.isEmpty() || isLocalHost(normalized)) return true;
        // Only hosts made of digits and dots, or holding a colon, are parsed as address literals;
        // ordinary names return false here and are left to the resolver.
        if (!normalized.matches("[0-9.]+") && normalized.indexOf(':') < 0) return false;
        try {
            return isPrivateAddress(InetAddress.getByName(normalized));
        } catch (UnknownHostException e) {
            // A literal that cannot be parsed counts as private.
            return true;
        }
    }

    /** The ranges ImageLoader.checkUrlSafe rejects, IPv4-mapped IPv6 included. */
    public static boolean isPrivateAddress(InetAddress address) {
        // The InetAddress tests cover wildcard, loopback, link-local, site-local and multicast
        // addresses of both families.
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return true;
        byte[] b = address.getAddress();
        // Four bytes is IPv4, which ImageLoader.isPrivateIpv4 checks from offset 0.
        if (b.length == 4) return ImageLoader.isPrivateIpv4(0, b);
        // Matches fc00::/7: masking off the low bit makes both 0xFC and 0xFD equal 0xFC.
        if ((b[0] & 0xFE) == 0xFC) return true;
        // From here the address is IPv6 and counts as public unless it is IPv4-mapped, meaning ten
        // zero bytes and then 0xFF 0xFF (-1 as a signed byte), as in ::ffff:10.0.0.1. For such an
        // address, the embedded IPv4 part at bytes 12 to 15 decides.
        for (int i = 0; i < 10; i++) if (b[i] != 0) return false;
        return b[10] == -1 && b[11] == -1 && ImageLoader.isPrivateIpv4(12, b);
    }

    public static Dns guardedDns(boolean debug, Dns delegate) {
        // A null delegate falls back to the system resolver.
        return new PrivateNetworkDns(debug, delegate == null ? Dns.SYSTEM : delegate);
    }

    public static String error(String code) {
        // quote escapes the code, so a message holding quotes or backslashes still gives valid
        // JSON.
        return "{\"error\":" + JSONObject.quote(code) + "}";
    }

    /** Runs {url, method?, body?, headers?}; returns {status, body, headers, url} or {error}. */
    public String execute(JSONObject request) {
        String url = request.optString("url", "");
        try {
            // The method defaults to GET and is upper-cased, so post is sent as POST.
            String verb = request.optString("method", "GET").toUpperCase(Locale.ROOT);
            Headers.Builder sent = new Headers.Builder();
            JSONObject headers = request.optJSONObject("headers");
            if (headers != null) {
                for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // set replaces any earlier value of the same name, so each JSON key gives
                    // exactly one header.
                    sent.set(key, headers.optString(key));
                }
            }
            String type = sent.get("Content-Type");
            // GET and HEAD carry no body. Any other method sends the body string as UTF-8, typed
            // by the Content-Type header when one was given, and sends an empty body when no body
            // key exists.
            RequestBody body = "GET".equals(verb) || "HEAD".equals(verb) ? null : RequestBody.create(
                    request.optString("body", "").getBytes(StandardCharsets.UTF_8), type == null ? null : MediaType.parse(type));
            // callTimeout limits each hop's call on its own, not the whole redirect chain.
            OkHttpClient client = CLIENT.newBuilder().callTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build();
            // Hop 0 is the first request, so at most five redirects are followed; a redirect on
            // the sixth response leaves the loop and ends in TOO_MANY_REDIRECTS.
            for (int hop = 0; hop <= 5; hop++) {
                if (token.isCancelled()) throw new InterruptedIOException("CANCELLED");
                SourceRule.validateUrl(url);
                // The rule's host allowlist is checked on every hop, so a redirect to a host the
                // rule doesn't list fails with RULE_HOST_FORBIDDEN.
                if (!rule.isHostAllowed(ImageLoader.normalizeHost(new URL(url).getHost()))) {
                    throw new IOException("RULE_HOST_FORBIDDEN");
                }
                checkUrl(url, rule.allowCleartext);
                long started = System.currentTimeMillis();
                try (Response response = client.newCall(new Request.Builder().url(url).headers(sent.build())
                        .method(verb, body).build()).execute()) {
                    int status = response.code();
                    // Every hop is logged, redirects included, with its own status and elapsed
                    // time.
                    RequestLogger.recordRequest(rule.id, method, url, status, System.currentTimeMillis() - started);
                    String location = response.header("Location");
                    // A redirect status with a missing or blank Location is returned as the final
                    // response.
                    if ((status == 301 || status == 302 || status == 303 || status == 307 || status == 308)
                            && location != null && !location.trim().isEmpty()) {
                        // Relative locations resolve against the current hop: from /x/y on a host,
                        // a Location of ../z leads to /z on that same host.
                        url = new URL(new URL(url), location.trim()).toString();
                        // A 303 turns any method but HEAD into a bodiless GET; 301, 302, 307 and
                        // 308 keep the method and body.
                        if (status == 303 && !"HEAD".equals(verb)) {
                            verb = "GET";
                            body = null;
                        }
                        continue;
                    }
                    JSONObject received = new JSONObject();
                    for (String name : response.headers().names()) {
                        // Names are lower-cased and repeated values are joined with a comma and
                        // space, so two Set-Cookie headers become one set-cookie entry.
                        received.put(name.toLowerCase(Locale.ROOT), String.join(", ", response.headers(name)));
                    }
                    // The body goes through SourceRule.readBounded with a limit of 6 MiB
                    // (6,291,456 bytes); url is the final address after all redirects.
                    return new JSONObject().put("status", status)
                            .put("body", SourceRule.readBounded(response.body().byteStream(), 6 * 1024 * 1024))
                            .put("headers", received).put("url", url).toString();
                }
            }
            throw new IOException("TOO_MANY_REDIRECTS");
        } catch (Exception e) {
            // Cancellation takes precedence over whatever error was thrown. Other
            // InterruptedIOExceptions, such as a call timeout, become NETWORK_TIMEOUT, and any
            // other error reports its message or, if it has none, its class name.
            return error(token.isCancelled() ? "CANCELLED" : e instanceof InterruptedIOException ? "NETWORK_TIMEOUT"
                    : e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }
}
