package androidx.media3.common;

import android.app.Dialog;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;

import app.player.ui.SleepTimer;
import app.ui.DialogUtils;

import org.mozilla.javascript.ClassShutter;

/**
 * The app's small stateless helpers, chosen by kind: 17 a dialog confirm that just closes, 18 the
 * stream cache key, 19 the sleep timer clock, 21 the rule scripts' class filter.
 */
public final class b_2 implements DialogUtils.ButtonAction, CacheKeyFactory, SleepTimer.Clock2, ClassShutter {
    public final int kind;

    public b_2(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onAction(Dialog dialog, TextView confirmButton) {
        return true;
    }

    @Override
    public String buildCacheKey(DataSpec dataSpec) {
        return dataSpec.key != null ? dataSpec.key : dataSpec.uri.toString();
    }

    public long f() {
        return SystemClock.elapsedRealtime();
    }

    // Rule scripts see no Java class at all.
    @Override
    public boolean visibleToScripts(String fullClassName) {
        return false;
    }
}
