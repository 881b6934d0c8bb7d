/*
 * Defers a PreloadMediaPeriodCallback call for one MediaPeriod as a Runnable. classId 0 runs the
 * callback's b and any other value runs a, both with the same callback and period pair.
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.exoplayer.source.MediaPeriod;

public final class e_2 implements Runnable {
    public final int classId;
    public final PreloadMediaSource.PreloadMediaPeriodCallback callback;
    public final MediaPeriod mediaPeriod;

    /**
     * The int comes last and only picks the branch; neither callback method receives it.
     */
    public e_2(PreloadMediaSource.PreloadMediaPeriodCallback preloadMediaPeriodCallback, MediaPeriod mediaPeriod, int i) {
        this.classId = i;
        this.callback = preloadMediaPeriodCallback;
        this.mediaPeriod = mediaPeriod;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                PreloadMediaSource.PreloadMediaPeriodCallback.b(this.callback, this.mediaPeriod);
                return;
            default:
                PreloadMediaSource.PreloadMediaPeriodCallback.a(this.callback, this.mediaPeriod);
                return;
        }
    }
}
