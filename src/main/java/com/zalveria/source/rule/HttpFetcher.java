/*
 * Fetches a rule package with an OkHttp GET and follows redirects by hand, so NetworkGuard checks
 * every hop before it is requested. fetch builds a client with automatic redirects turned off and
 * makes at most six requests. It resolves each Location header against the current URL. It returns
 * a RulePoolSync.HttpResponse that holds the body, the status and the ETag.
 */
package com.zalveria.source.rule;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp 规则拉取器：手动处理 3xx、本地守卫、仅 GET /
 * If-None-Match。
 */
public final class HttpFetcher implements RulePoolSync.RuleFetcher {

    /** true 时仅用 IPv4 DNS 解析。 */
    public final boolean ipv4Only;

    public HttpFetcher() {
        ipv4Only = false;
    }

    @Override
    public final RulePoolSync.HttpResponse fetch(String sourceUrl, String etag) throws IOException {
        String current = sourceUrl;
        // A new client is built on each call. Redirects are off so that the loop below, not
        // OkHttp, decides whether each target URL may be requested.
        OkHttpClient client = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .dns(ipv4Only ? NetworkGuard.ipv4Dns : NetworkGuard.dns)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        // redirect runs from 0 to 5, so at most six requests go out: the first one plus five
        // redirects. A redirect on the sixth response ends the loop with TOO_MANY_REDIRECTS.
        for (int redirect = 0; redirect <= 5; redirect++) {
            NetworkGuard.checkCancelled();
            NetworkGuard.validateUrl(current, ipv4Only);
            Request.Builder builder = new Request.Builder()
                    .url(current)
                    .get()
                    .header("User-Agent",
                            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Mobile Safari/537.36 ZalveRia/1.0")
                    .header("Accept", "application/json");
            // The conditional header is sent only on the first request (redirect == 0). Redirected
            // hops are always sent without it.
            if (etag != null && !etag.isEmpty() && redirect == 0) {
                builder.header("If-None-Match", etag);
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                int status = response.code();
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    String location = response.header("Location");
                    if (location == null || location.trim().isEmpty()) {
                        throw new IOException("EMPTY_REDIRECT_LOCATION");
                    }
                    // Location may be relative, so it is resolved against current. A value such as
                    // ../pool.json becomes an absolute URL, and the next pass validates it again.
                    current = new URL(new URL(current), location.trim()).toString();
                    continue;
                }
                if (status == 304) {
                    // With 304 the body is left empty; the status and any new ETag are still
                    // returned.
                    return new RulePoolSync.HttpResponse("", 304, response.header("ETag"));
                }
                // Every other status, errors included, is read as a body and returned with its
                // code, and the caller judges it.
                String body = RulePoolSync.readPackageBody(response.body());
                return new RulePoolSync.HttpResponse(body, status, response.header("ETag"));
            }
        }
        throw new IOException("TOO_MANY_REDIRECTS");
    }
}
