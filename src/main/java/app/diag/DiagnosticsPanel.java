/*
 * Builds one scrollable sheet with four sections (pool URL input, per-source health list, network
 * probe, log list) and keeps references to the views that later calls update. Every button runs a
 * DiagActionRunnable that gets this panel plus an index from 0 to 8, so the index is the only
 * thing telling the buttons apart. refresh() runs at the end of construction and again on resume.
 * It renders empty sources and logs when no repository exists, and otherwise hands the repository
 * to a DiagTaskRunnable on the IO executor. renderSources and renderLogs clear their container
 * before filling it, so repeated calls replace the old rows rather than adding to them.
 */
package app.diag;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.HostActivity;
import app.concurrent.AppExecutors;
import app.discover.ActionCallback;
import app.playback.MusicRepository;
import app.result.LoadResult;
import app.roam.SearchTask;
import app.ui.SheetContent;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.R;
import com.zalveria.source.MusicModels;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 诊断+池面板：把「接入池配置 / 源健康看板 / 网络探测 / 日志」四个面板合并为一张 sheet。
 */
public final class DiagnosticsPanel implements SheetContent {

    /**
     * Kept only so the toolbar's ActionCallback can reach the hosting activity.
     */
    public final HostActivity host;
    public final UiBuilder vf;
    public final LinearLayout rootView;

    // pool section
    public EditText poolUrlInput;
    /**
     * Starts empty and GONE; showPoolStatus is the only method here that makes it visible and sets
     * its text and colour.
     */
    public TextView poolStatus;
    // sources section
    public LinearLayout sourcesContainer;
    // probe section
    public EditText probeInput;
    /**
     * Hidden until runProbe shows it with a "..." placeholder.
     */
    public TextView probeResult;
    // logs section
    public LinearLayout logsContainer;
    // sheet 隐藏后置为 true
    public boolean dismissed;

