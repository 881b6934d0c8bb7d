/*
 * Robolectric tests that drive the app's update check from launch or from the menu through to
 * download, verification and install. Each test picks how the update server answers by writing a
 * mode word to the update-mode file in the directory named by the standin.dir property, waits for
 * AppUpdatePrompt to cache a release, then taps dialogs and checks what the app shows, stores or
 * starts. AppUpdatePrompt's static fields are reset before each test, and the mode file is set
 * back to soft after each mode change and after each test, so no state carries from one test to
 * the next.
 */
package com.zalveria.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.zalveria.App;
import com.zalveria.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The update check from the app's start against the stand-in's manifest and APK. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class UpdateTest {
    @Rule public final AppHost host = new AppHost();

    /** Each test is a new process for the app: its once-per-process check and cached release start empty. */
    @Before
    public void newProcess() throws Exception {
        // AppUpdatePrompt keeps its once-per-process flag and cached release in static fields,
        // which outlive the activity. They are cleared by reflection: checkedThisProcess becomes
        // false and cachedNewRelease becomes null, so a check runs again as in a fresh process.
        for (String name : new String[] {"checkedThisProcess", "cachedNewRelease"}) {
            Field f = AppUpdatePrompt.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.startsWith("checked") ? (Object) false : null);
        }
    }

    /**
     * Runs even when a test fails inside a mode, so a later test never starts in prompt, force,
     * none or bad-sha256 mode.
     */
    @After
    public void soft() throws Exception {
        mode("soft");
    }

    private static void mode(String mode) throws Exception {
        Files.writeString(Paths.get(System.getProperty("standin.dir"), "update-mode"), mode);
    }

    /**
     * Returns the first dialog that is still showing and whose view tree contains the text, or
     * null; closed dialogs are skipped, unlike ever.
     */
    private static Dialog shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppHost.find(d.getWindow().getDecorView(), text) != null) return d;
        }
        return null;
    }

    /** Any dialog shown so far (open or closed) with text, e.g. a progress modal already closed. */
    private static Dialog ever(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (AppHost.find(d.getWindow().getDecorView(), text) != null) return d;
        }
        return null;
    }

    /**
     * Drives the host until such a dialog appears or the 20_000 limit passes; a timeout fails the
     * test here rather than at a later null dereference.
     */
    private Dialog await(String text) {
        host.runUntil(() -> shown(text) != null, 20_000);
        Dialog d = shown(text);
        assertNotNull("no dialog shows " + text, d);
        return d;
    }

    private void tap(Dialog d, String text) {
        // The view holding the text may be a label inside a clickable row or button, so the loop
        // climbs to the first clickable ancestor and clicks that.
        View v = AppHost.find(d.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Launch with a newer release to get (mode in force only until the check has read the manifest). */
    private void launch(String mode) throws Exception {
        // The mode only needs to hold until the manifest is read. Waiting for cachedRelease to be
        // non-null shows that the check has run and found a newer release, and the finally block
        // then restores soft mode. The final run(300) lets any prompt dialog come up.
        mode(mode);
        try {
            host.start();
            assertTrue(host.runUntil(() -> AppUpdatePrompt.cachedRelease() != null, 20_000));
        } finally {
            mode("soft");
        }
        host.run(300);
    }

    private File apk() {
        // The file the download writes; tests use it to check its length or whether it is still
        // there.
        return new File(host.activity.getCacheDir(), "app-update/xx-music.apk");
    }

    private Dialog manualCheck(String expect) {
        host.click("Menu");
        host.click("Check for updates");
        return await(expect);
    }

    @Test
    public void launchSoftShowsBadgeInBothSettingsPages() throws Exception {
        launch("soft");
        // In soft mode the launch check opens no dialog. The new release shows only as a "New
        // v1.0.8" badge, first in the menu and then on the Settings page, which also closes the
        // slide bar.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        host.click("Menu");
        assertTrue(host.texts().toString(), host.texts().contains("New v1.0.8"));
        host.click("Settings");
        assertFalse(host.activity.slideBar.open);
        assertTrue(host.texts().toString(), host.texts().contains("New v1.0.8"));
    }

    @Test
    public void launchPromptLaterSkipsTodayUntilNextProcess() throws Exception {
        launch("prompt");
        Dialog d = await("Later");
        assertTrue(shadowOf(d).isCancelable());
        assertTrue(AppHost.texts(d.getWindow().getDecorView()).contains("v1.0.8 is available (0.0 MB)"));
        AppHost.screenshot("update-dialog", d.getWindow().getDecorView());
        // Ticking the box before Later stores today's date and the version. A second launch in
        // prompt mode then reads the same release but opens no dialog.
        tap(d, "Don't remind me today");
        tap(d, "Later");
        assertFalse(d.isShowing());
        assertEquals(LocalDate.now().toString(), App.instance.settings.text(AppUpdatePrompt.KEY_IGNORED_DATE, ""));
        assertEquals("v1.0.8", App.instance.settings.text(AppUpdatePrompt.KEY_IGNORED_VERSION, ""));
        // Simulates a new process: the static state is cleared and the activity is recreated,
        // while the stored settings stay.
        newProcess();
        mode("prompt");
        try {
            host.controller.recreate();
            host.activity = host.controller.get();
            assertTrue(host.runUntil(() -> AppUpdatePrompt.cachedRelease() != null, 20_000));
        } finally {
            mode("soft");
        }
        host.run(500);
        assertNull(shown("Later"));
    }

    @Test
    public void launchForceCannotBeDismissedAndEndsInVerify() throws Exception {
        launch("force");
        Dialog d = await("Update now");
        // A forced update cannot be cancelled, has no Later button, and ignores Back.
        assertFalse(shadowOf(d).isCancelable());
        assertNull(AppHost.find(d.getWindow().getDecorView(), "Later"));
        assertTrue(AppHost.texts(d.getWindow().getDecorView()).contains("This update is required to keep using the app."));
        d.onBackPressed();
        assertTrue(d.isShowing());
        int before = ShadowDialog.getShownDialogs().size();
        // After the activity is recreated, a new dialog with Update now must appear, so the forced
        // prompt survives recreation.
        host.controller.recreate();
        host.activity = host.controller.get();
        host.runUntil(() -> ShadowDialog.getShownDialogs().size() > before, 10_000);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && AppHost.find(d.getWindow().getDecorView(), "Update now") != null);
        tap(d, "Update now");
        // The download and its failure dialogs have no Cancel button in force mode. The APK file
        // is still non-empty afterwards, so the download completed and a later step failed.
        assertNull(AppHost.find(shown("Downloading update…").getWindow().getDecorView(), "Cancel"));
        Dialog fail = await("Update download failed");
        assertFalse(shadowOf(fail).isCancelable());
        assertNull(AppHost.find(fail.getWindow().getDecorView(), "Cancel"));
        assertTrue(apk().length() > 0);
    }

    @Test
    public void manualCheckShowsErrorWithRetryThenDialogThenLatest() throws Exception {
        launch("soft");
        SSLSocketFactory real = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Builds a TLS context whose trust manager comes from an empty PKCS12 keystore, so every
        // server certificate is rejected and the manual check fails with Couldn't load and Retry.
        // The real factory is restored before Retry is tapped, so the retry reaches the server.
        TrustManagerFactory none = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        none.init(empty);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, none.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        Dialog error;
        try {
            error = manualCheck("Retry");
            assertNotNull(ever("Checking for updates…"));
            assertNotNull(AppHost.find(error.getWindow().getDecorView(), "Couldn't load"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(real);
        }
        tap(error, "Retry");
        tap(await("Update now"), "Later");
        // With mode none the manual check reports the latest version and clears the cached
        // release.
        mode("none");
        try {
            manualCheck("You're on the latest version");
        } finally {
            mode("soft");
        }
        assertNull(AppUpdatePrompt.cachedRelease());
    }

    @Test
    public void downloadChecksSizeAndDigestThenVerifyRefusesUnsignedApk() throws Exception {
        launch("soft");
        tap(manualCheck("Update now"), "Update now");
        assertNotNull(AppHost.find(shown("Downloading update…").getWindow().getDecorView(), "Cancel"));
        Dialog fail = await("Update download failed");
        // The first download reaches full size, matching the release's size, and then fails
        // verification. Its file is deleted here so the next attempt starts fresh.
        assertEquals(AppUpdatePrompt.cachedRelease().size, apk().length());
        tap(fail, "Cancel");
        apk().delete();
        // In bad-sha256 mode the download also fails, and no file is left behind afterwards.
        mode("bad-sha256");
        try {
            tap(manualCheck("Update now"), "Update now");
        } finally {
            mode("soft");
        }
        await("Update download failed");
        assertFalse(apk().exists());
    }

    @Test
    public void cancelledDownloadShowsNothing() throws Exception {
        launch("soft");
        tap(manualCheck("Update now"), "Update now");
        // Cancelling the download ends with no dialog showing, even after 3000 more of run time.
        tap(shown("Downloading update…"), "Cancel");
        host.run(3000);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /**
     * Registers the package info that the shadow package manager returns when the app parses the
     * downloaded APK at that path.
     */
    private void archive(ShadowPackageManager pm, String pkg, Signature cert, long code) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(code);
        info.signatures = new Signature[] {cert};
        pm.setPackageArchiveInfo(apk().getPath(), info);
    }

    /** The host's package manager judges the file as Android would a signed APK. */
    @Test
    public void verifyNeedsSamePackageCertsAndNewerCodeThenInstallsOrAsksPermission() throws Exception {
        launch("soft");
        ShadowPackageManager pm = shadowOf(host.activity.getPackageManager());
        Signature cert = new Signature(new byte[] {1, 2, 3, 4});
        // Gives the installed package the same certificate that the accepted archives carry.
        pm.getInternalMutablePackageInfo("com.zalveria").signatures = new Signature[] {cert};
        pm.setCanRequestPackageInstalls(true);
        // Three archives are refused in turn: a different package, a different certificate, and
        // version code 10007. No install activity is started for any of them.
        archive(pm, "com.other", cert, 10008);
        tap(manualCheck("Update now"), "Update now");
        tap(await("Update download failed"), "Cancel");
        archive(pm, "com.zalveria", new Signature(new byte[] {9}), 10008);
        tap(manualCheck("Update now"), "Update now");
        tap(await("Update download failed"), "Cancel");
        archive(pm, "com.zalveria", cert, 10007);
        tap(manualCheck("Update now"), "Update now");
        tap(await("Update download failed"), "Cancel");
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        // With package, certificate and version code 10008 all matching, the app starts an
        // ACTION_VIEW for a content URI. That URI serves exactly the APK's bytes, while another
        // file name under the same authority gives FileNotFoundException.
        archive(pm, "com.zalveria", cert, 10008);
        tap(manualCheck("Update now"), "Update now");
        host.runUntil(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 20_000);
        Intent install = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        Uri uri = install.getData();
        assertEquals("content://com.zalveria.updates/xx-music.apk", uri.toString());
        try (InputStream in = host.activity.getContentResolver().openInputStream(uri)) {
            assertEquals(apk().length(), in.readAllBytes().length);
        }
        assertThrows(FileNotFoundException.class, () -> host.activity.getContentResolver()
                .openInputStream(Uri.parse("content://com.zalveria.updates/zalveria_settings.json")));

        // When the app may not request installs, it offers Go to settings, which opens the
        // unknown-app-sources screen, and afterwards shows that the update was downloaded and
        // verified.
        pm.setCanRequestPackageInstalls(false);
        tap(manualCheck("Update now"), "Update now");
        tap(await("Go to settings"), "Go to settings");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.activity).getNextStartedActivity().getAction());
        await("Update downloaded and verified");
    }
}
