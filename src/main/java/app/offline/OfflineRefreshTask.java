/*
 * Applies one loaded snapshot (stream cache size, download tasks, track metadata by canonical id)
 * to an OfflinePage and rebuilds its whole body from scratch. It first stores the snapshot on the
 * page, then adds a storage summary card. It then splits tasks into active and completed sections,
 * or shows an empty state when both are empty. Row and header buttons are wired to
 * CacheClearAction, DownloadActionTask and ProcessActionTask, so clicks route back through the
 * same page object. Null tasks are skipped throughout.
 */
package app.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.q_2;

import com.zalveria.R;
import com.zalveria.data.DownloadTaskEntity;
import com.zalveria.data.TrackCanonicalEntity;
import com.zalveria.source.MusicModels;

import app.action.UiHelpers;

import app.ui.ImageLoader;
import app.ui.StateViews;
import app.ui.UiBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OfflineRefreshTask implements Runnable {
    public final OfflinePage page;
    public final long cacheBytes;
    public final List downloads;
    /**
     * Keyed by canonicalId; its entries are copied into the page's own map rather than this map
     * being kept.
     */
    public final Map tracksById;
    public OfflineRefreshTask(OfflinePage page, long cacheBytes, List downloads, LinkedHashMap tracksById) {
        this.page = page;
        this.cacheBytes = cacheBytes;
        this.downloads = downloads;
        this.tracksById = tracksById;
    }
    @Override
    public final void run() {
        OfflinePage page = this.page;
        // onDestroy sets destroyed, so a snapshot that arrives after the page is hidden is dropped
        // and its views are never touched.
        if (page.destroyed) return;
        // The snapshot is stored on the page before any view is built, so later clicks and reloads
        // read the same data that is drawn.
        page.loading = false;
        page.cacheBytes = cacheBytes;
        page.downloads = this.downloads;
        java.util.LinkedHashMap tracksById = page.tracksById;
        // Clearing first drops tracks of downloads that are gone; the page keeps its own final map
        // instance.
        tracksById.clear();
        tracksById.putAll(this.tracksById);
        // Each refresh rebuilds the body from empty, so nothing from the previous render is kept.
        page.body.removeAllViews();
        long completedBytes = 0;
        int completedCount = 0;
        // Only COMPLETED tasks count toward the summary, and null entries are skipped. Negative
        // bytesDone adds zero: completed tasks of 10, 20 and -1 bytes give count 3 and 30 bytes.
        for (DownloadTaskEntity task : page.downloads) {
            if (task != null && "COMPLETED".equals(task.state)) {
                completedCount++;
                completedBytes += Math.max(0L, task.bytesDone);
            }
        }
        UiBuilder ui = page.builder;
        Context context = ui.context;
        {
            LinearLayout card = ui.card();
            LinearLayout row = ui.horizontalRow();
            LinearLayout textColumn = ui.verticalColumn();
            textColumn.addView(ui.title(context.getString(R.string.offline_storage_overview)));
            // This line uses the snapshot's stream cache size, not the completed-download total
            // computed above.
            textColumn.addView(ui.caption(context.getString(R.string.offline_stream_cache_used, UiHelpers.formatFileSize(page.cacheBytes))));
            textColumn.addView(ui.caption(context.getString(R.string.offline_completed_summary, completedCount, UiHelpers.formatFileSize(completedBytes))));
            // Zero width with weight 1 gives the text column whatever row width the clear button
            // leaves.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1f);
            textParams.rightMargin = ui.dimension(R.dimen.space_sm);
            row.addView(textColumn, textParams);
            // The clear-cache button runs CacheClearAction code 1, which asks for confirmation
            // before anything is cleared.
            q_2.l(-2, -2, row, ui.secondaryButtonRes(R.string.offline_clear_cache_btn, R.drawable.ic_trash, new CacheClearAction(page, 1)));
            card.addView(row);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = ui.dimension(R.dimen.space_md);
            card.setLayoutParams(cardParams);
            page.body.addView(card);
        }
        if (page.loading) {
            page.body.addView(StateViews.skeleton(ui));
            return;
        }
        // Any state other than COMPLETED, including null or unknown ones, goes to the active list.
        java.util.ArrayList activeTasks = new ArrayList();
        java.util.ArrayList completedTasks = new ArrayList();
        for (DownloadTaskEntity task : page.downloads) {
            if (task == null) continue;
            if ("COMPLETED".equals(task.state)) {
                completedTasks.add(task);
            } else {
                activeTasks.add(task);
            }
        }
        // Reached when the list is empty or holds only null entries.
        if (activeTasks.isEmpty() && completedTasks.isEmpty()) {
            page.body.addView(StateViews.emptyState(ui, R.string.empty_title, R.string.offline_empty, 0, null));
            return;
        }
        if (!activeTasks.isEmpty()) {
            LinearLayout header = ui.horizontalRow();
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
            headerParams.bottomMargin = ui.dimension(R.dimen.space_xs);
            header.setLayoutParams(headerParams);
            header.addView(ui.sectionHeader(R.string.offline_active_header),
                    new LinearLayout.LayoutParams(0, -2, 1f));
            // Pause-all runs ProcessActionTask code 0 and resume-all below runs code 1; each hands
            // off to the download manager on the IO executor.
            TextView pauseAllButton = ui.secondaryButton(
                    ui.context.getString(R.string.offline_pause_all), 0,
                    new ProcessActionTask(0));
            // Both header buttons get the chip height and the same padding so they match in the
            // row.
            pauseAllButton.setMinHeight(ui.dimension(R.dimen.chip_height));
            ui.setPaddingRes(pauseAllButton, R.dimen.space_12, R.dimen.space_xs);
            LinearLayout.LayoutParams pauseParams = new LinearLayout.LayoutParams(-2, -2);
            pauseParams.rightMargin = ui.dimension(R.dimen.space_6);
            header.addView(pauseAllButton, pauseParams);
            TextView resumeAllButton = ui.textButtonRes(R.string.offline_resume_all,
                    new ProcessActionTask(1));
            resumeAllButton.setMinHeight(ui.dimension(R.dimen.chip_height));
            ui.setPaddingRes(resumeAllButton, R.dimen.space_12, R.dimen.space_xs);
            q_2.l(-2, -2, header, resumeAllButton);
            page.body.addView(header);
            LinearLayout taskGroup = ui.cardColumn();
            for (int i = 0; i < activeTasks.size(); i++) {
                // Separators go before every row except the first, so n tasks get n-1 hairlines.
                if (i > 0) taskGroup.addView(ui.hairline());
                DownloadTaskEntity task = (DownloadTaskEntity) activeTasks.get(i);
                // The track is null when no metadata was loaded for this canonicalId; the labels
                // below fall back.
                TrackCanonicalEntity track = (TrackCanonicalEntity) tracksById.get(task.canonicalId);
                {
                    LinearLayout itemCard = ui.verticalColumn();
                    ui.setPaddingRes(itemCard, R.dimen.space_12, R.dimen.space_sm);
                    LinearLayout row = ui.horizontalRow();
                    LinearLayout textColumn = ui.verticalColumn();
                    // A missing or empty title falls back to the canonicalId, so a row without
                    // metadata still shows its id.
                    String trackTitle = track != null && track.title != null && !track.title.isEmpty()
                            ? track.title : task.canonicalId;
                    String artist = track != null && track.artist != null ? track.artist : "";
                    TextView titleLabel = ui.styledText(trackTitle, R.dimen.text_subtitle, R.color.text_primary);
                    titleLabel.setTypeface(null, Typeface.BOLD);
                    titleLabel.setMaxLines(1);
                    titleLabel.setEllipsize(TextUtils.TruncateAt.END);
                    textColumn.addView(titleLabel);
                    LinearLayout metaRow = ui.horizontalRow();
                    String stateLabel;
                    String sessionPrefix = task.state;
                    // Any state not listed here, including null, shows the queued label.
                    if ("RUNNING".equals(sessionPrefix)) {
                        stateLabel = context.getString(R.string.offline_state_running);
                    } else if ("PAUSED".equals(sessionPrefix)) {
                        stateLabel = context.getString(R.string.offline_state_paused);
                    } else if ("WAITING_NETWORK".equals(sessionPrefix)) {
                        stateLabel = context.getString(R.string.offline_state_waiting);
                    } else if ("FAILED".equals(sessionPrefix)) {
                        stateLabel = context.getString(R.string.offline_state_failed);
                    } else {
                        stateLabel = context.getString(R.string.offline_state_queued);
                    }
                    TextView stateBadge;
                    String stateKey = task.state;
                    // The color test is separate from the label test: PAUSED gets no color of its
                    // own and shares text_secondary with queued and unknown states.
                    int badgeColor = "RUNNING".equals(stateKey)
                            ? R.color.accent
                            : "FAILED".equals(stateKey)
                            ? R.color.error
                            : "WAITING_NETWORK".equals(stateKey)
                            ? R.color.warning
                            : R.color.text_secondary;
                    // The badge text color varies by state over a fixed surface_subtle background.
                    stateBadge = ui.badge(stateLabel, badgeColor, R.color.surface_subtle);
                    LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                    badgeParams.rightMargin = ui.dimension(R.dimen.space_6);
                    metaRow.addView(stateBadge, badgeParams);
                    // The caption joins artist, done bytes and total bytes with separators,
                    // dropping the artist part when empty and the total when not positive; with no
                    // artist and bytesTotal 0 it shows only the formatted bytesDone.
                    TextView bytesLabel = ui.caption(
                            (artist.isEmpty() ? "" : artist + " \u00b7 ") +
                                    UiHelpers.formatFileSize(task.bytesDone) +
                                    (task.bytesTotal > 0 ? " / " + UiHelpers.formatFileSize(task.bytesTotal) : ""));
                    bytesLabel.setMaxLines(1);
                    bytesLabel.setEllipsize(TextUtils.TruncateAt.END);
                    metaRow.addView(bytesLabel, new LinearLayout.LayoutParams(0, -2, 1f));
                    textColumn.addView(metaRow);
                    row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1f));
                    // FAILED is grouped with PAUSED, so both show the play icon and label while
                    // every other state shows pause; the same flag also goes into the icon's
                    // action object.
                    boolean paused = "PAUSED".equals(task.state) ||
                            "FAILED".equals(task.state);
                    row.addView(ui.backIcon(paused ? R.drawable.ic_play : R.drawable.ic_pause,
                            paused ? R.string.player_play : R.string.player_pause,
                            new androidx.media3.exoplayer.audio.e_2(paused, task)));
                    // Delete passes code 2, which only opens the confirmation; the dialog's
                    // confirm then runs code 3 to delete.
                    row.addView(ui.backIcon(R.drawable.ic_trash, R.string.delete,
                            new DownloadActionTask(page, task, 2)));
                    itemCard.addView(row);
                    // The bar is drawn only when the total size is known.
                    if (task.bytesTotal > 0) {
                        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, -2);
                        progressParams.topMargin = ui.dimension(R.dimen.space_6);
                        long done = task.bytesDone;
                        long total = task.bytesTotal;
                        FrameLayout progressTrack = new FrameLayout(context);
                        progressTrack.setBackground(
                                ui.roundedBackground(R.color.primary_container, R.dimen.radius_pill));
                        View progressFill = new View(context);
                        progressFill.setBackground(
                                ui.roundedBackground(R.color.accent, R.dimen.radius_pill));
                        // total<=0 → progress = 0; else (float)done/total clamped to
                        // [0.04, 1].
                        float progress = total <= 0 ? 0f :
                                Math.max(0.04f, Math.min(1f, (float) done / total));
                        // The fill and a spacer split the row by weight: 250 of 1000 bytes gives
                        // the fill 0.25 and the spacer 0.75, while 10 of 1000 is raised to 0.04 so
                        // a sliver still shows.
                        LinearLayout fillRow = ui.horizontalRow();
                        fillRow.addView(progressFill,
                                new LinearLayout.LayoutParams(0, ui.dimension(R.dimen.progress_height), progress));
                        // At full progress the spacer is left out, since its weight would be zero.
                        if (progress < 1f) {
                            View remainingSpace = new View(context);
                            fillRow.addView(remainingSpace,
                                    new LinearLayout.LayoutParams(0, ui.dimension(R.dimen.progress_height), 1f - progress));
                        }
                        // The track background sits behind the fill row, so the unfilled part
                        // shows the primary_container color.
                        progressTrack.addView(fillRow, new FrameLayout.LayoutParams(
                                -1, ui.dimension(R.dimen.progress_height)));
                        itemCard.addView(progressTrack, progressParams);
                    }
                    taskGroup.addView(itemCard);
                }
            }
            LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(-1, -2);
            groupParams.bottomMargin = ui.dimension(R.dimen.space_md);
            taskGroup.setLayoutParams(groupParams);
            page.body.addView(taskGroup);
        }
        if (!completedTasks.isEmpty()) {
            // The header count is the number of completed tasks, matching the rows below.
            int cachedTrackCount = completedTasks.size();
            LinearLayout header = ui.horizontalRow();
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
            headerParams.bottomMargin = ui.dimension(R.dimen.space_xs);
            header.setLayoutParams(headerParams);
            header.addView(
                    ui.sectionHeader(ui.context.getString(R.string.offline_completed_header,
                            cachedTrackCount)),
                    new LinearLayout.LayoutParams(0, -2, 1f));
            TextView clearCompletedButton = ui.secondaryButtonRes(
                    R.string.offline_clear_completed,
                    R.drawable.ic_trash,
                    new CacheClearAction(page, 0));
            clearCompletedButton.setMinHeight(ui.dimension(R.dimen.chip_height));
            ui.setPaddingRes(clearCompletedButton, R.dimen.space_12, R.dimen.space_xs);
            LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(-2, -2);
            clearParams.leftMargin = ui.dimension(R.dimen.space_sm);
            header.addView(clearCompletedButton, clearParams);
            page.body.addView(header);
            LinearLayout completedGroup = ui.cardColumn();
            for (int i = 0; i < completedTasks.size(); i++) {
                // As above, a separator precedes every row but the first.
                if (i > 0) completedGroup.addView(ui.divider(R.dimen.space_72));
                DownloadTaskEntity task = (DownloadTaskEntity) completedTasks.get(i);
                TrackCanonicalEntity track = (TrackCanonicalEntity) tracksById.get(task.canonicalId);
                {
                    LinearLayout row = ui.horizontalRow();
                    row.setMinimumHeight(ui.dimension(R.dimen.mini_player_height));
                    ui.setPaddingRes(row, R.dimen.space_12, R.dimen.space_6);
                    // The ripple over a transparent rounded shape gives touch feedback for the row
                    // click set below.
                    row.setBackground(ui.rippleBackground(
                            ui.roundedBackground(R.color.transparent, R.dimen.radius_xs)));
                    ImageView cover = new ImageView(context);
                    int coverSize = ui.dimension(R.dimen.track_cover_sm);
                    // Without track metadata an empty URL goes to the loader.
                    ImageLoader.loadRounded(cover,
                            track != null ? track.coverUrl : "", ui.dimension(R.dimen.radius_cover));
                    LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(coverSize, coverSize);
                    coverParams.rightMargin = ui.dimension(R.dimen.space_12);
                    row.addView(cover, coverParams);
                    LinearLayout textColumn = ui.verticalColumn();
                    String trackTitle = track != null && track.title != null && !track.title.isEmpty()
                            ? track.title : task.canonicalId;
                    TextView titleLabel = ui.styledText(trackTitle, R.dimen.text_subtitle, R.color.text_primary);
                    titleLabel.setTypeface(null, Typeface.BOLD);
                    titleLabel.setMaxLines(1);
                    titleLabel.setEllipsize(TextUtils.TruncateAt.END);
                    textColumn.addView(titleLabel);
                    LinearLayout metaRow = ui.horizontalRow();
                    TextView qualityBadge = ui.badge(
                            UiHelpers.qualityShortLabel(MusicModels.Quality.fromCode(task.targetQuality)),
                            R.color.accent, R.color.primary_container);
                    LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                    badgeParams.rightMargin = ui.dimension(R.dimen.space_6);
                    metaRow.addView(qualityBadge, badgeParams);
                    String artist = track != null && track.artist != null ? track.artist : "";
                    // Completed rows show only bytesDone, taken as the final size, with no total.
                    TextView fileSizeText = ui.caption((artist.isEmpty() ? "" : artist + " \u00b7 ") + UiHelpers.formatFileSize(task.bytesDone));
                    fileSizeText.setMaxLines(1);
                    fileSizeText.setEllipsize(TextUtils.TruncateAt.END);
                    metaRow.addView(fileSizeText, new LinearLayout.LayoutParams(0, -2, 1f));
                    textColumn.addView(metaRow);
                    row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1f));
                    // Share uses DownloadActionTask code 0; delete uses code 1, which opens the
                    // confirmation just as code 2 does for active rows.
                    row.addView(ui.backIcon(R.drawable.ic_share, R.string.share,
                            new DownloadActionTask(page, task, 0)));
                    row.addView(ui.backIcon(R.drawable.ic_trash, R.string.delete,
                            new DownloadActionTask(page, task, 1)));
                    UiBuilder.makeClickable(row, new androidx.media3.common.util.d_2(page, task, track, 13));
                    completedGroup.addView(row);
                }
            }
            LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(-1, -2);
            groupParams.bottomMargin = ui.dimension(R.dimen.space_lg);
            completedGroup.setLayoutParams(groupParams);
            page.body.addView(completedGroup);
        }
    }
}
