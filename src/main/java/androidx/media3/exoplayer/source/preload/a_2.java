/*
 * Runs preload work as a Runnable over an untyped target and argument. classId 0 calls
 * BasePreloadManager.a with a MediaSource, and any other value calls PreloadMediaSource.d with a
 * Timeline. A wrong pairing shows up as ClassCastException inside run().
 */
package androidx.media3.exoplayer.source.preload;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource;

public final class a_2 implements Runnable {
    public final int classId;
    public final Object target;
    public final Object argument;

    public a_2(Object target, Object argument, int i) {
        this.classId = i;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                BasePreloadManager.a((BasePreloadManager) this.target, (MediaSource) this.argument);
                return;
            default:
                PreloadMediaSource.d((PreloadMediaSource) this.target, (Timeline) this.argument);
                return;
        }
    }
}