    /**
     * Views are built top to bottom in display order, and every field view must exist before the
     * closing refresh() call renders into the containers.
     */
    public DiagnosticsPanel(HostActivity host, UiBuilder viewFactory) {
        this.host = host;
        this.vf = viewFactory;
        rootView = vf.pageColumn();
        Context c = vf.context;

        // The toolbar callback gets code 10, which is separate from the 0–8 indices used by the
        // in-panel buttons.
        rootView.addView(vf.toolbar(c.getString(R.string.diag_title), new ActionCallback(host, 10)));

        LinearLayout col = vf.verticalColumn();
        vf.setPaddingRes(col, R.dimen.space_md, R.dimen.space_sm);
        vf.addWithBottomMargin(col, vf.captionRes(R.string.diag_subtitle));

        // ── 接入池配置 ──
        col.addView(vf.sectionHeader(R.string.diag_pool_section));
        LinearLayout poolCard = vf.card();
        poolCard.addView(vf.captionRes(R.string.diag_pool_url_label));
        poolUrlInput = vf.textField(R.string.diag_pool_url_hint, "");
        // Combines the URI variation with the text class, so the keyboard is a URL-style text
        // keyboard.
        poolUrlInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams poolUrlLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        poolUrlLp.topMargin = vf.dimension(R.dimen.space_6);
        poolUrlLp.bottomMargin = vf.dimension(R.dimen.space_sm);
        poolCard.addView(poolUrlInput, poolUrlLp);

        LinearLayout poolRow = vf.horizontalRow();
        TextView subscribe = vf.primaryButton(c.getString(R.string.diag_subscribe_pool),
                0, new DiagActionRunnable(this, 0));
        // A width of 0 with weight 1 on both row children splits the row evenly between the
        // subscribe and refresh buttons, whatever their label lengths.
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        subLp.rightMargin = vf.dimension(R.dimen.space_sm);
        poolRow.addView(subscribe, subLp);
        poolRow.addView(vf.textButton(c.getString(R.string.diag_refresh_pool),
                R.drawable.ic_sync, new DiagActionRunnable(this, 1)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        vf.addWithBottomMargin(poolCard, poolRow);

        vf.addWithBottomMargin(poolCard, vf.secondaryButton(c.getString(R.string.diag_import_json),
                R.drawable.ic_import, new DiagActionRunnable(this, 2)));

        // Created empty and hidden so the pool card takes no extra height until a sync or import
        // result arrives.
        poolStatus = vf.caption("");
        poolStatus.setVisibility(View.GONE);
        poolCard.addView(poolStatus);
        vf.addWithBottomMargin(col, poolCard);

        // ── 源健康看板 ──
        LinearLayout sourcesHeader = vf.horizontalRow();
        sourcesHeader.addView(vf.sectionHeader(R.string.diag_sources_section),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView resetHealth = vf.secondaryButton(c.getString(R.string.diag_reset_health),
                R.drawable.ic_refresh, new DiagActionRunnable(this, 3));
        // The header buttons share the chip height as their minimum, so they stay compact beside
        // the section title.
        resetHealth.setMinHeight(vf.dimension(R.dimen.chip_height));
        vf.setPaddingRes(resetHealth, R.dimen.space_12, R.dimen.space_xs);
        sourcesHeader.addView(resetHealth,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        vf.addWithBottomMargin(col, sourcesHeader);

        // Its content is built entirely by renderSources; nothing is added to it here.
        sourcesContainer = vf.cardColumn();
        vf.addWithBottomMargin(col, sourcesContainer);

        // ── 网络探测 ──
        LinearLayout probeCard = vf.card();
        // Pre-filled with the same keyword that runProbe falls back to when the field is empty.
        probeInput = vf.textField(R.string.diag_probe_search, "晴天");
        vf.addWithBottomMargin(probeCard, probeInput);
        LinearLayout probeRow = vf.horizontalRow();
        TextView searchProbe = vf.textButton(c.getString(R.string.diag_probe_search),
                R.drawable.ic_search, new DiagActionRunnable(this, 4));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        searchLp.rightMargin = vf.dimension(R.dimen.space_sm);
        probeRow.addView(searchProbe, searchLp);
        probeRow.addView(vf.primaryButton(c.getString(R.string.diag_probe_play),
                R.drawable.ic_play, new DiagActionRunnable(this, 5)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        vf.addWithBottomMargin(probeCard, probeRow);

        probeResult = vf.styledText("", R.dimen.text_caption, R.color.text_primary);
        // Monospace, selectable text lets the probe output be read in columns and copied.
        probeResult.setTypeface(Typeface.MONOSPACE);
        probeResult.setTextIsSelectable(true);
        vf.setPaddingRes(probeResult, R.dimen.space_12, R.dimen.space_sm);
        probeResult.setBackground(vf.roundedBackground(R.color.surface_subtle, R.dimen.radius_cover));
        probeResult.setVisibility(View.GONE);
        probeCard.addView(probeResult, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        vf.addWithBottomMargin(col, probeCard);

        // ── 日志 ──
        LinearLayout logsHeader = vf.horizontalRow();
        logsHeader.addView(vf.sectionHeader(R.string.diag_logs_section),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView exportLog = vf.secondaryButton(c.getString(R.string.diag_export_log),
                R.drawable.ic_share, new DiagActionRunnable(this, 6));
        exportLog.setMinHeight(vf.dimension(R.dimen.chip_height));
        vf.setPaddingRes(exportLog, R.dimen.space_12, R.dimen.space_xs);
        LinearLayout.LayoutParams exportLogLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        exportLogLp.rightMargin = vf.dimension(R.dimen.space_6);
        logsHeader.addView(exportLog, exportLogLp);
        TextView clearLog = vf.secondaryButton(c.getString(R.string.diag_clear_logs), R.drawable.ic_trash,
                new DiagActionRunnable(this, 7));
        clearLog.setMinHeight(vf.dimension(R.dimen.chip_height));
        vf.setPaddingRes(clearLog, R.dimen.space_12, R.dimen.space_xs);
        logsHeader.addView(clearLog,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        vf.addWithBottomMargin(col, logsHeader);

        logsContainer = vf.cardColumn();
        vf.addWithBottomMargin(col, logsContainer);

        // Index 8 is the last action index; the close button sits below the logs at the end of the
        // scroll column.
        vf.addWithBottomMargin(col, vf.secondaryButton("关闭诊断面板", R.drawable.ic_close,
                new DiagActionRunnable(this, 8)));

        // A height of 0 with weight 1 lets the scroll area fill whatever space the toolbar leaves
        // in the page column.
        rootView.addView(vf.scrollable(col),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Fills the sources and logs sections straight away, either with empty states or by
        // starting the background load.
        refresh();
    }

    /**
     * Returns null before App.instance is set; every caller checks for null before using the
     * result.
     */
    public static MusicRepository getActiveSource() {
        return App.instance != null ? App.instance.playbackController : null;
    }

    public final void refresh() {
        // With no repository there is nothing to load, so both lists show their empty-state
        // captions synchronously on the calling thread.
        MusicRepository source = getActiveSource();
        if (source == null) {
            renderSources(Collections.emptyList());
            renderLogs(Collections.emptyList());
            return;
        }
        // The load runs off the main thread; DiagTaskRunnable receives both the panel and the
        // repository it should query.
        AppExecutors.ioExecutor.execute(new DiagTaskRunnable(this, source, 0));
    }

    public final void renderSources(List<MusicModels.SourceHealthSnapshot> snapshots) {
        // Clearing first makes the method idempotent, so a second refresh never duplicates rows.
        sourcesContainer.removeAllViews();
        if (snapshots.isEmpty()) {
            TextView empty = vf.captionRes(R.string.diag_empty_sources);
            vf.padCard(empty);
            sourcesContainer.addView(empty);
            return;
        }
        for (int i = 0; i < snapshots.size(); i++) {
            // A hairline goes before every row except the first, so n snapshots produce n-1
            // dividers.
            if (i > 0) {
                sourcesContainer.addView(vf.hairline());
            }
            MusicModels.SourceHealthSnapshot s = snapshots.get(i);
            LinearLayout row = vf.horizontalRow();
            vf.setPaddingRes(row, R.dimen.space_12, R.dimen.space_sm);

            LinearLayout left = vf.verticalColumn();
            // An empty displayName shows only the id, for example "src1"; otherwise it shows "Name
            // (src1)".
            String title = s.displayName.isEmpty() ? s.sourceId : s.displayName + " (" + s.sourceId + ")";
            TextView titleView = vf.styledText(title, R.dimen.text_body, R.color.text_primary);
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            left.addView(titleView);
            // With priority 2, 180 ms, 1 failure and error code "TIMEOUT" this prints "P2 · 180 ms
            // · fails=1 · TIMEOUT"; an empty code drops the last segment. Locale.ROOT keeps the
            // digits ASCII.
            left.addView(vf.caption(String.format(Locale.ROOT,
                    "P%d · %d ms · fails=%d%s",
                    s.priority, s.avgLatencyMs, s.consecutiveFailures,
                    s.lastErrorCode.isEmpty() ? "" : " · " + s.lastErrorCode)));
            row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            final int stateRes;
            final int stateColor;
            // The comparison ignores case, and any other value, including null, falls through to
            // the healthy badge.
            if ("TRIPPED".equalsIgnoreCase(s.state)) {
                stateRes = R.string.diag_source_tripped;
                stateColor = R.color.error;
            } else if ("DEGRADED".equalsIgnoreCase(s.state)) {
                stateRes = R.string.diag_source_degraded;
                stateColor = R.color.warning;
            } else {
                stateRes = R.string.diag_source_healthy;
                stateColor = R.color.success;
            }
            row.addView(vf.badge(vf.context.getString(stateRes), stateColor, R.color.surface_subtle));

            sourcesContainer.addView(row);
        }
    }

    public final void renderLogs(List<String> entries) {
        logsContainer.removeAllViews();
        if (entries.isEmpty()) {
            TextView empty = vf.captionRes(R.string.diag_empty_logs);
            vf.padCard(empty);
            logsContainer.addView(empty);
            return;
        }
        // Only the newest 40 entries are drawn: with 100 entries start is 60 and i runs from 99
        // down to 60, while with 10 entries start is 0 and all 10 are drawn.
        int visible = 40;
        // 倒序显示最近的日志，最后一条排在最上
        int start = Math.max(0, entries.size() - visible);
        for (int i = entries.size() - 1; i >= start; i--) {
            // The first row drawn is the newest entry (i = size-1), so dividers go only between
            // rows and never above the top one.
            if (i < entries.size() - 1) {
                logsContainer.addView(vf.hairline());
            }
            TextView row = vf.styledText(entries.get(i), R.dimen.text_micro, R.color.text_secondary);
            row.setTypeface(Typeface.MONOSPACE);
            vf.setPaddingRes(row, R.dimen.space_12, R.dimen.space_xs);
            logsContainer.addView(row);
        }
    }

    /** 在后台执行探测；输入为空时使用默认关键词。 */
    public final void runProbe(boolean fullChain) {
        // Without a repository the probe silently does nothing, and the result area stays in its
        // previous state.
        MusicRepository source = getActiveSource();
        if (source == null) {
            // 拿不到 repository 时直接返回
            return;
        }
        // Surrounding whitespace is trimmed, so input made only of spaces also gets the default
        // keyword.
        String query = probeInput.getText().toString().trim();
        if (query.isEmpty()) {
            query = "晴天";
        }
        // The placeholder is shown on the calling thread before the background search starts, so
        // the user sees at once that the probe is running.
        probeResult.setVisibility(View.VISIBLE);
        probeResult.setText("...");
        final String finalQuery = query;
        // fullChain is passed through unchanged to SearchTask, which receives the panel, the
        // repository and the final query.
        AppExecutors.ioExecutor.execute(new SearchTask(this, fullChain, source, finalQuery));
    }

    // ── SheetContent ──

    @Override
    public final LinearLayout getContainer() {
        return rootView;
    }

    @Override
    public final void onDestroy() {
        // Only sets the flag; no views are torn down, so background tasks still holding the panel
        // can check it before touching the UI.
        dismissed = true;
    }

    @Override
    public final void onResume() {
        // Reloads on every resume so health and logs reflect changes made while the sheet was
        // hidden.
        refresh();
    }

    public final void showPoolStatus(String message, boolean error) {
        poolStatus.setVisibility(View.VISIBLE);
        poolStatus.setText(message);
        // The error flag only chooses between the error and success colours; the message text is
        // shown exactly as given.
        poolStatus.setTextColor(vf.color(error ? R.color.error : R.color.success));
    }

    public final void onSyncResult(LoadResult<Integer> result) {
        // A null result takes the failure branch, and a successful result with a null value is
        // reported as a count of 0.
        if (result != null && result.isSuccess()) {
            Integer count = result.value;
            showPoolStatus(vf.context.getString(R.string.diag_sync_ok, count == null ? 0 : count), false);
        } else {
            // A non-empty detail wins over message. A null result yields an empty detail string but
            // is still reported as a failure.
            String message = result == null ? "" : (result.detail.isEmpty() ? result.message : result.detail);
            // For example, a result with an empty detail and message "timeout" fills the failure
            // string with "timeout".
            showPoolStatus(vf.context.getString(R.string.diag_sync_failed, message), true);
        }
    }

}
