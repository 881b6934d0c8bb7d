/*
 * Wraps a target object, one argument and an integer action code in a Runnable so that a range of
 * small jobs can be posted or run later. run() switches on the code, casts the target and the
 * argument to the types that case expects, and does one short job. The jobs include opening detail
 * pages, showing track menus, applying loaded lists to controllers that may have been destroyed in
 * the meantime, sending a playback state to listeners, and deleting the stream cache. Some cases
 * post further work to the main thread. Case 25 posts a new ActionRunnable with code 26, so the
 * two cases form a load-then-show chain. A code paired with a target or argument of the wrong type
 * fails with a ClassCastException when run() executes, not when the object is built.
 */
package app.discover;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.SimpleCache;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.download.CoordinatorTask;
import app.download.DownloadManager;
import app.library.AlbumListController;
import app.library.MinePage;
import app.library.PlaylistClickListener;
import app.library.RecentSection;
import app.offline.CacheClearAction;
import app.offline.OfflinePage;
import app.playback.Content;
import app.playback.MusicRepository;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;
import app.player.ui.StreamCacheManager;
import app.result.LoadResult;
import app.roam.RoamPanel;
import app.search.SearchPanel;
import app.ui.UiBuilder;
import app.ui.settings.SettingsPage;
import app.ui.settings.SettingsPage2;
import app.ui.settings.StatsRefresher;

import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs one of several deferred actions, selected by {@code action}, on a target with one argument.
 */
public final class ActionRunnable implements Runnable {

    /**
     * Picks the case in run(). Codes 0 to 28 each have their own case; any other value falls to
     * the default, which treats the target as a MusicPlayerController.
     */
    public final int action;
    /**
     * Holds no type of its own. Each case casts it to the class it needs, so the creator must pair
     * it with the matching action code.
     */
    public final Object target;
    /**
     * Several cases accept null here and replace it or skip the work: 6, 7, 11, 15, 16, 18 and 27.
     * The other cases use it directly.
     */
    public final Object argument;

