/*
 * Interprets a callback value according to a kind fixed at construction. Kind 0 reloads the
 * library page, kind 1 stores fetch options as the player's session state, kind 2 renders a
 * countdown label from those options, and kind 3 starts a diagnostics sync on the IO executor. The
 * kind also determines the types of both value and target, which are cast without checks.
 */
package app.library;

import android.view.View;
import android.widget.TextView;

import app.concurrent.AppExecutors;
import app.diag.DiagSyncRunnable;
import app.diag.DiagnosticsPanel;
import app.playback.FetchOptions;
import app.playback.MusicRepository;

import com.zalveria.R;
import com.zalveria.data.PlaylistEntity;
import com.zalveria.player.MusicPlayerController;

import java.util.Locale;
import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {

    /**
     * Selects the branch in accept and the expected types of value and target; any kind outside 0
     * to 3 makes accept do nothing.
     */
    public final int kind;
    public final Object target;

    public ResultConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0 -> {
                PlaylistEntity id = (PlaylistEntity) value;
                MinePage page = (MinePage) target;
                page.loadData();
            }
            case 1 -> {
                FetchOptions merged = (FetchOptions) value;
                MusicPlayerController p = (MusicPlayerController) target;
                // The state is swapped under the player's lock, with null replaced by defaults,
                // and listeners are notified only after the lock is released.
                synchronized (p.lock) {
                    p.sessionState = merged == null ? FetchOptions.defaults() : merged;
                }
                p.notifyStateChanged();
            }
            case 2 -> {
                FetchOptions cfg = (FetchOptions) value;
                TextView label = (TextView) target;
                if (cfg == null) {
                    cfg = FetchOptions.defaults();
                }
                if (!cfg.allowStale) {
                    label.setVisibility(View.GONE);
                } else {
                    label.setVisibility(View.VISIBLE);
                    long remaining = cfg.ttlMs;
                    // Zero time left with force set shows the finish-track text instead of 00:00.
                    if (remaining == 0 && cfg.force) {
                        label.setText(R.string.sleep_timer_finish_track);
                    } else {
                        // Milliseconds round up to whole seconds and negative values clamp to
                        // zero: 61001 ms gives 62 s, shown as 01:02, and -2000 ms gives 00:00.
                        long secondsLeft = Math.max(0, (remaining + 999) / 1000);
                        long min = secondsLeft / 60;
                        long sec = secondsLeft % 60;
                        label.setText(String.format(Locale.ROOT, "%02d:%02d", min, sec));
                    }
                }
            }
            case 3 -> {
                String json = (String) value;
                DiagnosticsPanel p = (DiagnosticsPanel) target;
                // Blank JSON and a missing active source both end quietly without scheduling any
                // work.
                if (json == null || json.trim().isEmpty()) {
                    return;
                }
                MusicRepository src = DiagnosticsPanel.getActiveSource();
                if (src == null) {
                    return;
                }
                AppExecutors.ioExecutor.execute(new DiagSyncRunnable(p, src, json, 1));
            }
        }
    }
}
