/*
 * Checks settings through the UI. Each test starts the app with AppHost, opens a page through the
 * drawer and taps rows and dialog options. It then reads both the stored value in AppSettings and
 * the live object that value must reach: player quality, cache size, downloader, or the resources'
 * night mode. choose() taps a row and then an option inside the dialog it opens. dialog() first
 * runs the looper for 300 ms, so the newest dialog is showing before its decor view is read.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import app.action.UiHelpers;
import app.diag.DiagnosticsPanel;

import com.zalveria.App;
import com.zalveria.AppHost;
import com.zalveria.data.AppSettings;
import com.zalveria.source.MusicModels;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class SettingsTest {
    @Rule public final AppHost host = new AppHost();

    private AppSettings settings() {
        return App.instance.settings;
    }

    private View dialog() {
        host.run(300);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void choose(String row, String choice) {
        host.click(row);
        // Scoping the click to the dialog matters because the same label, such as "Lossless
        // (FLAC)", can also show on the page beneath as a row summary.
        host.click(dialog(), choice);
    }

    /** Opens the settings page as a user does: drawer menu, then Settings. */
    private SettingsPage2 open() {
        host.click("Menu");
        host.click(host.activity.slideBar.root, "Settings");
        return (SettingsPage2) host.activity.currentPage;
    }

    @Test
    public void settingsRowsSaveAndTakeEffect() {
        host.start();
        open();
        choose("Streaming quality", "Standard (128 kbps)");
        // The choice is stored as the text "128k" under play_quality and also applied to the
        // running player.
        assertEquals("128k", settings().text("play_quality", ""));
        assertEquals(MusicModels.Quality.STANDARD_128, App.instance.player.quality);
        choose("Download quality", "Lossless (FLAC)");
        assertEquals(MusicModels.Quality.LOSSLESS_FLAC, UiHelpers.getDownloadQuality());
        // The row's summary updates to the chosen label.
        assertTrue(host.waitForText("Lossless (FLAC)", 1000));
        choose("Stream cache", "200 MB");
        assertEquals(200, App.instance.session.cacheSizeMb());
        host.click("Download on Wi-Fi only");
        // The fallback true is the opposite of the expected value, so false proves that the toggle
        // wrote the key.
        assertFalse(settings().bool("wifi_only_download", true));
        assertFalse(App.instance.downloader.isWaitingForNetwork());
        host.click("Resume playback on launch");
        assertFalse(settings().bool("auto_resume_queue", true));
        host.click("Translated lyrics");
        host.click("Romanized lyrics");
        assertFalse(settings().bool("lyric_show_translation", true));
        assertTrue(settings().bool("lyric_show_romanization", false));
        choose("Lyrics size", "Large");
        // "Large" stores a scale of 1.15, compared within 0.001 because it is a float.
        assertEquals(1.15f, settings().decimal("lyric_font_scale", 1f), 0.001f);
        assertTrue(host.waitForText("较大", 1000));
        host.click("Local music");
        // A fresh test has no scanned folders, so "Local music" opens the hint dialog rather than
        // a folder list.
        assertNotNull(AppHost.find(dialog(), "No music folders found yet. Scan your local music first."));
        ShadowDialog.getLatestDialog().dismiss();
        host.click("Export backup");
        // Robolectric records the started activity instead of showing a picker, so the test reads
        // the intent it got.
        Intent export = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.getAction());
        host.click("Restore backup");
        // Restore asks for confirmation first; the open-document picker starts only after Confirm.
        host.click(dialog(), "Confirm");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
        host.click("Clear cache");
        host.run(500);
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        // The audio cache is cleared off the main thread, so its toast is detected by the toast
        // count rising by one rather than by reading the latest toast at once.
        int toasts = ShadowToast.shownToastCount();
        host.click("Clear audio cache");
        host.click(dialog(), "Confirm");
        assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() == toasts + 1, 10_000));
        host.click("Equalizer");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        host.click("Check for updates");
        // The update check completes asynchronously, so the test polls for up to 10 s until a
        // dialog offers "Update now".
        assertTrue(host.runUntil(() -> AppHost.find(dialog(), "Update now") != null, 10_000));
        ShadowDialog.getLatestDialog().dismiss();
        choose("Theme", "Dark");
        assertEquals("dark", settings().text("theme", ""));
        int night = host.activity.styleHelper.context.getResources().getConfiguration().uiMode;
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits, which show that Dark
        // reached the configuration of the styleHelper's context.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void drawerRows() {
        host.start();
        host.click("Menu");
        View drawer = host.activity.slideBar.root;
        // A fresh start shows zero favourites and zero local songs in the drawer's summary.
        assertNotNull(AppHost.find(drawer, "0 favourites · 0 local songs"));
        host.click(drawer, "Sound quality");
        host.click(dialog(), "Lossless (FLAC)");
        assertEquals(MusicModels.Quality.LOSSLESS_FLAC, App.instance.player.quality);
        // After the choice, the drawer row shows the short label for that quality.
        assertNotNull(AppHost.find(drawer, UiHelpers.qualityShortLabel(MusicModels.Quality.LOSSLESS_FLAC)));
        host.click(drawer, "Lyrics");
        host.click(dialog(), "Romanized lyrics");
        assertTrue(settings().bool("lyric_show_romanization", false));
        ShadowDialog.getLatestDialog().dismiss();
        host.click(drawer, "Stream cache");
        host.click(dialog(), "Off");
        assertEquals(0, App.instance.session.cacheSizeMb());
        // The drawer's theme row is labelled by the current choice, here "Follow system", and
        // tapping it opens the theme dialog.
        host.click(drawer, "Follow system");
        host.click(dialog(), "Light");
        assertEquals("light", settings().text("theme", ""));
        int night = host.activity.styleHelper.context.getResources().getConfiguration().uiMode;
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void aboutPage() {
        host.start();
        host.click("Menu");
        host.click(host.activity.slideBar.root, "About");
        assertTrue(host.waitForText("Version 1.0.7", 1000));
        host.click("Open source notices");
        assertNotNull(AppHost.find(dialog(), "Open source notices"));
        ShadowDialog.getLatestDialog().dismiss();
        // The badge is looked up again in the activity window once the notices dialog is
        // dismissed.
        View badge = AppHost.find(host.root(), "Version 1.0.7");
        // Six taps leave the About page in place; the seventh opens the diagnostics panel.
        for (int i = 0; i < 6; i++) badge.performClick();
        assertTrue(host.activity.currentPage instanceof AboutPage);
        badge.performClick();
        assertTrue(host.activity.currentPage instanceof DiagnosticsPanel);
    }
}
