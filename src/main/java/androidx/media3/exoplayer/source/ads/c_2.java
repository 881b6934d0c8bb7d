/*
 * Defers a three-value callback as a Runnable. classId 0 hands an AdPrepareListener, a
 * MediaPeriodId and an IOException to AdPrepareListener.b. Any other value hands a
 * ServerSideAdInsertionMediaSource, a SourceLoadInfo and a Timeline to
 * ServerSideAdInsertionMediaSource.a.
 */
package androidx.media3.exoplayer.source.ads;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.IOException;

import model.SourceLoadInfo;

public final class c_2 implements Runnable {
    public final int classId;
    public final Object target;
    public final Object firstArgument;
    public final Object secondArgument;

    public c_2(Object target, Object firstArgument, Object secondArgument, int i) {
        this.classId = i;
        this.target = target;
        this.firstArgument = firstArgument;
        this.secondArgument = secondArgument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The fields are typed Object, so only these casts check their types, at run time; callers
        // must pass values in the order the chosen branch expects.
        switch (this.classId) {
            case 0:
                AdsMediaSource.AdPrepareListener.b((AdsMediaSource.AdPrepareListener) this.target, (MediaSource.MediaPeriodId) this.firstArgument, (IOException) this.secondArgument);
                return;
            default:
                ServerSideAdInsertionMediaSource.a((ServerSideAdInsertionMediaSource) this.target, (SourceLoadInfo) this.firstArgument, (Timeline) this.secondArgument);
                return;
        }
    }
}
