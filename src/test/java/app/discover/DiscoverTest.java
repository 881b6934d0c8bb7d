/*
 * Robolectric tests that walk the Discover tab and the pages it opens: feed load states, daily
 * picks, charts, the playlist square, playlist, album and artist detail pages, stored playlists
 * and the track menu. Most tests start the app, wait for the Hot Songs section, then tap rows and
 * buttons found by their text. They check the player's queue and index, page kinds and item
 * counts. Some feed results in by hand through DiscoverFeedRunnable and PlaybackErrorTask, or set
 * page fields directly, to reach error, empty and stale-request states.
 */
package app.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.playback.PlayMode;
import app.result.LoadResult;
import app.search.SearchPanel;
import app.ui.SheetContent;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.AppHost;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Fixes the screen at 360 by 760 dp and uses native graphics for rendering.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class DiscoverTest {
    @Rule public final AppHost host = new AppHost();

    /** Loads the native graphics runtime on the main thread before cover decoding can on another. */
    @Before
    public void nativeGraphicsOnMain() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    private DiscoverPage discover() {
        host.start();
        // Slot 0 of the activity's page cache holds the Discover page.
        DiscoverPage page = (DiscoverPage) host.activity.cachedPages[0];
        // On a timeout the failure message is the state dump below, which shows why the feed never
        // came.
        assertTrue(state(page), host.waitForText("Hot Songs", 30_000));
        return page;
    }

    /** The feed's load state and the source's health, for a feed that does not come. */
    static String state(DiscoverPage p) {
        App a = App.instance;
        // One line holding the request id, the flags, the error code, login and source counts, and
        // the feed's daily/chart/playlist sizes or nofeed. It then lists each registered source's
        // state, failure count and last error.
        return "req=" + p.requestId + " ready=" + p.ready + " loading=" + p.loading + " err=" + (p.emptyState == null ? null : p.emptyState.code)
                + " logged=" + p.isLoggedIn() + " src=" + a.initSources.get().size() + " noSrc=" + a.noSources.get()
                + (p.feed == null ? " nofeed" : " d/c/p=" + p.feed.dailyPreview.size() + "/" + p.feed.charts.size() + "/" + p.feed.featuredPlaylists.size())
                + a.sourceRegistry.states.entrySet().stream().map(e -> " " + e.getKey() + ":" + e.getValue().state + "/" + e.getValue().failures
                + "/" + e.getValue().lastError).reduce("", String::concat);
    }

    private Object page() {
        return host.activity.currentPage;
    }

    private boolean shows(String text) {
        return AppHost.find(host.root(), text) != null;
    }

    /** The track row showing title, to reach its heart or "More actions". */
    private View row(String title) {
        View v = AppHost.find(((SheetContent) page()).getContainer(), title);
        assertNotNull(title, v);
        while (AppHost.find(v, "More actions") == null) v = (View) v.getParent();
        return v;
    }

    private View sheet() {
        // Gives the bottom sheet 300 ms to appear before the latest dialog is read.
        host.run(300);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void pull(View v) {
        // Drags downward at x 100 from y 50 to 500. The moves come at y 80, 140 and onward in 60
        // px steps up to 500, eight in all, each timed y ms after the down, and the up comes at
        // 600 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 80; y <= 500; y += 60) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    private static MusicPlayerController player() {
        return App.instance.player;
    }

    @Test
    public void feedStatesAndReloads() throws Exception {
        host.start();
        DiscoverPage page = (DiscoverPage) host.activity.cachedPages[0];
        // Right after start the page must already be ready or hold a feed, before any network
        // answer.
        assertTrue("skeleton first", page.ready || page.feed != null);
        assertTrue(state(page), host.waitForText("Hot Songs", 30_000));
        host.screenshot("discover");
        assertTrue(shows(page.feed.featuredPlaylists.get(0).title) && shows("Featured songs") && shows("Satellite Heart - Luna Vale"));
        // A failed load on an empty page shows the error with Retry; Retry loads the feed again.
        page.feed = null;
        // Passing the page's current requestId makes this failure count as the latest answer; with
        // the feed cleared, the error takes over the whole page.
        new DiscoverFeedRunnable(page, page.requestId, LoadResult.failure(2), false, 0, false).run();
        assertTrue(shows("Couldn't load") && !shows("Hot Songs"));
        host.click("Retry");
        assertTrue(host.waitForText("Hot Songs", 20_000));
        // An empty feed shows "Nothing here"; its Refresh loads again.
        new DiscoverFeedRunnable(page, page.requestId, LoadResult.success(new MusicModels.DiscoverFeed(null, null, null, null)),
                false, 0, false).run();
        // A feed whose parts are all null counts as empty.
        assertTrue(shows("Nothing here"));
        host.click("Refresh");
        assertTrue(host.waitForText("Hot Songs", 20_000));
        // Pull to refresh loads anew.
        int before = page.requestId;
        pull(page.loadingView);
        // A pull starts exactly one new request.
        assertTrue(host.runUntil(() -> page.requestId == before + 1 && !page.loading, 20_000));
        assertTrue(shows("Hot Songs"));
        // A favourite changes the state version: coming back to Discover reloads it.
        host.click("Daily picks");
        assertTrue(host.runUntil(() -> page() instanceof DailyPage && !((DailyPage) page()).tracks.isEmpty(), 20_000));
        MusicModels.CanonicalTrack first = ((DailyPage) page()).tracks.get(0);
        var repo = App.instance.playbackController;
        long i0 = repo.interactionCounter.get();
        host.tap(row(first.title), "Favourite");
        // Waits for the interaction counter to grow by at least two before favourites are read on
        // the io thread.
        assertTrue(host.runUntil(() -> repo.interactionCounter.get() >= i0 + 2, 10_000));
        assertEquals(first.canonicalId, host.io(repo::getFavoriteTracks).get(0).canonicalId);
        int beforeBack = page.requestId;
        host.click("Back");
        // After the favourite, going Back to Discover starts exactly one new load.
        assertTrue(host.runUntil(() -> page.requestId == beforeBack + 1 && !page.loading, 20_000));
    }

    @Test
    public void feedLinks() {
        DiscoverPage page = discover();
        View discover = page.root;
        host.tap(discover, "Daily picks");
        assertTrue(page() instanceof DailyPage);
        host.click("Back");
        host.tap(discover, "Roam");
        // Roam switches to tab 1 instead of opening a page.
        assertEquals(1, host.activity.currentTab);
        host.click("Discover");
        host.tap(discover, "Playlists");
        assertTrue(page() instanceof PlaylistPage);
        host.click("Back");
        host.tap(discover, "Charts");
        assertTrue(page() instanceof ChartsPage);
        host.click("Back");
        host.click("Search songs, artists, albums");
        assertTrue(page() instanceof SearchPanel);
        // popPage leaves search without a tap on Back.
        host.activity.popPage();
        host.click("Menu");
        assertTrue(host.activity.slideBar.open);
        host.activity.slideBar.close();
        host.run(500);
        MusicModels.PlaylistSummary card = page.feed.featuredPlaylists.get(0);
        host.click(card.title);
        assertTrue(host.runUntil(() -> page() instanceof DetailPage && !((DetailPage) page()).tracks.isEmpty(), 20_000));
        // A featured card opens the detail page for the card's own id.
        assertEquals(card.id, ((DetailPage) page()).itemId);
        host.click("Back");
        host.click("Hot Songs");
        assertTrue(host.runUntil(() -> page() instanceof DetailPage && ((DetailPage) page()).tracks.size() == 7, 20_000));
        // Kind 3 is the chart kind under ErrorCodes.ordinalOf, and this chart has seven tracks.
        assertEquals(3, ((DetailPage) page()).kind);
        host.click("Back");
        // The daily pager: a row plays the preview from its index, Play plays it from 0.
        List<MusicModels.CanonicalTrack> daily = page.feed.dailyPreview;
        host.tap(host.root(), daily.get(1).title);
        // Tapping the second daily row queues the whole preview list, starting at index 1.
        assertEquals(daily, player().tracks);
        assertEquals(1, player().currentIndex);
        host.tap(host.root(), "Play");
        assertEquals(0, player().currentIndex);
        host.tap(row(daily.get(0).title), "More actions");
        assertNotNull(AppHost.find(sheet(), "Play next"));
        ShadowDialog.getLatestDialog().dismiss();
        // The refresh chip swaps in a new daily preview.
        int loads = page.pendingLoads;
        host.click("Refresh");
        // Refresh raises pendingLoads at once, before any answer. The wait then compares list
        // identity, so any new list passes.
        assertEquals(loads + 1, page.pendingLoads);
        assertTrue(host.runUntil(() -> page.feed.dailyPreview != daily, 20_000));
        assertTrue(shows(page.feed.dailyPreview.get(0).title));
    }

    @Test
    public void dailyPage() {
        DiscoverPage discover = discover();
        host.tap(discover.root, "Daily picks");
        DailyPage page = (DailyPage) page();
        assertTrue(host.runUntil(() -> !page.tracks.isEmpty(), 20_000));
        List<MusicModels.CanonicalTrack> tracks = page.tracks;
        assertTrue(host.waitForText("Play all (" + tracks.size() + ")", 5_000));
        host.tap(host.root(), "Play all (" + tracks.size() + ")");
        assertEquals(tracks, player().tracks);
        assertEquals(0, player().currentIndex);
        host.tap(host.root(), tracks.get(2).title);
        assertEquals(2, player().currentIndex);
        host.tap(row(tracks.get(0).title), "More actions");
        assertNotNull(AppHost.find(sheet(), "View album · " + tracks.get(0).album));
        ShadowDialog.getLatestDialog().dismiss();
        host.click("Refresh");
        // The refresh counts as done when tracks is a new list and the loader has stopped
        // refreshing.
        assertTrue(host.runUntil(() -> page.tracks != tracks && !page.loader.refreshing, 20_000));
        assertTrue(shows(page.tracks.get(0).title));
        host.click("Back");
        // Back destroys the daily page, so a late SettingWriteTask result for that page returns
        // early.
        assertTrue(page() == discover && page.destroyed);
    }

    @Test
    public void chartsPage() {
        DiscoverPage discover = discover();
        host.tap(discover.root, "Charts");
        ChartsPage page = (ChartsPage) page();
        assertTrue(host.waitForText("New Releases", 20_000));
        assertTrue(shows("每周更新") && shows("Quiet Static - Luna Vale"));
        pull(page.loader);
        // The pull sets refreshing at once, before the reload ends.
        assertTrue(page.loader.refreshing);
        assertTrue(host.runUntil(() -> !page.loader.refreshing, 20_000));
        host.click("New Releases");
        assertTrue(host.waitForText("Play all (4)", 20_000));
        assertTrue(shows("Quiet Static") && shows("每周更新"));
        host.click("Back");
        // Back from the chart's detail returns to the same ChartsPage instance.
        assertTrue(page() == page);
        host.click("Back");
        assertTrue(page() == discover);
    }

    @Test
    public void playlistSquare() {
        DiscoverPage discover = discover();
        host.tap(discover.root, "Playlists");
        PlaylistPage page = (PlaylistPage) page();
        // At two playlists a page, three items with hasMore false means both pages were loaded.
        assertTrue(host.runUntil(() -> !page.loading && page.items.size() == 3 && !page.hasMore, 20_000)); // two a page
        host.click("轻音乐");
        // Each tag loads its own list: tag 2 holds one playlist and tag 1 holds two.
        assertTrue(host.runUntil(() -> !page.loading && page.selectedTab == 2 && page.items.size() == 1, 20_000));
        host.click("流行");
        assertTrue(host.runUntil(() -> !page.loading && page.selectedTab == 1 && page.items.size() == 2, 20_000));
        host.click("All"); // the grid can't scroll: the shown page itself asks for the next
        assertTrue(host.runUntil(() -> !page.loading && page.items.size() == 3 && !page.hasMore, 20_000));
        host.click("Deep Focus");
        assertTrue(host.waitForText("Tea at Four", 20_000));
    }

    private DetailPage detail(int tracks) {
        assertTrue(host.runUntil(() -> page() instanceof DetailPage && ((DetailPage) page()).tracks.size() == tracks
                && !((DetailPage) page()).loading, 20_000));
        return (DetailPage) page();
    }

    private static <T extends View> T first(View v, Class<T> type) {
        // Searches depth-first, parent before children, and returns null when no view of the type
        // exists.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = first(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Opens the playlist square from Discover, then the titled playlist, and waits for its track
     * count.
     */
    private DetailPage fromSquare(DiscoverPage discover, String title, int tracks) {
        host.tap(discover.root, "Playlists");
        assertTrue(host.waitForText(title, 20_000));
        host.click(title);
        return detail(tracks);
    }

    @Test
    public void detailPages() throws Exception {
        DiscoverPage discover = discover();
        DetailPage focus = fromSquare(discover, "Deep Focus", 4);
        // Kind 1 is the online playlist kind under ErrorCodes.ordinalOf.
        assertEquals(1, focus.kind);
        host.tap(host.root(), "Play all (4)");
        assertEquals(focus.tracks, player().tracks);
        // The page's first EditText is its filter box; a text that matches nothing shows the empty
        // state.
        first(focus.rootView, EditText.class).setText("no such song");
        host.run(300);
        assertTrue(AppHost.find(focus.rootView, "Nothing here") != null && AppHost.find(focus.rootView, "Tea at Four") == null);
        first(focus.rootView, EditText.class).setText("");
        host.run(300);
        host.click("Select");
        host.click("Select all");
        assertTrue(shows("4 selected"));
        host.click("Download");
        assertEquals("Added to downloads", ShadowToast.getTextOfLatestToast());
        // Each of the four selected tracks becomes one download task.
        assertTrue(host.runUntil(() -> host.io(() -> App.instance.downloader.getTasks()).size() == 4, 10_000));
        host.click("Cancel selection");
        assertTrue(!focus.selectionMode && shows("Select"));
        // A second playlist, from a Discover card.
        host.click("Back");
        host.click("Back");
        List<MusicModels.PlaylistSummary> cards = discover.feed.featuredPlaylists; // one card at night (23-6 h): 轻音乐's
        MusicModels.PlaylistSummary card = cards.get(cards.size() - 1);
        host.click(card.title);
        // At night the last card is pl-night with five tracks; otherwise the last card's playlist
        // has four.
        DetailPage other = detail(card.id.equals("pl-night") ? 5 : 4);
        assertTrue(shows(card.creator) && shows(other.tracks.get(0).title));
        // The artist page and its album strip.
        host.click("Back");
        fromSquare(discover, "Night Drive", 5);
        host.screenshot("detail");
        host.tap(row("Moon Ferry"), "More actions");
        host.tap(sheet(), "View artist · Luna Vale");
        DetailPage artist = detail(6);
        // Opening the artist gives kind 5 with six tracks, then its two albums arrive.
        assertEquals(5, artist.kind);
        assertTrue(host.runUntil(() -> artist.albums.size() == 2, 5_000));
        ((RecyclerView) first(artist.rootView, RecyclerView.class)).scrollToPosition(artist.adapter.getItemCount() - 1);
        host.run(300);
        assertTrue(shows("Albums"));
        host.click("Glass Orbit");
        DetailPage album = detail(3);
        // An album page is kind 4.
        assertEquals(4, album.kind);
        assertTrue(shows("Satellite Heart") && shows("Luna Vale"));
    }

    @Test
    public void storedPlaylists() {
        discover();
        var repo = App.instance.playbackController;
        List<MusicModels.CanonicalTrack> daily = ((DiscoverPage) host.activity.cachedPages[0]).feed.dailyPreview;
        // Sets up data on the io thread: a playlist holding the first two daily tracks, plus the
        // third track as a favourite. The id is kept to check deletion later.
        long id = host.io(() -> {
            long pl = repo.createPlaylist("Road trip", "").id;
            repo.addTrackToPlaylist(pl, daily.get(0));
            repo.addTrackToPlaylist(pl, daily.get(1));
            repo.toggleFavorite(daily.get(2));
            return pl;
        });
        host.click("Mine");
        assertTrue(host.waitForText("Road trip", 10_000));
        host.click("Road trip");
        DetailPage road = detail(2);
        // Kind 2 is the stored playlist kind.
        assertEquals(2, road.kind);
        host.tap(row(daily.get(0).title), "More actions");
        host.tap(sheet(), "Remove from playlist");
        assertTrue(host.runUntil(() -> road.tracks.size() == 1, 10_000));
        assertEquals("Removed from playlist", ShadowToast.getTextOfLatestToast());
        host.click("Delete");
        // The second Delete is the confirmation inside the sheet.
        host.tap(sheet(), "Delete");
        assertTrue(host.runUntil(() -> !(page() instanceof DetailPage), 10_000));
        // After deletion the playlist row is gone from the database.
        assertTrue(host.io(() -> repo.dao.getPlaylistById(id)) == null);
        host.click("Favourites");
        detail(1);
        host.click("Heart mode");
        assertEquals(PlayMode.HEART_MODE, player().playMode);
        // Heart mode plays from the favourites, which here hold only the third daily track.
        assertEquals(daily.get(2).canonicalId, player().tracks.get(0).canonicalId);
    }

    @Test
    public void trackMenu() {
        DetailPage focus = fromSquare(discover(), "Deep Focus", 4);
        // Repeat-one keeps the current song, as Robolectric's audio runs at no fixed pace.
        player().setPlayMode(PlayMode.REPEAT_ONE);
        // A two-track queue playing its first track.
        player().setQueue(focus.tracks.subList(0, 2), 0);
        host.tap(row("Rain on Tiles (Instrumental)"), "More actions");
        host.tap(sheet(), "Play next");
        // Play next places the song right after the current one.
        assertEquals("Rain on Tiles (Instrumental)", player().tracks.get(player().currentIndex + 1).title);
        // Queued just before the current song, it moves behind it and stays in the queue.
        player().setQueue(new ArrayList<>(player().tracks), 2);
        host.tap(row("Rain on Tiles (Instrumental)"), "More actions");
        host.tap(sheet(), "Play next");
        // Still three tracks, since the song was moved, not added again.
        assertEquals(3, player().tracks.size());
        assertEquals("Rain on Tiles (Instrumental)", player().tracks.get(player().currentIndex + 1).title);
        host.tap(row("Quiet Static"), "More actions");
        host.tap(sheet(), "Add to queue");
        // Add to queue appends at the end.
        assertEquals("Quiet Static", player().tracks.get(player().tracks.size() - 1).title);
        host.tap(row("Quiet Static"), "More actions");
        host.tap(sheet(), "Downloads");
        // Downloads from the menu creates a single task.
        assertTrue(host.runUntil(() -> host.io(() -> App.instance.downloader.getTasks()).size() == 1, 10_000));
        host.tap(row("Tea at Four"), "More actions");
        host.tap(sheet(), "Add to playlist");
        assertTrue(host.runUntil(() -> AppHost.find(sheet(), "New playlist") != null, 10_000));
        host.tap(sheet(), "New playlist");
        first(sheet(), EditText.class).setText("Picks");
        host.tap(sheet(), "Confirm");
        // The new playlist named Picks is the only user playlist.
        assertTrue(host.runUntil(() -> host.io(() -> App.instance.playbackController.getUserPlaylists()).size() == 1, 10_000));
        host.tap(row("Tea at Four"), "More actions");
        host.tap(sheet(), "View album · Paper Lanterns");
        // View album opens a kind 4 page titled with the album name.
        assertTrue(host.runUntil(() -> page() instanceof DetailPage && ((DetailPage) page()).kind == 4, 20_000));
        assertEquals("Paper Lanterns", ((DetailPage) page()).title);
        host.click("Back");
        host.tap(row("Tea at Four"), "More actions");
        host.tap(sheet(), "View artist · Kaze Trio");
        // View artist opens a kind 5 page with three tracks.
        assertEquals(5, detail(3).kind);
    }

    @Test
    public void failedAndStaleResults() {
        DiscoverPage discover = discover();
        MusicModels.DiscoverFeed feed = discover.feed;
        // A result of an older request is dropped; a failed reload keeps the feed and only toasts.
        new DiscoverFeedRunnable(discover, discover.requestId - 1, LoadResult.success(new MusicModels.DiscoverFeed(null, null, null, null)),
                false, 0, false).run();
        new DiscoverFeedRunnable(discover, discover.requestId, LoadResult.failure(2), false, 0, false).run();
        assertTrue(discover.feed == feed && shows("Hot Songs"));
        host.run(100);
        // The toast shows UiBuilder's text for code 2, the unavailable category in ErrorCodes.
        assertEquals(UiBuilder.errorMessage(host.activity, LoadResult.failure(2)), ShadowToast.getTextOfLatestToast());
        // The square: a failed first page shows the error; Retry loads page 1 again.
        host.tap(discover.root, "Playlists");
        PlaylistPage square = (PlaylistPage) page();
        assertTrue(host.runUntil(() -> !square.loading && !square.items.isEmpty(), 20_000));
        // A failed next page with cards shown toasts once and is not asked for again at once.
        square.hasMore = true;
        int request = square.requestId;
        new PlaybackErrorTask(square, request, LoadResult.failure(2), true).run();
        host.run(500);
        // Half a second later requestId is unchanged, so the failure did not start a new page
        // request.
        assertEquals(request, square.requestId);
        square.items.clear();
        // With no cards left, the same failure takes over the page.
        new PlaybackErrorTask(square, square.requestId, LoadResult.failure(2), false).run();
        assertTrue(shows("Couldn't load") && !shows("Night Drive"));
        host.click("Retry");
        assertTrue(host.waitForText("Night Drive", 20_000));
        host.click("Back");
        // Charts: a failed load with nothing shown gives the error; Retry reloads.
        host.tap(discover.root, "Charts");
        ChartsPage charts = (ChartsPage) page();
        assertTrue(host.waitForText("New Releases", 20_000));
        charts.charts = Collections.emptyList();
        charts.status = LoadResult.failure(2);
        // Setting an empty chart list and a failed status directly, then redrawing, shows the
        // error view.
        charts.updateContent();
        assertTrue(shows("Couldn't load"));
        host.click("Retry");
        assertTrue(host.waitForText("New Releases", 20_000));
    }
}
