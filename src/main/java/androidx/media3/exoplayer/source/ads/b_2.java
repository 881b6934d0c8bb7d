/*
 * Defers one of two ad callbacks as a Runnable that holds an untyped target and argument. classId
 * 0 treats them as an AdPrepareListener and a MediaPeriodId, and any other value treats them as a
 * ComponentListener and an AdPlaybackState. The constructor checks no types, so a mismatched pair
 * fails with ClassCastException only when run() executes.
 */
package androidx.media3.exoplayer.source.ads;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.exoplayer.source.MediaSource;

public final class b_2 implements Runnable {
    public final int classId;
    public final Object target;
    public final Object argument;

    public b_2(Object target, Object argument, int i) {
        this.classId = i;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.classId;
        Object argument = this.argument;
        Object target = this.target;
        switch (i) {
            case 0:
                AdsMediaSource.AdPrepareListener.a((AdsMediaSource.AdPrepareListener) target, (MediaSource.MediaPeriodId) argument);
                return;
            default:
                AdsMediaSource.ComponentListener.a((AdsMediaSource.ComponentListener) target, (AdPlaybackState) argument);
                return;
        }
    }
}
