/*
 * Runs one of several actions on a DetailPage, chosen by the kind code fixed at construction, so
 * instances can serve as click, dialog or completion callbacks. Some kinds change the page's
 * selection and refresh its adapter. Some check the selected tracks and pass them to download
 * helpers. Kind 0 hands the page to a DetailLoadTask on the io executor. Later kinds create new
 * instances of this class as follow-up callbacks: kind 1 to leave selection mode, and kind 0 for
 * the delete confirmation.
 */
package app.discover;

import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.playback.MusicRepository;
import app.ui.DialogUtils;
import app.ui.UiBuilder;
import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.source.MusicModels;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Runs a DetailPage action picked by kind. Kinds 2, 3 and any unlisted kind all reload
 * tracks.
 */
public final class CollectionActionTask implements Runnable {
    public final int kind;
    public final DetailPage owner;

    public CollectionActionTask(DetailPage section, int code) {
        this.kind = code;
        this.owner = section;
    }

    @Override public final void run() {
        int mode = this.kind;
        DetailPage section = this.owner;
        switch (mode) {
        case 0: {
                App app = App.instance;
                MusicRepository repo = null;
                if (app != null) {
                    repo = app.playbackController;
                }
                // Without an App or repository the action silently does nothing and shows no
                // message.
                if (repo != null) {
                    // This kind is the confirm action of the delete dialog built by kind 7.
                    AppExecutors.ioExecutor.execute(new DetailLoadTask(section, repo, 0));
                }
                return;
            }
        case 1: {
                section.setSelectionMode(false);
                return;
            }
        case 2: {
                section.loadTracks();
                return;
            }
        case 3: {
                section.loadTracks();
                return;
            }
        case 4: {
                Set<String> sel = section.selectedIds;
                // Select-all toggles: when the counts match and the list is non-empty, the
                // selection is cleared; otherwise every non-null filtered track is selected by
                // canonical id. Only sizes are compared, so 3 selected ids against 3 filtered
                // tracks count as all selected.
                if (sel.size() == section.filteredTracks.size() && !section.filteredTracks.isEmpty()) {
                    sel.clear();
                } else {
                    sel.clear();
                    Iterator it = section.filteredTracks.iterator();
                    while (it.hasNext()) {
                        MusicModels.CanonicalTrack t = (MusicModels.CanonicalTrack)it.next();
                        if (t != null) {
                            sel.add(t.canonicalId);
                        }
                    }
                }
                section.updateSelectionHeader();
                if (!section.filteredTracks.isEmpty()) {
                    // Filtered rows start at adapter position 1, or 2 when the page has any
                    // tracks. For example, with tracks loaded and 4 filtered rows, positions 2 to
                    // 5 are rebound.
                    int start = 1;
                    if (section.tracks.size() > 0) {
                        start = 2;
                    }
                    int count = section.filteredTracks.size();
                    section.adapter.notifyItemRangeChanged(start, count);
                    return;
                }
                return;
            }
        case 5: {
                List<MusicModels.CanonicalTrack> colTracks = section.getSelectedTracks();
                // An empty selection only shows a toast and starts no work.
                if (colTracks.isEmpty()) {
                    UiHelpers.showToastResource(section.uiFactory.context, R.string.collection_select_tracks_first);
                    return;
                }
                App app = App.instance;
                Object downloader = null;
                if (app != null) {
                    downloader = app.downloader;
                }
                if (downloader == null) {
                    UiHelpers.showToastResource(section.uiFactory.context, R.string.error_unavailable);
                    return;
                }
                // The download quality is read on the calling thread, before the io task is queued
                // with the page, tracks and downloader.
                MusicModels.Quality q = UiHelpers.getDownloadQuality();
                AppExecutors.ioExecutor.execute(new androidx.media3.exoplayer.source.h_2(section, colTracks, downloader, q, 5));
                return;
            }
        case 6: {
                List<MusicModels.CanonicalTrack> colTracks = section.getSelectedTracks();
                if (colTracks.isEmpty()) {
                    UiHelpers.showToastResource(section.uiFactory.context, R.string.collection_select_tracks_first);
                    return;
                }
                // When downloadTracks runs its callback, kind 1 takes the page out of selection
                // mode.
                UiHelpers.downloadTracks(section.uiFactory, colTracks, new CollectionActionTask(section, 1));
                return;
            }
        case 7: {
                PlaylistEntity pl = section.playlist;
                // Only a page showing a playlist can be deleted; otherwise this kind does nothing.
                if (pl == null) {
                    return;
                }
                UiBuilder builder = section.uiFactory;
                String msg = builder.context.getString(R.string.playlist_delete_confirm, pl.name);
                // The destructive-styled confirm button runs kind 0 on the same page.
                DialogUtils.showMessageDialog(builder, builder.context.getString(R.string.delete), msg, R.string.delete, true, new CollectionActionTask(section, 0));
                return;
            }
        default: {
                section.loadTracks();
                return;
            }
        }
    }
}
