/*
 * Acts as a ValueSupplier whose get() with classId 0 calls DefaultPlaybackSessionManager.a() on
 * every call.
 */
package androidx.media3.exoplayer.analytics;

import function.ValueSupplier;

public final class y_2 implements ValueSupplier {
    public final int classId;

    public y_2(int i) {
        this.classId = i;
    }

    @Override // function.ValueSupplier
    public final Object get() {
        switch (this.classId) {
            case 0:
                return DefaultPlaybackSessionManager.a();
            default:
                // No other classId has a supplier, so a wrong id fails only when get() is called,
                // not at construction.
                throw new IllegalStateException();
        }
    }
}
