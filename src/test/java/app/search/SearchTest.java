/*
 * Drives the search panel through AppHost as a user would. open() starts the app, waits until the
 * app's sources are loaded and taps the search hint; each test then types queries, taps results
 * and swipes the pager between tabs. It checks the texts on screen, the player's queue and the
 * panel's per-tab state (selectedTab, tabStates, nextPage). The second test trips and clears the
 * source manager's breaker so that page loads fail and then succeed on Retry.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import app.discover.DetailPage;

import com.zalveria.App;
import com.zalveria.AppHost;
import com.zalveria.source.CircuitBreaker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class SearchTest {
    @Rule
    public final AppHost host = new AppHost();

    private SearchPanel open() {
        host.start();
        // Polls for up to 60 s, so the search hint is tapped only once initSources holds at least
        // one source.
        assertTrue(host.runUntil(() -> !App.instance.initSources.get().isEmpty(), 60_000));
        host.click("Search songs, artists, albums");
        // The tap replaces the activity's current page, so this cast throws ClassCastException if
        // the hint opened anything but the search panel.
        return (SearchPanel) host.activity.currentPage;
    }

    private void swipe(SearchPanel p, float dx) {
        // A positive dx drags right, back to the previous tab (swipe(p, 200) goes from tab 1 to
        // 0), and a negative dx goes forward. run(500) lets the pager settle before selectedTab is
        // read.
        p.pager.beginFakeDrag();
        p.pager.fakeDragBy(dx);
        p.pager.endFakeDrag();
        host.run(500);
    }

    private String playing() {
        // Reads the title of the current track from the player's snapshot, so a test can see which
        // track a tap started.
        return App.instance.player.snapshotState().track.title;
    }

    @Test
    public void searchesTabsAndHistory() throws Exception {
        SearchPanel p = open();
        assertTrue(host.texts().containsAll(List.of("Trending", "Coldplay")));
        p.input.setText("luna");
        // Fires the keyboard's search action directly; later queries tap the "Search" button, so
        // the test covers both paths.
        p.input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.waitForText("Best match", 15_000));
        assertTrue(host.texts().containsAll(List.of("Luna Vale", "Original (6)", "Salt Wind", "Luna Vale · 2023-10-20")));
        host.screenshot("search-luna");
        // Scoping the lookup to pages[0] keeps find from matching a view with the same text on
        // another page of the pager.
        host.click(p.pages[0].pageRoot, "Glass Orbit");
        assertTrue(host.waitForText("Synths, satellites and late-night radio.", 15_000));
        assertTrue(host.activity.currentPage instanceof DetailPage);
        host.click("Back");
        host.click("View all songs");
        // "View all songs" moves the pager to tab 1.
        assertEquals(1, p.selectedTab);
        host.click("Play all (6)");
        // "Play all (6)" queues exactly the six tracks its label counts.
        assertEquals(6, App.instance.player.tracks.size());
        swipe(p, 200);
        assertEquals(0, p.selectedTab);
        p.input.setText("thunder");
        host.click("Search");
        assertTrue(host.waitForText("Thunder Road (Live)", 15_000));
        // The earlier query's "Best match" section must be gone once the new results show.
        assertFalse(host.texts().contains("Best match"));
        swipe(p, -200);
        assertTrue(host.waitForText("Play all (3)", 15_000));
        assertEquals(1, p.selectedTab);
        // The "Original (2)" filter narrows tab 1, so the live version drops out of that page's
        // texts.
        host.click(p.pages[1].pageRoot, "Original (2)");
        assertFalse(AppHost.texts(p.pages[1].pageRoot).contains("Thunder Road (Live)"));
        // tap, not click: the title is read before the looper runs on, so the tap itself must have
        // set the playing track.
        host.tap(p.pages[1].pageRoot, "Engine Night");
        assertEquals("Engine Night", playing());
        host.click(p.pages[1].pageRoot, "More actions");
        // The dialog's own decor view is read, since host.texts() walks only the activity window.
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Play next"));
        ShadowDialog.getLatestDialog().dismiss();
        p.input.setText("a");
        host.click("Search");
        // Query "a" fills a first page of 10 tracks. Scrolling 3000 px reaches the list's end and
        // loads the next page, giving 12.
        assertTrue(host.runUntil(() -> p.tabStates[1].tracks.size() == 10, 15_000));
        p.pages[1].pageList.scrollBy(0, 3000);
        assertTrue(host.runUntil(() -> p.tabStates[1].tracks.size() == 12, 15_000));
        host.click("Close");
        // Tapping a trending entry runs it as a query and puts its text in the input.
        host.click("Coldplay");
        assertTrue(host.waitForText("No results", 15_000));
        assertEquals("Coldplay", p.input.getText().toString());
        host.click("Close");
        assertTrue(host.waitForText("Recent searches", 5_000));
        // Every query of this test, whether typed or tapped, is now in the history; containsAll
        // does not check their order.
        assertTrue(host.texts().containsAll(List.of("Coldplay", "a", "thunder", "luna")));
        host.click("Clear");
        assertTrue(host.runUntil(() -> !host.texts().contains("Recent searches"), 5_000));
        host.click("Back");
        assertTrue(host.texts().contains("Search songs, artists, albums"));
    }

    /** The source's breaker is tripped to make its loads fail, then cleared before each retry. */
    @Test
    public void retriesFailedPagesAndDropsStaleReplies() throws Exception {
        SearchPanel p = open();
        p.input.setText("luna");
        host.click("Search");
        // The second query is sent before the first one's reply arrives. Waiting 3 s below and
        // finding no "Best match" shows that the late reply for "luna" never replaced the "moon"
        // results.
        p.input.setText("moon");
        host.click("Search");
        assertTrue(host.waitForText("Moon Ferry", 15_000));
        host.run(3000);
        assertFalse(host.texts().contains("Best match"));
        CircuitBreaker breaker = App.instance.playbackController.sourceManager;
        p.input.setText("a");
        host.click("Search");
        // The breaker is tripped after the query and before the Songs tab opens, so that tab's
        // load fails and shows Retry.
        breaker.recordFailure("standin", 7, 5);
        host.click(p.tabBar, "Songs");
        assertTrue(host.waitForText("Retry", 15_000));
        breaker.recordSuccess(5, "standin");
        host.click("Retry");
        assertTrue(host.runUntil(() -> p.tabStates[1].tracks.size() == 10, 15_000));
        // Tripped again before scrolling, so only the second page fails; the first 10 tracks stay
        // and the inline error appears.
        breaker.recordFailure("standin", 7, 5);
        p.pages[1].pageList.scrollBy(0, 3000);
        assertTrue(host.waitForText("Couldn't load more: Not available right now", 15_000));
        breaker.recordSuccess(5, "standin");
        host.click("Retry");
        assertTrue(host.runUntil(() -> p.tabStates[1].tracks.size() == 12, 15_000));
        // The failed attempt did not move nextPage; after the retry it stands at 2.
        assertEquals(2, p.tabStates[1].nextPage);
    }
}
