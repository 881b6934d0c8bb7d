/*
 * Tests a DefaultPreloadManager.Status as a ValuePredicate. classId 0 uses SourcePreloadControl.c
 * and any other value uses SourcePreloadControl.b; any input that is not a Status makes apply
 * throw ClassCastException.
 */
package androidx.media3.exoplayer.source.preload;

import function.ValuePredicate;

public final class b_2 implements ValuePredicate {
    public final int classId;

    public b_2(int i) {
        this.classId = i;
    }

    @Override // function.ValuePredicate
    public final boolean apply(Object obj) {
        switch (this.classId) {
            case 0:
                return DefaultPreloadManager.SourcePreloadControl.c((DefaultPreloadManager.Status) obj);
            default:
                return DefaultPreloadManager.SourcePreloadControl.b((DefaultPreloadManager.Status) obj);
        }
    }
}
