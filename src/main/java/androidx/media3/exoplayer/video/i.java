/*
 * Defers one of three EventDispatcher calls whose single argument arrives as Object. classId 0
 * casts it to Exception for d, 1 casts it to VideoSize for f, and any other value casts it to
 * String for g. The caller must pair classId with a matching argument type, because a mismatch
 * throws ClassCastException only when run() executes.
 */
package androidx.media3.exoplayer.video;

import androidx.media3.common.VideoSize;

public final class i implements Runnable {
    public final int classId;
    public final VideoRendererEventListener.EventDispatcher dispatcher;
    public final Object argument;

    public i(VideoRendererEventListener.EventDispatcher eventDispatcher, Object obj, int classId) {
        this.classId = classId;
        this.dispatcher = eventDispatcher;
        this.argument = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int id = this.classId;
        VideoRendererEventListener.EventDispatcher eventDispatcher = this.dispatcher;
        Object obj = this.argument;
        switch (id) {
            case 0:
                VideoRendererEventListener.EventDispatcher.d(eventDispatcher, (Exception) obj);
                return;
            case 1:
                VideoRendererEventListener.EventDispatcher.f(eventDispatcher, (VideoSize) obj);
                return;
            default:
                VideoRendererEventListener.EventDispatcher.g(eventDispatcher, (String) obj);
                return;
        }
    }
}
