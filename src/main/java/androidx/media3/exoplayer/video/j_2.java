/*
 * Queues an EventDispatcher call that carries a DecoderCounters instance. classId 0 runs
 * EventDispatcher.i and any other value runs j, both with the dispatcher and counters captured in
 * the constructor. No copy is made here, so the callback receives the same object the caller
 * passed.
 */
package androidx.media3.exoplayer.video;

import androidx.media3.exoplayer.DecoderCounters;

public final class j_2 implements Runnable {
    public final int classId;
    public final DecoderCounters counters;
    public final VideoRendererEventListener.EventDispatcher dispatcher;

    public j_2(VideoRendererEventListener.EventDispatcher eventDispatcher, DecoderCounters decoderCounters, int i) {
        this.classId = i;
        this.dispatcher = eventDispatcher;
        this.counters = decoderCounters;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.classId;
        DecoderCounters decoderCounters = this.counters;
        VideoRendererEventListener.EventDispatcher eventDispatcher = this.dispatcher;
        switch (i) {
            case 0:
                VideoRendererEventListener.EventDispatcher.i(eventDispatcher, decoderCounters);
                return;
            default:
                VideoRendererEventListener.EventDispatcher.j(eventDispatcher, decoderCounters);
                return;
        }
    }
}
