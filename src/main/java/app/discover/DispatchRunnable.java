/*
 * Packs one int-valued UI action and its target into a Runnable; the action code decides how
 * target is cast and what value means. Codes 0, 2 and 3 play a page's tracks from index value, 1
 * switches a PlaylistPage tab, 4 stores a lyric offset for a track key, and any other code passes
 * value to an IntConsumer.
 */
package app.discover;

import com.zalveria.data.LyricCacheEntity;
import com.zalveria.data.MusicDao;

import app.action.UiHelpers;
import app.library.AlbumListController;
import app.library.RecentSection;
import app.player.ui.StreamResolver;
import app.playback.MusicRepository;

import java.util.function.IntConsumer;

/**
 * Runs one of several int-valued actions on a target object, chosen by {@code action}.
 */
public final class DispatchRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final int value;

    public DispatchRunnable(Object target, int value, int action) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int value = this.value;
        int action = this.action;
        Object target = this.target;
        switch (action) {
            case 0:
                {
                    // Value is the start index into the page's track list.
                    DailyPage page = ((DailyPage.DailyAdapter) target).page;
                    UiHelpers.playTracks(page.uiFactory.context, page.tracks, value);
                    return;
                }
            case 1:
                {
                    PlaylistPage page = (PlaylistPage) target;
                    // Choosing the current tab again does nothing; a new tab redraws the tabs,
                    // clears loaded items and loads again from page 1.
                    if (page.selectedTab != value) {
                        page.selectedTab = value;
                        page.renderTabs();
                        page.items.clear();
                        page.loadPage(1, true);
                    }
                    return;
                }
            case 2:
                {
                    RecentSection page = ((RecentSection.RecentAdapter) target).owner;
                    UiHelpers.playTracks(page.ui.context, page.tracks, value);
                    return;
                }
            case 3:
                {
                    AlbumListController page = ((AlbumListController.TrackAdapter) target).owner;
                    UiHelpers.playTracks(page.ui.context, page.tracks, value);
                    return;
                }
            case 4:
                {
                    // Stores the lyric offset for the given track key
                    String key = (String) target;
                    // With the repository present, an existing cache row only gets its offset and
                    // timestamp updated, while a missing one is inserted with empty text fields
                    // holding just the offset; an empty or null key does nothing.
                    MusicRepository repository = StreamResolver.getSourceRouter();
                    if (repository != null) {
                        MusicDao dao = repository.lyricService.dao;
                        if (dao != null && key != null && !key.isEmpty()) {
                            long currentTimeMillis = System.currentTimeMillis();
                            if (dao.getLyricCache(key) != null) {
                                dao.updateLyricOffset(key, value, currentTimeMillis);
                            } else {
                                dao.upsertLyricCache(new LyricCacheEntity(key, "", "", "", "", value, currentTimeMillis));
                            }
                        }
                    } else {
                        // Without a repository it falls back to StreamResolver's DAO and only
                        // attempts an update, with no insert.
                        MusicDao dao = StreamResolver.getMusicDao();
                        if (dao != null) {
                            dao.updateLyricOffset(key, value, System.currentTimeMillis());
                        }
                    }
                    return;
                }
            default:
                {
                    // Any code other than 0 to 4 treats target as an IntConsumer; a null target is
                    // ignored.
                    IntConsumer consumer = (IntConsumer) target;
                    if (consumer != null) {
                        consumer.accept(value);
                    }
                    return;
                }
        }
    }
}
