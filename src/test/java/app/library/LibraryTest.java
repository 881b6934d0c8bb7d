/*
 * Exercises the Mine tab and its library features through the UI and through the playback
 * repository. The features are favourites, playlists, pasted-list import, recent history, the
 * local-music scan with excluded folders, and heart mode. song finds catalogue tracks by running
 * the app's own search on the host's io thread, once the music sources have loaded. Several tests
 * write data through repo() first and then re-enter the Mine tab, so the page reloads and shows
 * it. field and dialog reach the inputs of the latest dialog.
 */
package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.discover.DetailPage;
import app.offline.OfflinePage;
import app.playback.MusicRepository;
import app.playback.PlayMode;
import app.result.LoadResult;
import app.ui.settings.SettingsPage2;

import com.zalveria.App;
import com.zalveria.AppHost;
import com.zalveria.MediaStoreStandIn;
import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels.CanonicalTrack;
import com.zalveria.source.MusicModels.SearchBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class LibraryTest {
    @Rule
    public final AppHost host = new AppHost();

    private static MusicRepository repo() {
        return App.instance.playbackController;
    }

    /** A stand-in catalogue song found through the app's own search. */
    private CanonicalTrack song(String title) {
        // Searching before the sources have finished loading would find nothing, so this waits up
        // to 30 seconds for at least one source.
        assertTrue(host.runUntil(() -> !App.instance.initSources.get().isEmpty(), 30_000));
        LoadResult<?> r = host.io(() -> repo().search(title, 1, "song"));
        // Only an exact, case-sensitive title match is accepted; otherwise an AssertionError names
        // the missing title.
        for (CanonicalTrack t : ((SearchBundle) r.value).songs) if (t.title.equals(title)) return t;
        throw new AssertionError(title + " not found");
    }

    private View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Depth-first search for the n[0]-th EditText, counting from zero. The counter lives in an
     * array, so each match found in any branch of the recursion counts down the same value. With n
     * = {1}, the first EditText turns 1 into 0 and is passed over (the check uses the old value).
     * The second sees 0 and is returned.
     */
    private static EditText field(View v, int[] n) {
        if (v instanceof EditText && n[0]-- == 0) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText hit = field(((ViewGroup) v).getChildAt(i), n);
            if (hit != null) return hit;
        }
        return null;
    }

    private MinePage openMine() {
        host.start();
        host.click("Mine");
        return (MinePage) host.activity.currentPage;
    }

    @Test
    public void minePageShowsCountsListsAndOpensItsPages() {
        MinePage page = openMine();
        CanonicalTrack salt = song("Salt Wind"), moon = song("Moon Ferry");
        long now = System.currentTimeMillis();
        host.io(() -> {
            repo().trackSupplier.get();
            repo().toggleFavorite(salt);
            repo().toggleFavorite(moon);
            repo().recordPlay(salt.canonicalId, 4);
            repo().createPlaylist("Road trip", "for the car");
            repo().dao.insertPlaylist(new PlaylistEntity("Night Drive", PlaylistEntity.TYPE_COLLECTED, "", "", 0, now, now));
            // The block returns the insert's result because host.io hands back a value. The
            // completed 320k task is what makes Moon Ferry count as downloaded.
            return repo().dao.insertDownloadTask(new DownloadTaskEntity(moon.canonicalId, "320k", "COMPLETED", "", "", 1, 1, "", now));
        });
        // Moving to another tab and back makes Mine reload, so it picks up the rows written above.
        host.click("Discover");
        host.click("Mine");
        // Two favourites, the created "Road trip" plus the collected "Night Drive" as two
        // playlists, and one recorded play.
        assertTrue(host.waitForText("2 favourites · 2 playlists · 1 recent", 10_000));
        assertTrue(host.texts().containsAll(List.of("3 songs", "1 items", "1 songs", "2 songs", "My playlists (1)", "Road trip",
                "for the car", "Saved playlists", "Night Drive")));
        host.click("Menu");
        assertTrue(host.activity.slideBar.open);
        host.activity.onBackPressed();
        host.click("Settings");
        assertTrue(host.activity.currentPage instanceof SettingsPage2);
        host.activity.onBackPressed();
        host.click("Downloads");
        assertTrue(host.activity.currentPage instanceof OfflinePage);
        host.activity.onBackPressed();
        host.click("Favourites");
        assertTrue(host.activity.currentPage instanceof DetailPage);
        assertTrue(host.waitForText("Moon Ferry", 10_000));
        host.activity.onBackPressed();
        host.click("Night Drive");
        assertTrue(host.activity.currentPage instanceof DetailPage);
    }

    @Test
    public void createAndDeletePlaylist() {
        openMine();
        host.click("New playlist");
        // The first EditText in the new-playlist dialog is the name field.
        field(dialog(), new int[]{0}).setText("Rainy days");
        host.click(dialog(), "Confirm");
        assertTrue(host.waitForText("Rainy days", 10_000));
        assertTrue(host.texts().contains("My playlists (1)"));
        // With one playlist on the page, "Delete" resolves to that playlist's button, and the
        // dialog must quote its name.
        host.click("Delete");
        assertTrue(AppHost.texts(dialog()).contains("Delete the playlist \"Rainy days\"?"));
        host.click(dialog(), "Delete");
        assertTrue(host.waitForText("My playlists (0)", 10_000));
        assertFalse(host.texts().contains("Rainy days"));
    }

    @Test
    public void importPastedListMatchesTwoOfThreeAndOpensPlaylist() {
        openMine();
        // Called only to wait until the sources have loaded, so the import below can match songs.
        song("Salt Wind");
        host.click("Import");
        field(dialog(), new int[]{0}).setText("Pasted");
        // Three "title - artist" lines: two are in the catalogue and one is not. The unmatched
        // line must then be listed in the result dialog.
        field(dialog(), new int[]{1}).setText("Salt Wind - Luna Vale\nEngine Night - Iron Meadow\nNo Such Song - Nobody");
        host.click(dialog(), "Start import");
        // Matching searches each line, so the wait allows up to 40 seconds.
        assertTrue(host.runUntil(() -> AppHost.texts(dialog()).contains("Matched 2 of 3 songs"), 40_000));
        assertTrue(AppHost.texts(dialog()).contains("No Such Song - Nobody"));
        host.click(dialog(), "Open \"Pasted\"");
        assertTrue(host.activity.currentPage instanceof DetailPage);
        assertTrue(host.waitForText("Engine Night", 10_000));
        host.activity.onBackPressed();
        assertTrue(host.waitForText("My playlists (1)", 10_000));
    }

    @Test
    public void recentHistoryPlaysRowAndAllThenClears() {
        openMine();
        CanonicalTrack salt = song("Salt Wind"), tea = song("Tea at Four");
        // Records plays of two tracks; the page should then offer "Play all (2)".
        host.io(() -> { repo().recordPlay(salt.canonicalId, 4); repo().recordPlay(tea.canonicalId, 4); return null; });
        MusicPlayerController player = App.instance.player;
        host.click("Recently played");
        assertTrue(host.waitForText("Play all (2)", 10_000));
        RecentSection page = (RecentSection) host.activity.currentPage;
        // Tapping a row makes that track current.
        host.tap(page.recycler, "Salt Wind"); // tracks end within a second here: read the state the tap left
        assertEquals("Salt Wind", player.snapshotState().track.title);
        host.tap(page.recycler, "Play all (2)");
        // "Play all" starts the queue at its first entry, index 0.
        assertEquals(0, player.snapshotState().index);
        host.click("Clear history");
        host.click(dialog(), "Delete");
        assertTrue(host.waitForText("Nothing played yet", 10_000));
    }

    @Test
    public void localScanAsksPermissionSkipsExcludedFolderFiltersAndPlays() {
        openMine();
        // Denying READ_MEDIA_AUDIO makes Refresh ask for it with request code 3101. The grant is
        // then delivered by hand, because Robolectric shows no system prompt; the 0 in the results
        // array is PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        host.click("Local music");
        host.click("Refresh");
        ShadowActivity.PermissionsRequest ask = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(3101, ask.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        host.activity.onRequestPermissionsResult(3101, ask.requestedPermissions, new int[]{0});
        assertTrue(host.waitForText("Morning Talk", 10_000));
        assertTrue(host.texts().containsAll(List.of("Harbour Lights", "Engine Night")));
        // "Jingle" is left out of the scan results even before any folder is excluded.
        assertFalse(host.texts().contains("Jingle"));
        host.click("Choose which folders to scan");
        String talk = new File(MediaStoreStandIn.root(), "Talk").getAbsolutePath();
        // Folder rows in the dialog are labelled with absolute paths, so ticking the Talk folder
        // removes Morning Talk from the list.
        host.click(dialog(), talk);
        host.click(dialog(), "Done");
        assertTrue(host.runUntil(() -> !host.texts().contains("Morning Talk"), 10_000));
        AlbumListController page = (AlbumListController) host.activity.currentPage;
        assertEquals(2, page.tracks.size());
        ((EditText) page.root.getChildAt(1)).setText("engine");
        assertTrue(host.runUntil(() -> !host.texts().contains("Harbour Lights") && page.filtered.size() == 1, 5_000));
        MusicPlayerController player = App.instance.player;
        host.click(page.recycler, "More actions");
        host.click(dialog(), "Add to queue");
        // With nothing playing yet, "Add to queue" makes the added track current.
        assertEquals("Engine Night", player.snapshotState().track.title);
        host.tap(page.recycler, "Engine Night");
        // Tapping the row plays it again, so the queue now holds two entries, and Engine Night
        // stays current.
        assertEquals(2, player.snapshotState().queue.size());
        assertEquals("Engine Night", player.snapshotState().track.title);
        host.click("Choose which folders to scan"); // every folder left out: access is granted, so the plain hint
        host.click(dialog(), new File(MediaStoreStandIn.root(), "Road").getAbsolutePath());
        host.click(dialog(), "Done");
        assertTrue(host.waitForText("Nothing to show right now.", 10_000));
    }

    @Test
    public void heartModePlaysFavouritesOrHeartRecommendations() {
        MinePage page = openMine();
        MusicPlayerController player = App.instance.player;
        song("Salt Wind");
        host.click("Heart mode");
        // Heart mode must begin playback without any favourites, so the wait only checks that some
        // track became current.
        assertEquals(PlayMode.HEART_MODE, player.playMode);
        assertTrue(host.runUntil(() -> player.snapshotState().track != null, 20_000));
        CanonicalTrack tea = song("Tea at Four");
        host.io(() -> repo().toggleFavorite(tea));
        host.click("Discover");
        host.click("Mine");
        // Waits until the page has reloaded with the new favourite, so the next press uses it.
        assertTrue(host.runUntil(() -> page.favoriteTracks.size() == 1, 10_000));
        host.click("Heart mode");
        // With one favourite, heart mode's queue is exactly that favourite.
        assertEquals(List.of("Tea at Four"), player.snapshotState().queue.stream().map(t -> t.title).toList());
    }

    @Test
    public void rescanKeepsLocalFavouritesAndDropsNewlyExcludedFolder() {
        MinePage page = openMine();
        // A first scan, so there is a local track to favourite before the exclusion setting
        // changes.
        LoadResult<List<CanonicalTrack>> first = host.io(() -> repo().trackSupplier.get());
        CanonicalTrack harbour = first.value.stream().filter(t -> t.title.equals("Harbour Lights")).findFirst().get();
        host.io(() -> repo().toggleFavorite(harbour));
        // Excluded folders are semicolon-separated, relative to storage. "Music/None" matches no
        // folder and must not break the scan.
        App.instance.settings.putText("local_excluded_folders", "Music/Talk;Music/None");
        List<CanonicalTrack> again = host.io(() -> repo().trackSupplier.get()).value;
        // The rescan drops the Talk folder's track. Harbour Lights below must still be marked
        // favourite.
        assertEquals(List.of("Engine Night", "Harbour Lights"), again.stream().map(t -> t.title).sorted().toList());
        assertTrue(again.stream().filter(t -> t.title.equals("Harbour Lights")).findFirst().get().favorite);
        host.click("Discover");
        host.click("Mine");
        assertTrue(host.runUntil(() -> page.trackCount == 1, 10_000));
        // The page's counts after re-entering: trackCount 1 and localCount 2.
        assertEquals(2, page.localCount);
    }

    @Test
    public void importReadsListFormsSkipsCommentsAndStoresDuplicatesOnce() {
        openMine();
        song("Salt Wind");
        host.click("Import");
        // One list mixing several line forms: a numbered line with the title in 《》 brackets, a "#"
        // comment, a blank line, a bullet line with an album and a (3:45) duration, and "salt
        // wind" in lower case, which repeats a song. Only the three song lines count as songs, so
        // all three match.
        field(dialog(), new int[]{1}).setText("1. 《Tea at Four》Kaze Trio\n# my list\n\n- Salt Wind - Luna Vale - Harbour Lights (3:45)\nsalt wind");
        host.click(dialog(), "Start import");
        assertTrue(host.runUntil(() -> AppHost.texts(dialog()).contains("Matched 3 of 3 songs"), 40_000));
        // No name was typed in the first field, so the playlist gets the default name "Imported
        // playlist".
        PlaylistEntity made = host.io(() -> repo().getUserPlaylists().get(0));
        assertEquals("Imported playlist", made.name);
        // The duplicate "salt wind" is stored once, so the playlist holds two tracks in the order
        // they were first listed.
        assertEquals(List.of("Tea at Four", "Salt Wind"),
                host.io(() -> repo().dao.getTracksInPlaylist(made.id)).stream().map(t -> t.title).toList());
    }
}
