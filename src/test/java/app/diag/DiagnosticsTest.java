/*
 * Robolectric tests of the diagnostics panel, which opens from the About page after seven taps on
 * the version badge. One test subscribes to a rule pool, refreshes it, and imports a rule file
 * through the document picker. It then resets health, probes search and playback, and exports and
 * clears the log. The other test checks that a cleartext pool URL and malformed or foreign rule
 * files are rejected with their error codes. Both use the AppHost rule to start the app and wait
 * for UI text.
 */
package app.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zalveria.App;
import com.zalveria.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class DiagnosticsTest {
    private static final String POOL = "https://pool-mirror.example/rules/xx-music/index.json";

    @Rule
    public final AppHost host = new AppHost();

    /** Drawer, About, then seven quick taps on the version badge. */
    private DiagnosticsPanel open() {
        host.start();
        // Waits up to a minute for the initial sources, since the panel lists them.
        assertTrue(host.runUntil(() -> !App.instance.initSources.get().isEmpty(), 60_000));
        host.activity.showSearchBar();
        host.click("About");
        View badge = AppHost.find(host.root(), "Version 1.0.7");
        // Exactly seven clicks open the panel, which then becomes the activity's current page.
        for (int i = 0; i < 7; i++) badge.performClick();
        DiagnosticsPanel d = (DiagnosticsPanel) host.activity.currentPage;
        assertTrue(host.waitForText("Stand-in Music (standin)", 10_000));
        return d;
    }

    /** Answers the OPEN_DOCUMENT picker (request 3204) with a file holding text. */
    private void importRules(String text) throws Exception {
        File file = new File(host.activity.getCacheDir(), "rules.json");
        Files.writeString(file.toPath(), text);
        host.click("Import JSON");
        ShadowActivity.IntentForResult pick = shadowOf(host.activity).getNextStartedActivityForResult();
        // The picker must be launched with request code 3204 and OPEN_DOCUMENT; the faked result
        // then hands back a file URI pointing at the cached file.
        assertEquals(3204, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(host.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void subscribesImportsProbesAndExports() throws Exception {
        DiagnosticsPanel d = open();
        assertTrue(host.texts().contains("Healthy"));
        d.poolUrlInput.setText(POOL);
        host.click("Subscribe");
        assertTrue(host.waitForText("Synced 1 sources", 15_000));
        // A successful subscribe saves the pool URL in settings.
        assertEquals(POOL, App.instance.settings.text("diag_pool_url", ""));
        // The request log line proves the sync fetched the pool and got status 200.
        assertTrue(host.runUntil(() -> host.texts().stream().anyMatch(t -> t.startsWith("sync pool " + POOL + " -> 200")), 5_000));
        // Clearing the status makes the next wait see only the refresh's own message.
        d.poolStatus.setText("");
        host.click("Refresh pool");
        assertTrue(host.waitForText("Synced 1 sources", 15_000));
        String pkg;
        try (InputStream in = new URL("https://dl.rules-host.example/rules/xx-music/standin.rules.json").openStream()) {
            pkg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Changing the id and the display name makes the import a second source beside the synced
        // one, not a rule with the same id.
        importRules(pkg.replace("\"id\":\"standin\"", "\"id\":\"copy\"").replace("Stand-in Music", "Imported Copy"));
        assertTrue(host.waitForText("Imported Copy (copy)", 15_000));
        host.click("Reset health");
        // Reset health writes this tagged line to the visible log.
        assertTrue(host.waitForText("[diag] circuit_breakers_reset", 5_000));
        d.probeInput.setText("moon");
        host.click("Test search");
        // The probe term moon must yield one song from two candidates.
        assertTrue(host.waitForText("songs=1,candidates=2", 15_000));
        host.click("Test playback");
        assertTrue(host.runUntil(() -> d.probeResult.getText().toString().startsWith("track=Moon Ferry,quality=320k,format=wav"), 15_000));
        host.click("Export log");
        // Export log puts the report on the clipboard and also shows it in a dialog; the test
        // compares the two.
        String report = ((ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report.startsWith("=== HEALTH ===\nstandin state=HEALTHY"));
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(report.trim()));
        ShadowDialog.getLatestDialog().dismiss();
        host.click("Clear logs");
        assertTrue(host.waitForText("No logs yet", 5_000));
        // Tapping the panel's close button returns to the About page with its version badge.
        host.click("关闭诊断面板");
        assertTrue(host.texts().contains("Version 1.0.7"));
    }

    @Test
    public void rejectsBadPoolUrlsAndRuleFiles() throws Exception {
        DiagnosticsPanel d = open();
        d.poolUrlInput.setText("http://pool-mirror.example/rules/xx-music/index.json");
        host.click("Subscribe");
        assertTrue(host.waitForText("Sync failed: HTTPS_REQUIRED", 15_000));
        // The https check fails the sync, and the URL is not saved.
        assertEquals("", App.instance.settings.text("diag_pool_url", ""));
        importRules("{not json");
        assertTrue(host.waitForText("Sync failed: INVALID_RULE_JSON", 15_000));
        importRules("{\"schema\":\"other\",\"version\":1,\"sources\":[]}");
        // Valid JSON with an unexpected schema fails with a different code than unparsable text.
        assertTrue(host.waitForText("Sync failed: SCHEMA_MISMATCH", 15_000));
    }
}
