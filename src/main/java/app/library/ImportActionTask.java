/*
 * Dispatches a numbered action from the library page. Each case reads the page's host, UI builder
 * and cached library state, then does one of four things: reloads data, pushes a new page onto the
 * main activity, starts favorites playback, or builds the playlist import sheet. Navigation cases
 * stop silently when the page has no host, and cases that need the app singleton show an
 * unavailable toast instead. Repository and database work is handed to the shared IO executor. The
 * import sheet's start handler is given a task of this class with action 10, which falls to the
 * default branch and reloads the page.
 */
package app.library;

import android.app.Dialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.q_2;
import androidx.media3.common.util.d_2;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.discover.ActionRunnable;
import app.discover.DetailPage;
import app.offline.OfflinePage;
import app.playback.MusicRepository;
import app.playback.PlayMode;
import app.ui.BottomSheets;
import app.ui.UiBuilder;
import app.ui.settings.SettingsPage2;

import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.player.MusicPlayerController;

/**
 * Runs one of the {@link MinePage} actions, selected by index.
 */
public final class ImportActionTask implements Runnable {

    /**
     * Branch selector: 0 through 9 each pick a specific action, and any other value, such as 10,
     * falls to the reloading default.
     */
    public final int action;
    public final MinePage host;

    public ImportActionTask(MinePage host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void run() {
        int i = action;
        MinePage page = host;
        switch (i) {
            case 0 -> page.loadData();
            case 1 -> {
                // Without a host there is nothing to navigate in, so the action is dropped with no
                // feedback; the cast below requires the host to be the main activity.
                if (page.host == null) {
                    return;
                }
                ((MainActivity) page.host).showSearchBar();
            }
            case 2 -> {
                if (page.host == null) {
                    return;
                }
                SettingsPage2 settings = new SettingsPage2(page.host, page.factory);
                ((MainActivity) page.host).pushPage(settings);
            }
            case 3 -> {
                App app = App.instance;
                MusicPlayerController pc = app != null ? app.player : null;
                MusicRepository repository = app != null ? app.playbackController : null;
                UiBuilder uiBuilder = page.factory;
                // Player and repository both come from the app singleton, so a missing app or
                // either component ends the action with a toast before any mode change.
                if (pc == null || repository == null) {
                    UiHelpers.showToastResource(uiBuilder.context, R.string.error_unavailable);
                    return;
                }
                // The mode is set before the cache check, so it applies whether favorites are
                // already cached or must be fetched off the main thread.
                pc.setPlayMode(PlayMode.HEART_MODE);
                if (!page.favoriteTracks.isEmpty()) {
                    // Cached favorites are queued and playback starts from the first track, index
                    // 0.
                    pc.setQueue(page.favoriteTracks, 0);
                    UiHelpers.showToastResource(uiBuilder.context, R.string.player_mode_heart);
                } else {
                    // With no cached favorites the work moves to the IO executor, carrying the
                    // page, repository and controller.
                    AppExecutors.ioExecutor.execute(new d_2(page, repository, pc, 12));
                }
            }
            case 4 -> {
                if (page.host == null) {
                    return;
                }
                PlaylistEntity imported = page.pendingPlaylist;
                UiBuilder uiBuilder2 = page.factory;
                // A missing playlist or an id of zero or less cannot open a detail page, so both
                // go to the database path instead.
                if (imported != null && imported.id > 0) {
                    DetailPage section = DetailPage.createFromEntity(uiBuilder2, page.host, imported);
                    ((MainActivity) page.host).pushPage(section);
                } else {
                    App app2 = App.instance;
                    if (app2 == null || app2.database == null) {
                        UiHelpers.showToastResource(uiBuilder2.context, R.string.error_unavailable);
                        return;
                    }
                    // Database work runs on the IO executor rather than the main thread.
                    AppExecutors.ioExecutor
                            .execute(new ActionRunnable(page, app2, 10));
                }
            }
            case 5 -> {
                if (page.host == null) {
                    return;
                }
                AlbumListController albums = new AlbumListController(page.host, page.factory);
                ((MainActivity) page.host).pushPage(albums);
            }
            case 6 -> {
                if (page.host == null) {
                    return;
                }
                OfflinePage offline = new OfflinePage(page.host, page.factory);
                ((MainActivity) page.host).pushPage(offline);
            }
            case 7 -> {
                if (page.host == null) {
                    return;
                }
                RecentSection recentSection = new RecentSection(page.host, page.factory);
                ((MainActivity) page.host).pushPage(recentSection);
            }
            case 8 -> {
                // Kind 0 ignores the created playlist value and just reloads the page.
                ResultConsumer refreshCallback = new ResultConsumer(0, page);
                UiHelpers.showCreatePlaylistDialog(page.factory, refreshCallback);
            }
            case 9 -> {
                HostActivity shell = page.host;
                // Action 10 matches no case, so running this task reloads the page through the
                // default branch.
                ImportActionTask importListener = new ImportActionTask(page, 10);
                UiBuilder uiBuilder3 = page.factory;
                if (uiBuilder3 == null) {
                    return;
                }
                LinearLayout root = uiBuilder3.verticalColumn();
                TextView helper = uiBuilder3.captionRes(R.string.import_playlist_hint);
                LinearLayout.LayoutParams helperLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                helperLp.bottomMargin = uiBuilder3.dimension(R.dimen.space_sm);
                root.addView(helper, helperLp);
                EditText nameInput = uiBuilder3.textField(R.string.import_playlist_name_hint, "");
                uiBuilder3.addWithBottomMargin(root, nameInput);
                // The track list is a plain multi-line field whose hint shows the expected one
                // "title - artist" entry per line.
                EditText tracksInput = new EditText(uiBuilder3.context);
                tracksInput.setHint(
                        "晴天 - 周杰伦\n青花瓷 - 周杰伦\n夜曲 - 周杰伦");
                tracksInput.setHintTextColor(uiBuilder3.color(R.color.text_muted));
                tracksInput.setTextColor(uiBuilder3.color(R.color.text_primary));
                tracksInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        uiBuilder3.context.getResources().getDimension(R.dimen.text_body));
                tracksInput.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // Multi-line input shows between five and eight lines, with text anchored to the
                // top start corner.
                tracksInput.setSingleLine(false);
                tracksInput.setMinLines(5);
                tracksInput.setMaxLines(8);
                tracksInput.setGravity(Gravity.START | Gravity.TOP);
                uiBuilder3.setPaddingRes(tracksInput, R.dimen.space_12, R.dimen.space_sm);
                tracksInput.setBackground(uiBuilder3.roundedBackground(
                        R.color.surface_subtle, R.dimen.radius_card));
                uiBuilder3.addWithBottomMargin(root, tracksInput);
                LinearLayout statusContainer = uiBuilder3.verticalColumn();
                // The status area starts hidden and is handed to the start button's handler.
                statusContainer.setVisibility(View.GONE);
                uiBuilder3.addWithBottomMargin(root, statusContainer);
                // One-element arrays let the button handler, which must be built before the button
                // and sheet exist, read the sheet, the button and the in-progress flag once they
                // are filled in below.
                Dialog[] sheetHolder = new Dialog[] { null };
                boolean[] importing = new boolean[] { false };
                TextView[] startHolder = new TextView[] { null };
                TextView startBtn = uiBuilder3.primaryButtonRes(R.string.import_playlist_start,
                        R.drawable.ic_import,
                        new ImportDialogAction(importing, tracksInput, uiBuilder3, nameInput, startHolder,
                                statusContainer, importListener, shell, sheetHolder));
                // The button can only be stored after creation because its handler had to be
                // constructed first.
                startHolder[0] = startBtn;
                q_2.l(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, root, startBtn);
                // The sheet is created last, so its holder is filled only once the content is
                // complete.
                sheetHolder[0] = BottomSheets.createSheet(uiBuilder3,
                        uiBuilder3.context.getString(R.string.import_playlist_title), root);
            }
            default -> page.loadData();
        }
    }
}
