/*
 * Drives the playlist import dialog on both sides of a background import, picking its behaviour
 * from the mode set by whichever constructor was used. Mode 1 checks the pasted text and the
 * optional name, marks the shared busy flag, dims the first button, shows a skeleton and hands the
 * work to PlaylistImportTask on the IO executor. That task later posts a mode 0 instance through
 * AppExecutors.postToMain. The mode 0 instance clears the busy flag, restores the button and shows
 * either an error state or a summary with a line-by-line snapshot. The busy, buttons and dialogs
 * arrays are passed by reference through both instances and the task, so all of them act on the
 * same slots.
 */
package app.library;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.q_2;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.discover.DetailPage;
import app.playback.MusicRepository;
import app.result.LoadResult;
import app.ui.StateViews;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.source.MusicModels;

public final class ImportDialogAction implements Runnable {
    /**
     * entity and payload are typed Object because their meaning depends on mode. In mode 0 they
     * hold the success playlist, which may be null, and the LoadResult. In mode 1 they hold the
     * name EditText and the text EditText.
     */
    public final Object entity; public final TextView[] buttons;
    public final LinearLayout resultContainer;
    public final Object payload;
    public final UiBuilder ui; public final Runnable onDone; public final HostActivity listener; public final Dialog[] dialogs;
    public final int mode;

    /**
     * Builds the mode 0 instance that PlaylistImportTask posts when the import ends; result and
     * successPlaylist may each be null and are checked in run.
     */
    public ImportDialogAction(final boolean[] busy, final TextView[] buttons,
                       final LinearLayout resultContainer, LoadResult<MusicModels.ImportPlaylistReport> result,
                       final UiBuilder ui, final Runnable onDone,
                       final PlaylistEntity successPlaylist, final HostActivity listener, final Dialog[] dialogs) {
        this.mode = 0;
        this.busy = busy;
        this.buttons = buttons;
        this.resultContainer = resultContainer;
        this.payload = result;
        this.ui = ui;
        this.onDone = onDone;
        this.entity = successPlaylist;
        this.listener = listener;
        this.dialogs = dialogs;
    }

    /**
     * Builds the mode 1 instance used as the import action; input holds the pasted track list and
     * nameInput the optional playlist name.
     */
    public ImportDialogAction(final boolean[] busy, final EditText input, final UiBuilder ui,
                       final EditText nameInput, final TextView[] buttons,
                       final LinearLayout resultContainer, final Runnable onDone,
                       final HostActivity listener, final Dialog[] dialogs) {
        this.mode = 1;
        this.busy = busy;
        this.payload = input;
        this.ui = ui;
        this.entity = nameInput;
        this.buttons = buttons;
        this.resultContainer = resultContainer;
        this.onDone = onDone;
        this.listener = listener;
        this.dialogs = dialogs;
    }

    /**
     * A single-element array shared with PlaylistImportTask and the mode 0 follow-up so that all
     * of them see one flag; index 0 is true while an import is in flight.
     */
    public final boolean[] busy;

