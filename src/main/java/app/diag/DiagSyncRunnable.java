/*
 * Runs a pool operation on a background thread and posts its LoadResult to the panel through
 * DiagResultRunnable. Action 0 saves the pool URL typed in the panel: an empty URL clears the
 * saved URL and the stored sync metadata, while a non-empty one is checked, saved and synced at
 * once. Any other action treats the input as a JSON rule package, parses it and adds its rules to
 * the store. The sync and the import run under the pool's stateLock, and the change listener is
 * called after that lock is released.
 */
package app.diag;

import app.concurrent.AppExecutors;
import app.playback.Content;
import app.playback.MusicRepository;
import app.result.LoadResult;

import com.zalveria.data.AppSettings;
import com.zalveria.source.rule.RequestLogger;
import com.zalveria.source.rule.RulePoolSync;
import com.zalveria.source.rule.RuleStore;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagSyncRunnable implements Runnable {
    /**
     * 0 saves the pool URL; any other value imports rules.
     */
    public final int action;
    public final DiagnosticsPanel owner;
    /**
     * Typed as Content but cast back to MusicRepository in run; the constructor accepts only a
     * MusicRepository.
     */
    public final Content state;
    public final String input;

    public DiagSyncRunnable(DiagnosticsPanel diagnosticsPanel, MusicRepository musicRepository, String str, int i) {
        this.action = i;
        this.owner = diagnosticsPanel;
        this.state = musicRepository;
        this.input = str;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                DiagnosticsPanel diagnosticsPanel = this.owner;
                Content diagState = this.state;
                String str = this.input;
                // Throws NullPointerException on a null panel before any work is done.
                diagnosticsPanel.getClass();
                RulePoolSync sr = ((MusicRepository) diagState).sourceRules;
                LoadResult j;
                // Each failure path sets j and breaks out of this block, so every outcome reaches
                // the single post below.
                sync: {
                    if (sr == null) {
                        // With no rule pool, this fails with code 3 and touches no settings.
                        j = LoadResult.failure(3);
                    } else {
                        // A null input is handled like an empty one.
                        String url = str == null ? "" : str.trim();
                        if (url.isEmpty()) {
                            AppSettings settings = sr.settings;
                            if (settings != null) {
                                // Empty input clears the saved URL and writes metadata whose only
                                // non-empty field is the current time.
                                settings.putText("diag_pool_url", "");
                            }
                            try {
                                sr.store.saveSyncMeta(new RuleStore.SyncMeta("", "", System.currentTimeMillis(), "", ""));
                            } catch (IOException ignored) {
                                // clearing the stored pool state is best effort
                            }
                            j = LoadResult.success(0);
                        } else {
                            try {
                                // The check runs before the URL is saved, so a rejected URL leaves
                                // the old setting in place, and the exception becomes the failure
                                // result.
                                RulePoolSync.checkSyncUrl(url, false);
                            } catch (IOException e) {
                                j = LoadResult.fromThrowable(e);
                                break sync;
                            }
                            AppSettings settings = sr.settings;
                            if (settings != null) {
                                settings.putText("diag_pool_url", url);
                            }
                            String poolUrl = url.trim();
                            if (poolUrl.isEmpty()) {
                                j = LoadResult.success(0);
                            } else {
                                try {
                                    RulePoolSync.checkSyncUrl(poolUrl, false);
                                } catch (IOException e) {
                                    j = LoadResult.fromThrowable(e);
                                    break sync;
                                }
                                // LocalDate.toString gives the ISO yyyy-MM-dd form, which is
                                // passed to syncPool.
                                String today = LocalDate.now().toString();
                                RulePoolSync.SyncResult outcome;
                                // Reading the metadata and syncing inside one stateLock section
                                // keeps another sync or import from changing the store between the
                                // check and the sync.
                                synchronized (sr.stateLock) {
                                    RuleStore.SyncMeta poolState = sr.store.getSyncMeta();
                                    // Full sync when there are no local rules or no recorded pool version
                                    boolean fullSync = sr.store.getEnabledRules().isEmpty() || poolState.poolVersion.isEmpty();
                                    // Only the single URL just saved is synced, not the configured
                                    // pool list.
                                    outcome = sr.syncPool(Collections.singletonList(poolUrl), poolState, fullSync, today, 0);
                                }
                                // The listener runs only when the sync reports a change, and
                                // outside the lock.
                                if (outcome.changed) {
                                    Runnable changeListener = sr.onChanged;
                                    if (changeListener != null) {
                                        changeListener.run();
                                    }
                                }
                                // The sync's own result, success or failure, is what the panel
                                // shows.
                                j = outcome.result;
                            }
                        }
                    }
                }
                // Result code 1 goes through onSyncResult and refresh on the main thread.
                AppExecutors.postToMain(new DiagResultRunnable(diagnosticsPanel, j, 1));
                break;
            default:
                DiagnosticsPanel diagnosticsPanel2 = this.owner;
                Content diagState2 = this.state;
                String str2 = this.input;
                diagnosticsPanel2.getClass();
                RulePoolSync sr2 = ((MusicRepository) diagState2).sourceRules;
                LoadResult j2;
                importRules: {
                    if (sr2 == null) {
                        j2 = LoadResult.failure(3);
                    } else if (str2 != null && !str2.trim().isEmpty()) {
                        int changed;
                        int size;
                        synchronized (sr2.stateLock) {
                            try {
                                // parsePackage throws before addRules runs, so a parse error adds
                                // no rules.
                                ArrayList rules = RuleStore.parsePackage(new JSONObject(str2));
                                changed = sr2.store.addRules(rules, sr2.listener);
                                size = rules.size();
                            } catch (JSONException e) {
                                // Malformed JSON gets a fixed reason code; any other exception
                                // goes through fromThrowable.
                                j2 = LoadResult.failure(5, "", "INVALID_RULE_JSON");
                                break importRules;
                            } catch (Exception e) {
                                j2 = LoadResult.fromThrowable(e);
                                break importRules;
                            }
                        }
                        // Unlike the sync, the import always calls the listener, even when changed
                        // is 0.
                        Runnable changeListener = sr2.onChanged;
                        if (changeListener != null) {
                            changeListener.run();
                        }
                        // For example, 12 parsed rules with addRules returning 3 log
                        // imported=12,changed=3 and yield IMPORTED:12.
                        RequestLogger.recordEvent("sync", "imported=" + size + ",changed=" + changed);
                        j2 = LoadResult.success("IMPORTED:" + size);
                    } else {
                        j2 = LoadResult.failure(5, "", "EMPTY_RULE_JSON");
                    }
                }
                // Code 3 falls to DiagResultRunnable's default branch, which updates the pool
                // status line.
                AppExecutors.postToMain(new DiagResultRunnable(diagnosticsPanel2, j2, 3));
                break;
        }
    }
}
