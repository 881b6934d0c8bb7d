/*
 * Runs one small UI or settings step chosen by kind, so a single Runnable type can be posted to
 * either executor. Kind 0 does the blocking repository call and posts a kind 1 task with the same
 * target and flag to the main thread, which applies the result. Kinds 3, 4 and 5 update a
 * RoamPanel, and every other kind stores a boolean setting. All fields are final and set once by
 * the constructor.
 */
package tasks;

import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.discover.DailyPage;
import app.playback.MusicRepository;
import app.result.LoadResult;
import app.roam.RoamPanel;

import com.zalveria.data.AppSettings;
import com.zalveria.source.MusicModels;

import java.util.List;

/**
 * Small steps picked by kind: 0 loads the daily list on io (flag = force refresh), 1 applies it to
 * the DailyPage on main, 3 and 4 show a favourite change on the RoamPanel, 5 applies a loaded
 * roam batch (flag = reshuffle), 6 stores a boolean setting.
 */
public final class SettingWriteTask implements Runnable {
    public final Object target;
    public final Object value;
    public final boolean flag;
    public final int kind;

    public SettingWriteTask(Object target, Object value, boolean flag, int kind) {
        this.target = target;
        this.value = value;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MusicRepository repo = (MusicRepository) value;
                // flag chooses a fresh recommendation fetch over rebuilding the ranked list.
                LoadResult<List<MusicModels.CanonicalTrack>> result = flag ? repo.refreshRecommendations() : repo.buildRankedTracks();
                AppExecutors.postToMain(new SettingWriteTask(target, result, flag, 1));
                return;
            }
            case 1: {
                DailyPage page = (DailyPage) target;
                LoadResult<List<MusicModels.CanonicalTrack>> result = (LoadResult<List<MusicModels.CanonicalTrack>>) value;
                // destroyed is set once the page is gone.
                if (page.destroyed) return;
                // The session and refresh indicator are cleared whether the load worked or not.
                page.hasSession = false;
                page.loader.setRefreshing(false);
                // A failure keeps the tracks already shown.
                if (result.isSuccess() && result.value != null) {
                    page.tracks = result.value;
                    page.loadState = null;
                } else {
                    page.loadState = result;
                }
                page.refreshView();
                return;
            }
            case 3: {
                RoamPanel panel = (RoamPanel) target;
                // Here value is a whole track; nothing happens while the panel is paused.
                if (!panel.paused) panel.updateFavorite(((MusicModels.CanonicalTrack) value).canonicalId, flag);
                return;
            }
            case 4: {
                RoamPanel panel = (RoamPanel) target;
                MusicModels.CanonicalTrack current = panel.currentTrack();
                // Here value is a canonical id, applied only while it still names the current
                // track, so a change for a track already left behind is ignored.
                if (!panel.paused && current != null && current.canonicalId.equals(value)) panel.updateFavorite((String) value, flag);
                return;
            }
            case 5: {
                RoamPanel panel = (RoamPanel) target;
                LoadResult<List<MusicModels.CanonicalTrack>> result = (LoadResult<List<MusicModels.CanonicalTrack>>) value;
                // A paused panel drops the batch without touching ready or emptyState.
                if (panel.paused) return;
                panel.ready = false;
                if (result.isSuccess() && result.value != null && !result.value.isEmpty()) {
                    if (flag) {
                        panel.queue.clear();
                        panel.queueIds.clear();
                        // Reshuffle empties the queue and sets index to -1, so the max below makes
                        // it 0. Without reshuffle, a current index such as 3 stays 3.
                        panel.index = -1;
                    }
                    panel.addTracks(result.value);
                    panel.index = Math.max(panel.index, 0);
                    panel.emptyState = null;
                    panel.onTrackChanged(panel.currentTrack());
                    // Only a reshuffle starts playback, from the first queued track.
                    if (flag) UiHelpers.playTracks(panel.ui.context, panel.queue, 0);
                } else {
                    // An empty success clears the error state; a failure is kept for
                    // refreshContent to show.
                    panel.emptyState = result.isSuccess() ? null : result;
                }
                panel.refreshContent();
                return;
            }
            // Kind 2 and any kind not handled above land here, with target as the settings store
            // and value as the key.
            default:
                ((AppSettings) target).putBool((String) value, flag);
        }
    }
}