    @Override
    public void run() {
        // Any mode other than 0 takes the default branch, and the constructors only ever set 0 or
        // 1.
        switch (mode) {
            case 0: {
                LoadResult<MusicModels.ImportPlaylistReport> result = (LoadResult<MusicModels.ImportPlaylistReport>) payload;
                PlaylistEntity successPlaylist = (PlaylistEntity) entity;
                Dialog[] dialogs = this.dialogs;
                // The flag and button are restored before the result is inspected, so the dialog
                // becomes usable again on success and on failure alike; alpha goes back from the
                // 0.6 set in mode 1 to 1.
                busy[0] = false;
                buttons[0].setEnabled(true);
                buttons[0].setAlpha(1f);
                // Removes the skeleton that mode 1 added.
                resultContainer.removeAllViews();
                // A null result, a failed result or a success without a value all render the error
                // state; in that case onDone is not run and no open button is added.
                if (result == null || !result.isSuccess() || result.value == null) {
                    resultContainer.addView(StateViews.errorState(ui, result, null));
                } else {
                    MusicModels.ImportPlaylistReport report = result.value;
                    // Summary title with total / matched split so users see how
                    // many lines actually entered the playlist while still
                    // seeing the parsed-line snapshot below.
                    TextView summary = ui.title(ui.context.getString(R.string.import_playlist_result,
                            report.matchedCount, report.totalLines));
                    // The success colour is used when at least one line matched and the warning
                    // colour when matchedCount is 0, e.g. "0 of 12".
                    summary.setTextColor(ui.color(
                            report.matchedCount > 0 ? R.color.success : R.color.warning));
                    ui.addWithBottomMargin(resultContainer, summary);
                    // Per-line snapshot of the first 20 lines; unmatched lines are
                    // still rendered, just visually de-emphasised.
                    LinearLayout snapshotCard = ui.cardColumn();
                    // Caps the snapshot at 20 rows: a report of 150 items shows items 0 to 19,
                    // while a report of 3 items shows all 3.
                    int shown = Math.min(20, report.items.size());
                    for (int i = 0; i < shown; i++) {
                        // A hairline goes between rows, never above the first one.
                        if (i > 0) snapshotCard.addView(ui.hairline());
                        MusicModels.ImportMatchItem item = report.items.get(i);
                        LinearLayout line = ui.horizontalRow();
                        ui.setPaddingRes(line, R.dimen.space_12, R.dimen.space_6);
                        ImageView icon = ui.tintedIcon(item.matched
                                        ? R.drawable.ic_check_circle : R.drawable.ic_close,
                                item.matched ? R.color.success : R.color.text_muted,
                                R.dimen.icon_sm);
                        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                                ui.dimension(R.dimen.icon_sm), ui.dimension(R.dimen.icon_sm));
                        ip.rightMargin = ui.dimension(R.dimen.space_sm);
                        line.addView(icon, ip);
                        String text;
                        int color;
                        // A matched item with a track shows its title, plus " - artist" when the
                        // artist is non-empty. Otherwise the raw input line is shown, in the muted
                        // colour only when the item is unmatched.
                        if (item.matched && item.track != null) {
                            text = item.track.title +
                                    (item.track.artist.isEmpty() ? "" : " - " + item.track.artist);
                            color = R.color.text_primary;
                        } else {
                            text = item.rawLine;
                            color = item.matched ? R.color.text_primary : R.color.text_muted;
                        }
                        TextView desc = ui.styledText(text, R.dimen.text_caption, color);
                        // The bold face follows item.matched alone, so a matched item without a
                        // track is also bold.
                        if (item.matched) desc.setTypeface(null, android.graphics.Typeface.BOLD);
                        // 单行省略。
                        desc.setMaxLines(1);
                        desc.setEllipsize(TextUtils.TruncateAt.END);
                        // Zero width with weight 1 gives the text the row width left after the
                        // icon, and the end ellipsis applies within that width.
                        line.addView(desc, new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        snapshotCard.addView(line);
                    }
                    ui.addWithBottomMargin(resultContainer, snapshotCard);
                    // onDone runs only on the success path, after the summary and snapshot are
                    // attached.
                    if (onDone != null) onDone.run();
                    // The open button needs both a playlist and a host to push the page onto;
                    // PlaylistImportTask passes a null playlist when no usable id came out of the
                    // import.
                    if (successPlaylist != null && listener != null) {
                        // Button that opens the imported playlist.
                        Button open = ui.textButton(
                                ui.context.getString(R.string.import_playlist_open, successPlaylist.name),
                                0,
                                () -> {
                                    // Dismisses every non-null dialog in the shared array before
                                    // the playlist detail page is pushed.
                                    for (Dialog d : dialogs) if (d != null) d.dismiss();
                                    listener.pushPage(DetailPage.createFromEntity(ui, listener, successPlaylist));
                                });
                        q_2.l(-1,
                                -2, resultContainer, open);
                    }
                }
                break;
            }
            default: {
                EditText nameInput = (EditText) entity;
                EditText input = (EditText) payload;
                Runnable onDone = this.onDone;
                HostActivity listener = this.listener;
                Dialog[] dialogs = this.dialogs;
                // A second tap while an import is running returns here without doing anything.
                if (busy[0]) return;
                String text = input.getText().toString().trim();
                // Empty or whitespace-only text shows a toast and leaves the busy flag and the
                // button untouched.
                if (text.isEmpty()) {
                    UiHelpers.showToastResource(ui.context, R.string.import_playlist_empty_toast);
                    return;
                }
                String rawName = nameInput.getText().toString().trim();
                // A blank name falls back to the default name resource.
                String finalName = rawName.isEmpty()
                        ? ui.context.getString(R.string.import_playlist_default_name) : rawName;
                App app = App.instance;
                // Without an App instance or its playbackController the import cannot run, so the
                // user gets the unavailable toast and nothing is marked busy.
                MusicRepository controller = app != null ? app.playbackController : null;
                if (controller == null) {
                    UiHelpers.showToastResource(ui.context, R.string.error_unavailable);
                    return;
                }
                // The flag is set and the button dimmed before the task is queued, so a tap that
                // arrives before the result is posted back stops at the busy check above.
                busy[0] = true;
                buttons[0].setEnabled(false);
                buttons[0].setAlpha(0.6f);
                // Makes the container visible and gives it a skeleton, which mode 0 removes later.
                resultContainer.setVisibility(View.VISIBLE);
                resultContainer.removeAllViews();
                resultContainer.addView(StateViews.skeleton(ui));
                AppExecutors.ioExecutor.execute(new PlaylistImportTask(controller, text, finalName,
                        busy, buttons, resultContainer, ui, onDone, listener, dialogs));
                break;
            }
        }
    }
}