    /**
     * The action code comes last in the parameters, unlike the field order. Nothing is checked
     * here; a wrong type only shows up when run() casts it.
     */
    public ActionRunnable(Object target, Object argument, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int action = this.action;
        // Loop counter, used only by case 15 when it scans the roam queue.
        int index = 0;
        switch (action) {
            case 0: {
                DiscoverPage page = (DiscoverPage) this.target;
                List tracks = (List) this.argument;
                // Plays the given list, starting from its first entry (index 0).
                UiHelpers.playTracks(page.ui.context, tracks, 0);
                return;
            }
            case 1: {
                DiscoverPage page = (DiscoverPage) this.target;
                MusicModels.ChartSummary chart = (MusicModels.ChartSummary) this.argument;
                // The chart page opens only when the Discover page has a host. Without one the
                // click is dropped without any message.
                HostActivity host = page.host;
                if (host != null) {
                    DetailPage detail = DetailPage.createFromChart(page.ui, host, chart);
                    ((MainActivity) host).pushPage(detail);
                }
                return;
            }
            case 2: {
                PlaylistAdapter adapter = (PlaylistAdapter) this.target;
                MusicModels.PlaylistSummary playlist = (MusicModels.PlaylistSummary) this.argument;
                // Reaches the host through the adapter's owning page, because the adapter itself
                // holds no host.
                DiscoverPage page = adapter.owner;
                HostActivity host = page.host;
                if (host != null) {
                    DetailPage detail = DetailPage.createFromSummary(page.ui, host, playlist);
                    ((MainActivity) host).pushPage(detail);
                }
                return;
            }
            case 3: {
                TrackGroupAdapter adapter = (TrackGroupAdapter) this.target;
                MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) this.argument;
                DiscoverPage page = adapter.owner;
                // Shows the menu for a Discover track row, passing null for both trailing options.
                TrackMenu.showTrackMenu(page.ui, page.host, track, null, null);
                return;
            }
            case 4: {
                PlaylistPage.PlaylistItemAdapter adapter = (PlaylistPage.PlaylistItemAdapter) this.target;
                MusicModels.PlaylistSummary playlist = (MusicModels.PlaylistSummary) this.argument;
                // Same flow as case 2, but the owner is the playlist page's item adapter.
                PlaylistPage page = adapter.owner;
                HostActivity host = page.host;
                if (host != null) {
                    DetailPage detail = DetailPage.createFromSummary(page.ui, host, playlist);
                    ((MainActivity) host).pushPage(detail);
                }
                return;
            }
            case 5: {
                Dialog[] dialogs = (Dialog[]) this.target;
                Runnable next = (Runnable) this.argument;
                // Closes the dialog held in the array first, then runs the chosen follow-up.
                TrackMenu.dismissDialog(dialogs);
                next.run();
                return;
            }
            case 6: {
                AlbumListController controller = (AlbumListController) this.target;
                List tracks = (List) this.argument;
                // Skipped once the controller is destroyed, so a late result does not update a
                // discarded view.
                if (!controller.destroyed) {
                    controller.loading = false;
                    // A null list becomes an empty one, so filtering and rendering never receive
                    // null.
                    if (tracks == null) {
                        tracks = Collections.emptyList();
                    }
                    controller.tracks = tracks;
                    // The filtered list is rebuilt from the new tracks with the current filter, so
                    // a filter set while loading still applies.
                    controller.filtered = UiHelpers.filterTracks(controller.filter, tracks);
                    controller.render();
                }
                return;
            }
            case 7: {
                AlbumListController controller = (AlbumListController) this.target;
                LoadResult result = (LoadResult) this.argument;
                if (!controller.destroyed) {
                    // Both busy flags and the progress indicator are cleared on success and on
                    // failure alike. The list is then rendered once at the end.
                    controller.scanning = false;
                    controller.loading = false;
                    controller.progress.setActive(false);
                    UiBuilder ui = controller.ui;
                    if (result != null && result.isSuccess()) {
                        Object data = result.value;
                        List list;
                        // A successful result with null data counts as zero tracks found.
                        if (data == null) {
                            list = Collections.emptyList();
                        } else {
                            list = (List) data;
                        }
                        controller.tracks = list;
                        controller.filtered = UiHelpers.filterTracks(controller.filter, list);
                        Context context = ui.context;
                        // The count is read after the assignment. For example, a scan that returns
                        // 12 tracks fills local_scan_done with 12.
                        UiHelpers.showToast(context, context.getString(R.string.local_scan_done, Integer.valueOf(controller.tracks.size())));
                    } else {
                        Context context = ui.context;
                        // On failure, including a null result, the previous track list stays and
                        // only the error message is shown.
                        UiHelpers.showToast(context, UiBuilder.errorMessage(context, result));
                    }
                    controller.render();
                }
                return;
            }
            case 8: {
                AlbumListController controller = (AlbumListController) this.target;
                ResolveResult state = (ResolveResult) this.argument;
                if (!controller.destroyed) {
                    // Playback updates are applied only while the controller is still alive.
                    controller.onPlaybackChanged(state);
                }
                return;
            }
            case 9: {
                AlbumListController.TrackAdapter adapter = (AlbumListController.TrackAdapter) this.target;
                MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) this.argument;
                AlbumListController controller = adapter.owner;
                // Opens the menu from a track row in the album list, using the controller's ui and
                // host.
                TrackMenu.showTrackMenu(controller.ui, controller.host, track, null, null);
                return;
            }
            case 10: {
                MinePage page = (MinePage) this.target;
                App app = (App) this.argument;
                // Reads the database directly, then hands the result to the main thread via
                // postToMain.
                PlaylistEntity favoritePlaylist = app.database.musicDao().getFavoritePlaylist();
                if (favoritePlaylist == null) {
                    // If no favorites playlist exists, one is created with the localized name and
                    // the current time, then read back.
                    long currentTimeMillis = System.currentTimeMillis();
                    app.database.musicDao()
                            .ensureFavoritePlaylist(page.factory.context.getString(R.string.mine_favorites), currentTimeMillis);
                    favoritePlaylist = app.database.musicDao().getFavoritePlaylist();
                }
                // The playlist that was found or created goes to a PlaylistClickListener on the
                // main thread.
                AppExecutors.postToMain(new PlaylistClickListener(page, favoritePlaylist, 0));
                return;
            }
            case 11: {
                RecentSection section = (RecentSection) this.target;
                List tracks = (List) this.argument;
                if (!section.destroyed) {
                    // Clears hostReady and stores the tracks (empty when null) before rendering,
                    // and only while the section is alive.
                    section.hostReady = false;
                    section.tracks = tracks == null ? Collections.emptyList() : tracks;
                    section.renderContent();
                }
                return;
            }
            case 12: {
                RecentSection section = (RecentSection) this.target;
                ResolveResult state = (ResolveResult) this.argument;
                if (!section.destroyed) {
                    // Player state is applied only while the section is alive.
                    section.applyPlayerState(state);
                }
                return;
            }
            case 13: {
                RecentSection.RecentAdapter adapter = (RecentSection.RecentAdapter) this.target;
                MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack) this.argument;
                RecentSection section = adapter.owner;
                // Unlike the other menu cases, this one passes the section's listener in the host
                // position.
                TrackMenu.showTrackMenu(section.ui, section.listener, track, null, null);
                return;
            }
            case 14: {
                OfflinePage page = (OfflinePage) this.target;
                App app = (App) this.argument;
                DownloadManager downloads = app.downloader;
                // Starts a downloader job with code 4 on the IO executor. Without waiting for that
                // job, it posts a cache-clear action with code 5 to the main thread, so the order
                // in which the two finish is not fixed.
                AppExecutors.ioExecutor.execute(new CoordinatorTask(downloads, 4));
                AppExecutors.postToMain(new CacheClearAction(page, 5));
                return;
            }
            case 15: {
                RoamPanel panel = (RoamPanel) this.target;
                ResolveResult state = (ResolveResult) this.argument;
                // Nothing changes while the panel is paused. A null state becomes the empty state,
                // and it is stored on the panel before the search, because the loop reads
                // panel.playback.
                if (!panel.paused) {
                    if (state == null) {
                        state = ResolveResult.empty();
                    }
                    panel.playback = state;
                    if (state.track != null) {
                        // Mark the current track in the list and sync its favorite flag.
                        while (true) {
                            // Linear scan by canonicalId; only the first match is updated. For
                            // example, if the playing track is at queue position 2, panel.index
                            // becomes 2 and that entry is replaced by a copy carrying the player's
                            // favorite flag. When nothing matches, panel.index keeps its old
                            // value.
                            ArrayList tracks = panel.queue;
                            if (index >= tracks.size()) {
                                break;
                            }
                            if (((MusicModels.CanonicalTrack) tracks.get(index)).canonicalId.equals(panel.playback.track.canonicalId)) {
                                panel.index = index;
                                tracks.set(index, ((MusicModels.CanonicalTrack) tracks.get(index)).withFavorite(panel.playback.track.favorite));
                                break;
                            }
                            index++;
                        }
                    }
                    // The panel is rebound even when the state has no current track.
                    panel.bindTrack();
                }
                return;
            }
            case 16: {
                RoamPanel panel = (RoamPanel) this.target;
                LoadResult result = (LoadResult) this.argument;
                // loading is cleared even while paused. Tracks are appended only when the panel is
                // not paused and a successful result carries non-null data.
                panel.loading = false;
                if (!panel.paused && result != null && result.isSuccess()) {
                    Object data = result.value;
                    if (data != null) {
                        panel.addTracks((List) data);
                    }
                }
                return;
            }
            case 17: {
                SearchPanel panel = (SearchPanel) this.target;
                String query = (String) this.argument;
                EditText input = panel.input;
                // Puts the chosen query in the box with the cursor at its end, then searches for
                // it. The query must not be null, because its length is read.
                input.setText(query);
                input.setSelection(query.length());
                panel.search(query);
                return;
            }
            case 18: {
                SearchPanel panel = (SearchPanel) this.target;
                List history = (List) this.argument;
                if (!panel.destroyed) {
                    // History is stored even during a search but drawn only when no search is
                    // running, so results on screen are not replaced.
                    panel.history = history == null ? Collections.emptyList() : history;
                    if (!panel.searching) {
                        panel.renderHistory();
                    }
                }
                return;
            }
            case 19: {
                SearchPanel panel = (SearchPanel) this.target;
                ResolveResult state = (ResolveResult) this.argument;
                if (!panel.destroyed) {
                    // Player state is applied only while the search panel is alive.
                    panel.applyPlayerState(state);
                }
                return;
            }
            case 20: {
                SearchPanel.ResultListAdapter adapter = (SearchPanel.ResultListAdapter) this.target;
                SearchPanel.SearchTabState tab = (SearchPanel.SearchTabState) this.argument;
                // Requests the page after the one recorded in the tab state. For example, a stored
                // nextPage of 2 loads page 3 of the adapter's tab.
                int nextPage = tab.nextPage + 1;
                adapter.getPanel().loadTab(adapter.tabIndex, nextPage, false);
                return;
            }
            case 21: {
                SearchPanel.ResultListAdapter adapter = (SearchPanel.ResultListAdapter) this.target;
                MusicModels.AlbumDetail album = (MusicModels.AlbumDetail) this.argument;
                SearchPanel panel = adapter.getPanel();
                HostActivity host = panel.appHost;
                if (host != null) {
                    UiBuilder ui = panel.uiBuilder;
                    // Builds the album page from the detail already loaded. The subtitle is the
                    // artist alone, or the artist followed by a middle dot and the release date
                    // when a date is present.
                    DetailPage detail = new DetailPage(ui, host, 4, album.id, album.sourceId, null, album.title,
                            new StringBuilder().append(album.artist)
                            .append(album.releaseDate.isEmpty() ? "" : " \u00b7 " + album.releaseDate).toString(),
                            album.description, album.coverUrl, album.tracks, Collections.emptyList());
                    ((MainActivity) host).openPage(detail);
                }
                return;
            }
            case 22: {
                SearchPanel.ResultListAdapter adapter = (SearchPanel.ResultListAdapter) this.target;
                MusicModels.ArtistDetail artist = (MusicModels.ArtistDetail) this.argument;
                SearchPanel panel = adapter.getPanel();
                HostActivity host = panel.appHost;
                if (host != null) {
                    UiBuilder ui = panel.uiBuilder;
                    // The subtitle is the alias, or an empty string when there is none. The page
                    // also gets the bio, avatar, hot tracks and albums.
                    String subtitle = artist.alias.isEmpty() ? "" : artist.alias;
                    DetailPage detail = new DetailPage(ui, host, 5, artist.id, artist.sourceId, null, artist.name, subtitle,
                            artist.bio, artist.avatarUrl, artist.hotTracks, artist.albums);
                    ((MainActivity) host).openPage(detail);
                }
                return;
            }
            case 23: {
                SearchPanel.ResultListAdapter adapter = (SearchPanel.ResultListAdapter) this.target;
                MusicModels.PlaylistSummary playlist = (MusicModels.PlaylistSummary) this.argument;
                SearchPanel panel = adapter.getPanel();
                HostActivity host = panel.appHost;
                if (host != null) {
                    // Same as the playlist cases above, but it opens the page through openPage
                    // from the search panel's builder.
                    DetailPage detail = DetailPage.createFromSummary(panel.uiBuilder, host, playlist);
                    ((MainActivity) host).openPage(detail);
                }
                return;
            }
            case 24: {
                SettingsPage page = (SettingsPage) this.target;
                Content content = (Content) this.argument;
                // The Content argument must be a MusicRepository, or the cast throws.
                MusicRepository repository = (MusicRepository) content;
                List<MusicModels.CanonicalTrack> favorites = repository.getFavoriteTracks();
                List<MusicModels.CanonicalTrack> localTracks = repository.getLocalTracks();
                // A null list counts as zero. Both counts are then posted to the main thread for
                // the settings page.
                int favoriteCount = favorites == null ? 0 : favorites.size();
                int localCount = localTracks != null ? localTracks.size() : 0;
                AppExecutors.postToMain(new StatsRefresher(page, favoriteCount, localCount));
                return;
            }
            case 25: {
                SettingsPage2 page = (SettingsPage2) this.target;
                Content content = (Content) this.argument;
                // Loads the local tracks, then sends them back to the same page as action 26 on
                // the main thread.
                List<MusicModels.CanonicalTrack> localTracks = ((MusicRepository) content).getLocalTracks();
                AppExecutors.postToMain(new ActionRunnable(page, localTracks, 26));
                return;
            }
            case 26: {
                SettingsPage2 page = (SettingsPage2) this.target;
                List tracks = (List) this.argument;
                // The folder filter is shown only if the page still exists when action 26 runs.
                if (!page.destroyed) {
                    UiHelpers.showLocalFolderFilter(page.builder, tracks, null);
                }
                return;
            }
            case 27: {
                StreamCacheManager manager = (StreamCacheManager) this.target;
                Runnable callback = (Runnable) this.argument;
                // The whole teardown runs under manager.lock, so other code that takes the same
                // lock does not see a half-deleted cache. The open cache is released first, and
                // only then are its files removed.
                synchronized (manager.lock) {
                    manager.activeCache = null;
                    SimpleCache cache = manager.cache;
                    if (cache != null) {
                        try {
                            // Release errors are swallowed, so the field is still cleared and the
                            // deletion goes ahead.
                            cache.release();
                        } catch (Throwable ignored) {
                            // best effort: the cache is discarded anyway
                        }
                        manager.cache = null;
                    }
                    manager.cacheLimitMb = -1;
                    try {
                        // SimpleCache.delete needs a database provider to clear the cache's index,
                        // so one is created here if none exists yet.
                        if (manager.databaseProvider == null) {
                            manager.databaseProvider = new StandaloneDatabaseProvider(manager.context);
                        }
                        StandaloneDatabaseProvider provider = manager.databaseProvider;
                        SimpleCache.delete(manager.cacheDir, provider);
                    } catch (Throwable ignored) {
                        // best effort: the directory is removed below
                    }
                    // The directory is removed whether or not the library delete succeeded. The
                    // byte count is then reset to zero.
                    StreamCacheManager.deleteRecursively(manager.cacheDir);
                    manager.activeCache = null;
                    manager.cacheBytes = 0L;
                }
                // The callback is posted only after the lock is released and only when one was
                // given.
                if (callback != null) {
                    AppExecutors.postToMain(callback);
                }
                return;
            }
            case 28: {
                ((ResolveCallback) this.target).onResult((ResolveResult) this.argument);
                return;
            }
            default: {
                // Any code without its own case sends the state to every listener in the
                // controller's list, in list order.
                MusicPlayerController controller = (MusicPlayerController) this.target;
                ResolveResult state = (ResolveResult) this.argument;
                for (ResolveCallback listener : controller.listeners) {
                    listener.onResult(state);
                }
                return;
            }
        }
    }
}
