/*
 * Drives the app through its UI to check music downloads end to end: queueing tracks from the
 * chart page, pausing and resuming them as Wi-Fi comes and goes, and managing them on the offline
 * page. Each UI test first calls start, which launches the app, records the download folder in dir
 * and opens the chart. download and row then find views by their text and click them. waitFor
 * polls the host for up to ten seconds. Results are checked through the files in the download
 * folder, the shadowed notification and dialogs, and the server log. One test instead builds h_2
 * directly and checks that the first-frame event reaches a listener.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.video.h_2;

import com.zalveria.App;
import com.zalveria.AppHost;
import com.zalveria.download.AudioDownloadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Downloads and the offline page, on the stand-in's WAV tracks (88 s Moon Ferry, 91 s Engine Night). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class DownloadTest {
    @Rule
    public final AppHost host = new AppHost();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by start from the app's downloader, so it is only valid once start has run.
     */
    private File dir;

    /** Wi-Fi-only downloads; Wi-Fi drops mid-download, "Pause all" on the notification, then both resume (Range) on Wi-Fi. */
    @Test
    public void downloadsTwoTracksAcrossWifiLossAndPauseAll() throws Exception {
        // Wi-Fi stays on here, so both downloads begin at once instead of waiting for a network.
        start(true);
        download("Engine Night");
        download("Moon Ferry");
        File part = new File(dir, "Moon Ferry_44269081e0_320k.wav.part");
        // Busy-waits up to ten seconds for the partial file to hold its first bytes, so Wi-Fi is
        // dropped mid-download rather than before any data has arrived.
        for (long end = System.nanoTime() + 10_000_000_000L; part.length() == 0 && System.nanoTime() < end; ) Thread.onSpinWait();
        host.wifi(false);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The notification id 2042 is the one the service posts under. It is polled because the
        // notification appears asynchronously after Wi-Fi drops.
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(2042) != null));
        Notification note = shadowOf(nm).getNotification(2042);
        assertEquals("Downloading music", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause all", note.actions[0].title.toString());
        // Firing the action's PendingIntent acts as the user tapping "Pause all" on the
        // notification.
        note.actions[0].actionIntent.send();
        // Engine Night may already have finished by now, so COMPLETED is accepted alongside
        // PAUSED. The service must also have stopped.
        assertTrue(waitFor(() -> !host.runs(AudioDownloadService.class)
                && App.instance.downloader.cachedTasks.stream().allMatch(t -> "PAUSED".equals(t.state) || "COMPLETED".equals(t.state))));
        // The size of the partial file at pause time; a correct resume must ask the server for the
        // bytes from exactly this offset.
        long kept = part.length();
        assertTrue(kept > 0);
        host.wifi(true);
        // Requesting the same tracks again resumes their paused tasks.
        download("Moon Ferry");
        download("Engine Night");
        assertTrue(waitFor(() -> new File(dir, "Moon Ferry_44269081e0_320k.wav").isFile() && new File(dir, "Engine Night_83309f9dee_320k.wav").isFile()));
        // The expected size is a 44-byte WAV header plus 2 × 20000 bytes for each of the 88
        // seconds, which is 3,520,044 bytes. Engine Night's 91 seconds give 3,640,044 bytes on the
        // next line.
        assertEquals(44 + 2 * 88 * 20000, new File(dir, "Moon Ferry_44269081e0_320k.wav").length());
        assertEquals(44 + 2 * 91 * 20000, new File(dir, "Engine Night_83309f9dee_320k.wav").length());
        assertTrue(new File(dir, "Moon Ferry_44269081e0_320k.cover.img").length() > 0 && new File(dir, "Engine Night_83309f9dee_320k.cover.img").length() > 0);
        Path log = Path.of(System.getProperty("standin.dir"), "server.log");
        // The server log must show a Range request starting at the kept offset, answered with HTTP
        // 206 Partial Content. This proves the download resumed rather than restarted.
        assertTrue(waitFor(() -> { try { return Files.readString(log).contains("/media/t03-320k.wav bytes=" + kept + "- -> 206"); } catch (Exception e) { return false; } }));
    }

    /** The offline page: pause/resume all and one while waiting for Wi-Fi, then delete, play, export, clear cache, clear list. */
    @Test
    @SuppressWarnings("deprecation")
    public void offlinePageManagesDownloads() throws Exception {
        // With Wi-Fi off, both Wi-Fi-only downloads sit in the waiting state. That is what the
        // page's "Waiting" labels show.
        start(false);
        download("Moon Ferry");
        download("Engine Night");
        // Leaves the chart page so the Mine tab and then its Downloads entry can be reached.
        host.activity.onBackPressed();
        host.click("Mine");
        host.click("Downloads");
        assertTrue(host.waitForText("Waiting", 5000));
        host.click("Pause all");
        // Counts labels rather than checking contains, so both rows must have changed state.
        assertTrue(waitFor(() -> host.texts().stream().filter("Paused"::equals).count() == 2));
        host.click("Resume all");
        assertTrue(waitFor(() -> host.texts().stream().filter("Waiting"::equals).count() == 2));
        row("Moon Ferry", "Pause");
        assertTrue(waitFor(() -> host.texts().contains("Paused")));
        // The paused row's button now reads "Play"; clicking it resumes only this row, which goes
        // back to waiting.
        row("Moon Ferry", "Play");
        assertTrue(waitFor(() -> !host.texts().contains("Paused")));
        host.wifi(true); // downloads waiting for Wi-Fi start now (WAITING_NETWORK -> RUNNING)
        assertTrue(host.waitForText("Downloaded (2)", 10_000));
        row("Engine Night", "Delete");
        // Confirms in the dialog that the row's Delete button opened.
        dialog("Delete");
        assertTrue(host.waitForText("Downloaded (1)", 5000));
        // Deleting a download must remove both the audio file and its cover image.
        assertFalse(new File(dir, "Engine Night_83309f9dee_320k.wav").exists() || new File(dir, "Engine Night_83309f9dee_320k.cover.img").exists());
        File song = new File(dir, "Moon Ferry_44269081e0_320k.wav");
        host.tap(host.root(), "Moon Ferry"); // a local WAV plays to its end at once here: record that it played
        // The queued track must point at the downloaded file, so playback comes from disk and not
        // from the network.
        assertEquals(song.getPath(), App.instance.player.tracks.get(0).localUri);
        boolean[] played = {false};
        // The listener records whether playback ever started, because the short local file may
        // already have ended by the time the check runs.
        App.instance.player.player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) { played[0] |= playing; }
        });
        assertTrue(host.runUntil(() -> played[0], 10_000));
        row("Moon Ferry", "Share");
        // "Share" opens a document picker through startActivityForResult with request code 3203.
        // The test answers it with a file URI in the cache folder, as if the user had picked that
        // file.
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(3203, request.requestCode);
        File chosen = new File(context.getCacheDir(), "chosen.wav");
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The export is done once the chosen file is as long as the downloaded song.
        assertTrue(waitFor(() -> chosen.length() == song.length()));
        host.click("Clear stream cache");
        dialog("Confirm");
        assertTrue(waitFor(() -> "Cache cleared".equals(ShadowToast.getTextOfLatestToast())));
        host.click("Clear downloads");
        dialog("Delete");
        // After "Clear downloads" the list is empty, yet the next line shows the song file is
        // still on disk. Clearing the list leaves downloaded files in place.
        assertTrue(host.waitForText("No downloads yet", 5000));
        assertTrue(song.isFile());
    }

    /** On mobile data a Wi-Fi-only download waits; switching "Download on Wi-Fi only" off in Settings starts it. */
    @Test
    public void switchingWifiOnlyOffStartsWaitingDownload() {
        start(false);
        download("Moon Ferry");
        assertTrue(waitFor(() -> App.instance.downloader.cachedTasks.stream().anyMatch(t -> "WAITING_NETWORK".equals(t.state))));
        host.activity.onBackPressed();
        host.click("Menu");
        // "Settings" is looked up inside the slide bar's root so a match elsewhere on screen is
        // not clicked.
        host.click(host.activity.slideBar.root, "Settings");
        // Clicking the row flips the Wi-Fi-only option off; the waiting task must then start over
        // mobile data and finish.
        host.click("Download on Wi-Fi only");
        assertTrue(waitFor(() -> new File(dir, "Moon Ferry_44269081e0_320k.wav").isFile()));
    }

    /** The export task's class, built by its media3 constructor, hands the first-frame event to the listener. */
    @Test
    public void firstFrameEventReachesListener() {
        Object[] seen = new Object[1];
        VideoRendererEventListener listener = new VideoRendererEventListener() {
            @Override public void onRenderedFirstFrame(Object output, long renderTimeMs) { seen[0] = output; }
        };
        // h_2 is built with a dispatcher bound to a main-looper Handler, the output "surface" and
        // 5L, then run.
        new h_2(new VideoRendererEventListener.EventDispatcher(new Handler(Looper.getMainLooper()), listener), "surface", 5L).run();
        // The dispatcher posts to the main looper, so the listener runs only once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("surface", seen[0]);
    }

    /**
     * Waits up to 20 seconds for the app's first page, then up to 20 more for the chart's tracks.
     * Wi-Fi is turned off before the chart loads when wifi is false. Any failed wait prints every
     * visible text as its message.
     */
    private void start(boolean wifi) {
        host.start();
        dir = App.instance.downloader.getDownloadDir();
        if (!wifi) host.wifi(false);
        assertTrue(host.texts().toString(), host.waitForText("Hot Songs", 20_000));
        host.click("Hot Songs");
        assertTrue(host.texts().toString(), host.waitForText("Moon Ferry", 20_000) && host.waitForText("Engine Night", 1000));
    }

    /** The track's menu on the chart page, then its "Downloads" entry (the app is left running on its own). */
    private void download(String title) {
        row(title, "More actions");
        // Searches the latest dialog, which is the track menu that "More actions" opened.
        View v = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Downloads");
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Climbs from the title view until an ancestor also holds the view with the given description.
     * That ancestor is the track's row, so a button such as "Pause" is clicked on that row and not
     * on another. The host then runs for 300 ms so the click's effects settle.
     */
    private void row(String title, String description) {
        View v = AppHost.find(host.root(), title);
        while (AppHost.find(v, description) == null) v = (View) v.getParent();
        AppHost.find(v, description).performClick();
        host.run(300);
    }

    private void dialog(String text) {
        host.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * All conditions share a ten-second limit; the helper returns false rather than throwing, so
     * the caller's assertTrue reports the timeout.
     */
    private boolean waitFor(BooleanSupplier cond) {
        return host.runUntil(cond, 10_000);
    }
}
