/*
 * Queues an EventDispatcher call that carries an int and a long, and the constructor overload
 * picks the call. The (dispatcher, int, long) form sets classId 0 and later runs e; the
 * (dispatcher, long, int) form sets classId 1 and runs h. Both calls receive the values as (int,
 * long), whatever order they were given in.
 */
package androidx.media3.exoplayer.video;

public final class g_2 implements Runnable {
    public final int classId;
    public final VideoRendererEventListener.EventDispatcher dispatcher;
    public final long longValue;
    public final int intValue;

    public g_2(VideoRendererEventListener.EventDispatcher eventDispatcher, int i, long j) {
        this.classId = 0;
        this.dispatcher = eventDispatcher;
        this.intValue = i;
        this.longValue = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int id = this.classId;
        VideoRendererEventListener.EventDispatcher eventDispatcher = this.dispatcher;
        long j = this.longValue;
        int i = this.intValue;
        switch (id) {
            case 0:
                VideoRendererEventListener.EventDispatcher.e(eventDispatcher, i, j);
                return;
            default:
                VideoRendererEventListener.EventDispatcher.h(eventDispatcher, i, j);
                return;
        }
    }

    /**
     * Stores the same fields as the first constructor with the argument order swapped; that swap
     * alone makes Java resolve to this overload and mark it as classId 1.
     */
    public g_2(VideoRendererEventListener.EventDispatcher eventDispatcher, long j, int i) {
        this.classId = 1;
        this.dispatcher = eventDispatcher;
        this.longValue = j;
        this.intValue = i;
    }
}
