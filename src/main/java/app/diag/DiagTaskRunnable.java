/*
 * Performs one diagnostics task against a MusicRepository on a background thread, chosen by the
 * action code, and posts a follow-up to the main thread. Code 0 gathers the saved pool URL,
 * per-source health and a request log snapshot for display; 1 formats health and trace into a
 * redacted text report; 2 clears the request log; 3 resets every circuit breaker; any other code
 * syncs all configured pool URLs. Log access holds the RequestLogger class monitor, breaker edits
 * hold each breaker entry's monitor, and the pool sync holds stateLock, the same lock
 * DiagSyncRunnable uses.
 */
package app.diag;

import androidx.media3.exoplayer.source.h_2;

import app.concurrent.AppExecutors;
import app.playback.Content;
import app.playback.MusicRepository;
import app.player.ui.UiActionTask;
import app.result.LoadResult;

import com.zalveria.data.AppSettings;
import com.zalveria.source.CircuitBreaker;
import com.zalveria.source.MusicModels;
import com.zalveria.source.rule.RequestLogger;
import com.zalveria.source.rule.RulePoolSync;
import com.zalveria.source.rule.RuleStore;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DiagTaskRunnable implements Runnable {
    public final int action;
    public final DiagnosticsPanel owner;
    /**
     * Always a MusicRepository, cast back in each branch.
     */
    public final Content state;

    public DiagTaskRunnable(DiagnosticsPanel owner, MusicRepository musicRepository, int i) {
        this.action = i;
        this.owner = owner;
        this.state = musicRepository;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                DiagnosticsPanel diagnosticsPanel = this.owner;
                diagnosticsPanel.getClass();
                MusicRepository musicRepository = (MusicRepository) this.state;
                RulePoolSync rulePoolSync = musicRepository.sourceRules;
                String strTrim;
                if (rulePoolSync != null) {
                    AppSettings settings = rulePoolSync.settings;
                    // With a rule pool, the URL comes from the pool's settings and is trimmed;
                    // otherwise it comes from the repository's settings untrimmed. Both fall back
                    // to empty when settings are null.
                    strTrim = settings != null ? settings.text("diag_pool_url", "").trim() : "";
                } else {
                    AppSettings settings2 = musicRepository.settings;
                    strTrim = settings2 != null ? settings2.text("diag_pool_url", "") : "";
                }
                List<MusicModels.SourceHealthSnapshot> sourceHealth = musicRepository.getSourceHealth();
                ArrayList arrayListSnapshot = RequestLogger.snapshot();
                // The three collected values go to h_2 with code 16 and are posted to the main
                // thread.
                AppExecutors.postToMain(new h_2(diagnosticsPanel, strTrim, sourceHealth, arrayListSnapshot, 16));
                break;
            case 1:
                DiagnosticsPanel diagnosticsPanel2 = this.owner;
                Content diagState = this.state;
                diagnosticsPanel2.getClass();
                MusicRepository musicRepository2 = (MusicRepository) diagState;
                // Each source adds a line such as "a state=X fail=2 avgMs=150".
                StringBuilder sb = new StringBuilder("=== HEALTH ===\n");
                for (MusicModels.SourceHealthSnapshot sourceHealthSnapshot : musicRepository2.getSourceHealth()) {
                    sb.append(sourceHealthSnapshot.sourceId);
                    sb.append(" state=");
                    sb.append(sourceHealthSnapshot.state);
                    sb.append(" fail=");
                    sb.append(sourceHealthSnapshot.consecutiveFailures);
                    sb.append(" avgMs=");
                    sb.append(sourceHealthSnapshot.avgLatencyMs);
                    sb.append('\n');
                }
                StringBuilder sbTrace = sb.append("=== TRACE ===\n");
                ArrayDeque entries = RequestLogger.LOG;
                String trace;
                // This is the same monitor case 2 holds while clearing, so the trace is never
                // built during a clear.
                synchronized (RequestLogger.class) {
                    StringBuilder traceBuilder = new StringBuilder();
                    for (String line : (ArrayList<String>) RequestLogger.snapshot()) {
                        traceBuilder.append(line);
                        traceBuilder.append('\n');
                    }
                    trace = traceBuilder.toString();
                }
                // Redaction covers the whole report, health section included, before it leaves the
                // worker.
                String strRedactText = RequestLogger.redactText(sbTrace.append(trace).toString());
                AppExecutors.postToMain(new UiActionTask(diagnosticsPanel2, strRedactText, 4));
                break;
            case 2:
                DiagnosticsPanel diagnosticsPanel3 = this.owner;
                Content diagState3 = this.state;
                diagnosticsPanel3.getClass();
                ((MusicRepository) diagState3).getClass();
                ArrayDeque entries2 = RequestLogger.LOG;
                synchronized (RequestLogger.class) {
                    RequestLogger.LOG.clear();
                }
                // Code 9 refreshes the panel unless it was dismissed.
                AppExecutors.postToMain(new DiagActionRunnable(diagnosticsPanel3, 9));
                break;
            case 3:
                DiagnosticsPanel diagnosticsPanel4 = this.owner;
                Content diagState4 = this.state;
                diagnosticsPanel4.getClass();
                for (CircuitBreaker.BreakerState entry : (Collection<CircuitBreaker.BreakerState>) ((MusicRepository) diagState4).sourceManager.states
                        .values()) {
                    // Each entry is locked on its own while all six fields are reset, so code that
                    // takes the same lock sees either the old state or the fully reset one.
                    synchronized (entry) {
                        entry.state = "HEALTHY";
                        entry.failures = 0;
                        entry.trips = 0;
                        entry.cooldownUntil = 0L;
                        entry.reliability = 1.0;
                        entry.lastError = "";
                    }
                }
                // The reset is logged after every entry is done, so it also appears in later
                // traces.
                RequestLogger.recordEvent("diag", "circuit_breakers_reset");
                // Code 10 takes DiagActionRunnable's default branch, which is a refresh.
                AppExecutors.postToMain(new DiagActionRunnable(diagnosticsPanel4, 10));
                break;
            default:
                DiagnosticsPanel diagnosticsPanel5 = this.owner;
                Content diagState2 = this.state;
                diagnosticsPanel5.getClass();
                RulePoolSync rulePoolSync5 = ((MusicRepository) diagState2).sourceRules;
                LoadResult loadResultJ;
                if (rulePoolSync5 == null) {
                    loadResultJ = LoadResult.failure(3);
                } else {
                    String today = LocalDate.now().toString();
                    RulePoolSync.SyncResult outcome;
                    synchronized (rulePoolSync5.stateLock) {
                        RuleStore.SyncMeta poolState = rulePoolSync5.store.getSyncMeta();
                        // Full sync when there are no local rules or no recorded pool version
                        boolean fullSync = rulePoolSync5.store.getEnabledRules().isEmpty() || poolState.poolVersion.isEmpty();
                        // Unlike the single-URL save, this passes every configured URL from
                        // poolUrls.
                        outcome = rulePoolSync5.syncPool(rulePoolSync5.poolUrls(), poolState, fullSync, today, 0);
                    }
                    if (outcome.changed) {
                        Runnable changeListener = rulePoolSync5.onChanged;
                        if (changeListener != null) {
                            changeListener.run();
                        }
                    }
                    loadResultJ = outcome.result;
                }
                // Result code 0 gets the same onSyncResult and refresh as the single-URL path.
                AppExecutors.postToMain(new DiagResultRunnable(diagnosticsPanel5, loadResultJ, 0));
                break;
        }
    }
}
