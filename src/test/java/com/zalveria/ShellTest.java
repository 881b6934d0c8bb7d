/*
 * Drives the main activity under Robolectric through the AppHost rule and checks the app's start
 * and its shell. Each test calls start(), which waits until the app's source list is non-empty so
 * that pages and playback never race initialisation. The tests cover start-up wiring (favourites
 * playlist, notification channels, first page), tab switching with the back stack in portrait and
 * on the landscape side rail, the drawer, the theme dialog, the mini player's visibility against
 * playback and pages, and the failure toast shown once per result. Most interaction goes through
 * host.click by visible text; tap() is used where a touch has to pass through the window's own hit
 * testing.
 */
package com.zalveria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.diag.DiagnosticsPanel;
import app.discover.DiscoverPage;
import app.library.MinePage;
import app.roam.RoamPanel;

import com.zalveria.player.MusicPlayerController;
import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;

/** The app's start and its shell (tabs, back stack, drawer, theme, mini player). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ShellTest {
    @Rule public final AppHost host = new AppHost();

    /**
     * Waits up to 30 s for the app's sources; without this wait, checks on pages, the rule pool or
     * the player could run before App has built them.
     */
    private MainActivity start() {
        host.start();
        assertTrue(host.runUntil(() -> !App.instance.initSources.get().isEmpty(), 30_000));
        return host.activity;
    }

    /** A real tap at the middle of v, dispatched to the window as the touch system does. */
    private void tap(View v) {
        // getLocationInWindow gives window coordinates, so the point below matches what the root
        // view sees. Example: a view at (40, 700) sized 80 x 48 is tapped at x = 80, y = 724.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The event goes to the root rather than to v, so whichever view lies on top at that point
        // receives it; the drawer test relies on this to prove the scrim no longer covers the bar.
        host.root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Same point and the same down time, with the up 50 ms later, so the touch system sees a
        // tap and not a drag.
        host.root().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(300);
    }

    @Test
    public void startInitialisesAppAndShowsDiscover() throws Exception {
        MainActivity a = start();
        App app = App.instance;
        assertTrue(app.initFuture.isDone() && !app.initFuture.isCompletedExceptionally());
        assertEquals("standin", app.rulePool.getEnabledRules().get(0).id);
        assertFalse(app.noSources.get());
        for (Object part : new Object[]{app.repository, app.playbackController, app.session, app.downloader, app.player}) {
            assertNotNull(part);
        }
        // The DAO is queried on a plain background thread; fav.get() blocks the test until that
        // thread returns the playlist name.
        FutureTask<String> fav = new FutureTask<>(() -> app.database.musicDao().getFavoritePlaylist().name);
        new Thread(fav).start();
        assertEquals("Favourites", fav.get());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("playback"));
        assertNotNull(nm.getNotificationChannel("downloads"));
        assertTrue(a.currentPage instanceof DiscoverPage);
        // Discover's content loads after the page appears, so its heading is awaited rather than
        // checked at once.
        assertTrue(host.waitForText("Featured songs", 10_000));
        assertTrue(host.texts().containsAll(List.of("Discover", "Roam", "Mine")));
    }

    @Test
    public void tabsSwitchAndBackPopsThenFinishes() {
        MainActivity a = start();
        host.click("Roam");
        assertTrue(a.currentPage instanceof RoamPanel);
        host.click("Mine");
        assertTrue(a.currentPage instanceof MinePage);
        host.click("Discover");
        // Going back to Discover reuses the page cached at index 0 instead of building a new one.
        assertSame(a.cachedPages[0], a.currentPage);
        // Charts is pushed as a detail page: it adds one back-stack entry and hides the tab bar
        // while it is shown.
        host.click("Charts");
        assertEquals(1, a.backStack.size());
        assertEquals(View.GONE, a.navBar.getVisibility());
        // Back pops that entry, returns to the cached Discover page and shows the bar again.
        a.onBackPressed();
        assertSame(a.cachedPages[0], a.currentPage);
        assertEquals(View.VISIBLE, a.navBar.getVisibility());
        // A landscape tablet gets the side rail, whose tabs switch the same way.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        // Passes the new configuration to the running activity; the assertion below shows the bar
        // is then placed as the first child of the main layout's root.
        host.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertSame(a.navBar, a.mainLayout.root.getChildAt(0));
        host.click("Roam");
        assertTrue(a.currentPage instanceof RoamPanel);
        // With no pushed page left, back finishes the activity instead of switching tabs.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerOpensFromMenuAndScrimOrBackCloseIt() {
        MainActivity a = start();
        host.click("Menu");
        // The open flag and the root's visibility are checked separately, because closing takes
        // effect only after the 500 ms run that follows the scrim click.
        assertTrue(a.slideBar.open);
        assertEquals(View.VISIBLE, a.slideBar.root.getVisibility());
        assertTrue(host.texts().contains("Storage and backup"));
        a.slideBar.scrim.performClick();
        host.run(500);
        assertFalse(a.slideBar.open);
        assertEquals(View.GONE, a.slideBar.root.getVisibility());
        // Opening the drawer over Roam and closing it with back shows that back closes the drawer
        // first, without popping a page or finishing.
        host.click("Roam");
        host.click("Menu");
        assertTrue(a.slideBar.open);
        a.onBackPressed();
        host.run(500);
        assertFalse(a.slideBar.open || a.isFinishing());
        assertTrue(a.currentPage instanceof RoamPanel);
        // With the drawer gone, a tap on the bar reaches the tab under where the scrim was.
        tap(AppHost.find(a.navBar, "Mine"));
        assertTrue(a.currentPage instanceof MinePage);
        host.click("Menu");
        assertTrue(a.slideBar.open);
    }

    @Test
    public void themeSettingRebuildsUiInDark() {
        MainActivity a = start();
        // Colour of the bar under the light theme, compared against the dark colour after the
        // rebuild.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) a.navBar.getBackground()).getColor());
        host.click("Menu");
        host.click("Theme");
        View dark = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Dark");
        ((View) dark.getParent()).performClick();
        host.run(500);
        // The choice is stored under "theme"; after the rebuild the bar has the dark colour,
        // Discover is still the current page and the drawer is closed.
        assertEquals("dark", App.instance.settings.text("theme", "system"));
        assertEquals(0xFF1A1D23, ((ColorDrawable) a.navBar.getBackground()).getColor());
        assertTrue(a.currentPage instanceof DiscoverPage);
        assertFalse(a.slideBar.open);
    }

    @Test
    public void miniPlayerFollowsPlaybackAndHidesOnRoamAndDiagnostics() {
        MainActivity a = start();
        // The visibility of detailPage is what this test follows for the mini player; it stays
        // hidden while nothing plays.
        assertEquals(View.GONE, a.mainLayout.detailPage.getVisibility());
        assertTrue(host.waitForText("Featured songs", 10_000));
        host.click("Play");
        MusicPlayerController player = App.instance.player;
        // The snapshot's shuffle flag is the signal these tests wait on for playback; the first
        // play needs a stream resolved, hence 20 s.
        assertTrue(host.runUntil(() -> player.snapshotState().shuffle, 20_000));
        assertEquals(View.VISIBLE, a.mainLayout.detailPage.getVisibility());
        assertEquals(player.snapshotState().track.title, a.miniPlayerView.titleView.getText().toString());
        host.click("Pause");
        assertTrue(host.runUntil(() -> !player.snapshotState().shuffle, 5_000));
        host.click("Play");
        assertTrue(host.runUntil(() -> player.snapshotState().shuffle, 5_000));
        // Clicking the mini player's current title starts PlayerActivity; Robolectric records the
        // intent instead of launching it, and getNextStartedActivity reads it.
        host.click(a.miniPlayerView.titleView.getText().toString());
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        host.click("Queue");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Roam and a pushed Diagnostics panel hide the mini player; Discover and popping the panel
        // bring it back.
        host.click("Roam");
        assertEquals(View.GONE, a.mainLayout.detailPage.getVisibility());
        host.click("Discover");
        assertEquals(View.VISIBLE, a.mainLayout.detailPage.getVisibility());
        a.pushPage(new DiagnosticsPanel(a, a.styleHelper));
        assertEquals(View.GONE, a.mainLayout.detailPage.getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.mainLayout.detailPage.getVisibility());
    }

    @Test
    public void failedPlaybackNoticeShowsOncePerResult() {
        MainActivity a = start();
        MusicPlayerController player = App.instance.player;
        // The file is never created, so trying to play this track fails.
        String missing = new File(a.getFilesDir(), "missing.wav").getAbsolutePath();
        // A one-track queue built around that missing path.
        List<MusicModels.CanonicalTrack> queue = List.of(new MusicModels.CanonicalTrack("local:missing", "Gone",
                "", "", null, 1000, "", missing, List.of(), 0, false, false, List.of()));
        player.setQueue(queue, 0);
        // Waits until the controller's snapshot carries a result, which here is the failure.
        assertTrue(host.runUntil(() -> player.snapshotState().result != null, 10_000));
        host.run(500);
        // Exactly one toast with the fixed "not available" text has been shown for that result.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Not available right now", ShadowToast.getTextOfLatestToast());
        // The same failed result arriving again (any state change, a UI rebuild) shows nothing new.
        player.notifyStateChanged();
        a.buildUi();
        host.run(500);
        assertEquals(1, ShadowToast.shownToastCount());
        // Setting the queue again produces a new failed result, so a second toast appears: the
        // notice is de-duplicated per result, not per track.
        player.setQueue(queue, 0);
        assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() == 2, 10_000));
    }
}
