/*
 * Checks the rule-based source layer after a real app start: pool sync at start, from periodic
 * WorkManager work and by hand; refusals in index and package checks; each method of the standin
 * rule run through the rule engine; network and script limits for a probe rule; and the circuit
 * breaker's ranking, tripping and reset from Diagnostics. start() waits for sources, ok() runs a
 * call on the IO path and asserts success, rule() builds a SourceRule whose scriptSha256 matches
 * its script, and refused() asserts that an exception message carries a given code.
 */
package com.zalveria.source;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Instrumentation;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.diag.DiagTaskRunnable;
import app.diag.DiagnosticsPanel;
import app.result.LoadResult;

import com.zalveria.App;
import com.zalveria.AppHost;
import com.zalveria.source.MusicModels.*;
import com.zalveria.source.rule.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.net.InetAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Sources from the app's start on the stand-in (stubs/server): pool sync, rule methods, breaker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class SourcesTest {
    @Rule public final AppHost host = new AppHost();

    private static final String INDEX = "https://dl.rules-host.example/rules/xx-music/index.json";

    private App start() {
        host.start();
        assertTrue(host.runUntil(() -> !App.instance.initSources.get().isEmpty(), 30_000));
        return App.instance;
    }

    /**
     * On failure the assertion message carries the result's code and detail.
     */
    private <T> T ok(Callable<LoadResult<T>> call) throws Exception {
        LoadResult<T> result = host.io(call);
        assertTrue(result.code + " " + result.detail, result.isSuccess());
        return result.value;
    }

    private static <T> List<String> map(List<T> items, Function<T, String> name) {
        return items.stream().map(name).collect(Collectors.toList());
    }

    /**
     * The hash is computed from the same UTF-8 bytes as the script, so the rule's own hash check
     * passes; each rule offers only search at 128k.
     */
    private static SourceRule rule(String id, int priority, String hosts, String script) throws Exception {
        return new SourceRule(new JSONObject().put("id", id).put("name", id).put("version", 1).put("engineApi", 1)
                .put("priority", priority).put("capabilities", new JSONArray().put("search"))
                .put("qualities", new JSONArray().put("128k")).put("baseUrl", "https://api.music-standin.example")
                .put("hosts", new JSONArray(hosts.split(","))).put("script", script)
                .put("scriptSha256", SourceRule.sha256Hex(script.getBytes(UTF_8))));
    }

    /**
     * fail() throws an AssertionError, which is not an Exception, so a call that is not refused
     * escapes the catch and fails the test; String.valueOf keeps a null message from throwing.
     */
    private static void refused(String code, Callable<?> call) {
        try {
            call.call();
            fail("not refused: " + code);
        } catch (Exception e) {
            assertTrue(e.getMessage(), String.valueOf(e.getMessage()).contains(code));
        }
    }

    /** Android installs the manifest's providers (WorkManager's start-up) just before Application.onCreate;
     * Robolectric does not (AndroidTestEnvironment.installContentProviders stays off), so the test WorkManager
     * is set up at that point instead, and its TestDriver stands in for JobScheduler. */
    @Implements(Instrumentation.class)
    public static class WorkManagerAtStart extends ShadowInstrumentation {
        /**
         * The test WorkManager is set up before onCreate, so App's scheduling at start finds it.
         */
        @Implementation
        public void callApplicationOnCreate(Application app) {
            WorkManagerTestInitHelper.initializeTestWorkManager(app,
                    new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
            app.onCreate();
        }
    }

    /** The pool syncs at start, from the app's periodic work and from Diagnostics' "sync now". */
    @Test
    @Config(shadows = WorkManagerAtStart.class)
    public void poolSyncsAtStartPeriodicallyAndFromDiagnostics() throws Exception {
        App app = start();
        // The local date, compared with the date the pool check stored.
        String today = LocalDate.now().toString();
        RuleStore.SyncMeta meta = app.rulePool.getSyncMeta();
        assertEquals(INDEX, meta.poolUrl);
        assertEquals(today, meta.lastCheckDate);
        assertEquals(10007, app.settings.integer("rule_sync_app_version", 0));
        MusicSourceClient client = (MusicSourceClient) app.initSources.get().get(0);
        // Exactly one client, built on the very rule object the pool lists as enabled.
        assertEquals(1, app.initSources.get().size());
        assertSame(app.rulePool.getEnabledRules().get(0), client.config);
        assertEquals("standin", client.config.id);
        // Each installed rule version is kept as a file named by its fingerprint.
        assertTrue(new File(app.rulePool.versionsDir, client.config.fingerprint + ".json").isFile());

        // Back-dates only lastCheckDate, keeping the other fields, so a run of the periodic worker
        // shows up when the date changes back to today.
        app.rulePool.saveSyncMeta(new RuleStore.SyncMeta(meta.poolUrl, meta.etag, meta.lastSyncAtMs, meta.poolVersion, "2000-01-01"));
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zalveria_silent_rule_sync").get().get(0);
        // The unique work repeats every 7,200,000 ms, that is every two hours.
        assertEquals(7_200_000L, work.getPeriodicityInfo().getRepeatIntervalMillis());
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // Marking constraints and period as met lets the TestDriver run the work on the configured
        // executor.
        driver.setAllConstraintsMet(work.getId());
        driver.setPeriodDelayMet(work.getId());
        assertTrue(host.runUntil(() -> today.equals(app.rulePool.getSyncMeta().lastCheckDate), 20_000));

        RulePoolSync sync = app.playbackController.sourceRules;
        // A manual sync using the stored meta reports one rule and no change.
        RulePoolSync.SyncResult manual = host.io(() -> sync.syncPool(sync.poolUrls(), app.rulePool.getSyncMeta(), false, today, 0));
        assertEquals(Integer.valueOf(1), manual.result.value);
        assertFalse(manual.changed);
        List<String> polls = RequestLogger.snapshot().stream().filter(l -> l.startsWith("sync pool")).collect(Collectors.toList());
        // The last pool poll in the request log ended with 304.
        assertTrue(polls.get(polls.size() - 1).contains("-> 304"));
    }

    /** Index and package checks: https, public hosts and every SHA-256, on the stand-in's real pool. */
    @Test
    public void poolChecksRefuseBadPackages() throws Exception {
        start();
        // A separate sync over its own store in the cache directory, so the mutations below never
        // touch the app's pool.
        RulePoolSync sync = new RulePoolSync(null,
                new RuleStore(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pool")), null, null);
        RulePoolSync.RuleFetcher fetcher = sync.fetcher;
        // Fetches the real index; each mutation below is checked against a fresh parse.
        JSONObject index = new JSONObject(fetcher.fetch(INDEX, "").body);
        JSONObject entry = index.getJSONArray("sources").getJSONObject(0);
        assertEquals("standin", sync.parseIndex(INDEX, index).rules.get(0).id);
        // A 64-character hex value, the shape of a SHA-256 digest.
        String zeros = "0".repeat(64);
        // The changes accumulate: the package hash is removed again so the next check is reached,
        // and the URL changes go on top of the bad script hash.
        entry.put("packageSha256", zeros);
        refused("PACKAGE_SHA256_MISMATCH", () -> sync.parseIndex(INDEX, index));
        entry.remove("packageSha256");
        entry.put("scriptSha256", zeros);
        refused("INDEX_SCRIPT_SHA256_MISMATCH", () -> sync.parseIndex(INDEX, index));
        entry.put("url", "http://dl.rules-host.example/rules/xx-music/standin.rules.json");
        refused("HTTPS_REQUIRED", () -> sync.parseIndex(INDEX, index));
        entry.put("url", "https://127.0.0.1/rules/xx-music/standin.rules.json");
        refused("RULE_PRIVATE_NETWORK", () -> sync.parseIndex(INDEX, index));
        // The test expects a URL on this machine's own host name to be refused as a private
        // network.
        String host = InetAddress.getLocalHost().getHostName();
        refused("RULE_PRIVATE_NETWORK", () -> fetcher.fetch("https://" + host + "/rules/xx-music/index.json", ""));

        JSONObject pack = new JSONObject(fetcher.fetch(INDEX.replace("index", "standin.rules"), "").body);
        JSONObject rule = pack.getJSONArray("sources").getJSONObject(0);
        // An extra newline changes the script bytes, so its stored hash no longer matches.
        rule.put("script", rule.getString("script") + "\n");
        refused("SCRIPT_SHA256_MISMATCH", () -> RuleStore.parsePackage(pack));
    }

    /** Every source method, rule script to stand-in API and back, computed from catalogue.txt. */
    @Test
    public void sourceMethodsRunThroughTheRuleEngine() throws Exception {
        App app = start();
        MusicSourceClient s = (MusicSourceClient) app.initSources.get().get(0);
        assertEquals(List.of("Harbour Lights", "Salt Wind", "Moon Ferry"),
                map(ok(() -> s.search("harbour", 1, "song")).candidates, t -> t.title));
        // Asked for HIGH_320, the rule returns the 128k stream and its URL.
        PlayStream play = ok(() -> s.getPlayStream("t06", Quality.HIGH_320));
        assertEquals(Quality.STANDARD_128, play.quality);
        assertEquals("https://api.music-standin.example/media/t06-128k.wav", play.url);
        assertTrue(ok(() -> s.getLyrics("t02")).rawLrc.contains("[00:16.50]Sand upon the stair"));
        List<ChartSummary> charts = ok(s::getCharts);
        assertEquals(List.of("Hot Songs", "New Releases"), map(charts, c -> c.title));
        assertEquals(7, charts.get(0).trackCount);
        assertEquals(List.of("Glass Orbit", "Satellite Heart", "Quiet Static", "Salt Wind"),
                map(ok(() -> s.getChartDetail("ch-new")).tracks, t -> t.title));
        assertEquals(List.of("Night Drive", "Deep Focus"), map(ok(() -> s.search(1, "")).items, p -> p.title));
        assertEquals(List.of("Paper Lanterns", "Tea at Four", "Rain on Tiles (Instrumental)", "Quiet Static"),
                map(ok(() -> s.getPlaylistDetail("pl-focus")).tracks, t -> t.title));
        ArtistDetail artist = ok(() -> s.getArtistDetail("ar-iron"));
        assertEquals("Iron Meadow", artist.name);
        assertEquals(List.of("Rust and Thunder"), map(artist.albums, a -> a.title));
        assertEquals(List.of("Rust and Thunder", "Engine Night", "Thunder Road (Live)"), map(artist.hotTracks, t -> t.title));
        AlbumDetail album = ok(() -> s.getAlbumDetail("al-paper"));
        assertEquals("Kaze Trio 2020-12-12 3", album.artist + " " + album.releaseDate + " " + album.tracks.size());
        // The rule's validate method, called directly through the rule context, returns the string
        // "true".
        assertEquals("true", host.io(() -> app.ruleContext.callRule(s.config, "validate", new JSONArray())));
        // Running the methods leaves a charts entry in the rule cache and a logged albumDetail
        // request that ended in 200.
        assertTrue(RuleCache.CACHE.keySet().stream().anyMatch(k -> k.startsWith("standin:charts:")));
        assertTrue(RequestLogger.snapshot().stream().anyMatch(l -> l.startsWith("standin albumDetail ") && l.contains("-> 200")));
    }

    /** NetworkGuard refuses other hosts, cleartext and private addresses; scripts see no Java. */
    @Test
    public void rulesStayInTheirHostsAndSandbox() throws Exception {
        App app = start();
        MusicSourceClient probe = new MusicSourceClient(rule("probe", 1, "api.music-standin.example,127.0.0.1",
                "var source = {search: function (u) { return u.charAt(0) == '!' ? eval(u.slice(1)) : [xx.get(u)]; }};"),
                app.ruleContext);
        // Each query must fail with a detail containing the expected text: an unlisted host,
        // cleartext, a private address, Java packages, and the last case, where the detail must
        // mention getClass.
        Map<String, String> cases = Map.of(
                "https://dl.rules-host.example/rules/xx-music/index.json", "RULE_HOST_FORBIDDEN",
                "http://api.music-standin.example/api/charts", "HTTPS_REQUIRED",
                "https://127.0.0.1/api/charts", "RULE_PRIVATE_NETWORK",
                "!java.lang.System.getProperty('user.home')", "\"java\" is not defined",
                "!(function () { try { __host(); } catch (e) { return e.rhinoException.getClass(); } })()", "getClass");
        for (Map.Entry<String, String> c : cases.entrySet()) {
            LoadResult<?> r = host.io(() -> probe.search(c.getKey(), 1, "song"));
            assertTrue(r.detail, !r.isSuccess() && r.detail.contains(c.getValue()));
        }
    }

    /** Rules are validated before install; the breaker ranks sources, cools a failing one down, Diagnostics resets it. */
    @Test
    public void breakerRanksCoolsDownAndResets() throws Exception {
        App app = start();
        // A rule without a search method is refused when added, before it can install.
        SourceRule missing = rule("missing", 90, "api.music-standin.example", "var source = {};");
        refused("MISSING_METHOD:search", () -> host.io(() -> app.rulePool.addRules(new ArrayList<>(List.of(missing)), app.ruleEngine.listener)));
        SourceRule broken = rule("broken", 90, "api.music-standin.example", "var source = {search: function () { throw Error('DOWN'); }};");
        // The broken rule installs, since it has a search method; refreshSources then rebuilds the
        // list with both sources.
        host.io(() -> app.rulePool.addRules(new ArrayList<>(List.of(broken)), app.ruleEngine.listener));
        assertTrue(app.refreshSources());
        List<MusicSource> sources = app.initSources.get();
        CircuitBreaker breaker = app.sourceRegistry;
        Supplier<List<String>> ranked = () -> map(breaker.rankSources(sources, Capability.SEARCH), MusicSource::getSourceId);
        // Before any failure the broken rule ranks first.
        assertEquals(List.of("broken", "standin"), ranked.get());
        // Each search still succeeds from standin, while the broken source's failure count rises
        // by one; after the first failure it drops behind standin.
        for (String q : List.of("harbour", "glass", "rust")) {
            int failures = breaker.state("broken").failures + 1;
            assertTrue(host.io(() -> app.playbackController.search(q, 1, "song")).isSuccess());
            assertTrue(host.runUntil(() -> breaker.state("broken").failures == failures, 10_000));
            if (failures == 1) assertEquals(List.of("standin", "broken"), ranked.get());
        }
        CircuitBreaker.BreakerState state = breaker.state("broken");
        assertEquals("TRIPPED", state.state);
        // After three failures the breaker is TRIPPED, with a cooldown at least four minutes
        // ahead.
        assertTrue(state.cooldownUntil >= System.currentTimeMillis() + 4 * 60_000L);
        // A tripped source is left out of the ranking.
        assertEquals(List.of("standin"), ranked.get());

        DiagnosticsPanel panel = new DiagnosticsPanel(host.activity, host.activity.styleHelper);
        // Runs the Diagnostics task selected by 3; it resets the breaker, and both sources rank
        // again.
        host.io(Executors.callable(new DiagTaskRunnable(panel, app.playbackController, 3)));
        assertEquals("HEALTHY", state.state);
        assertEquals(2, ranked.get().size());
    }
}
