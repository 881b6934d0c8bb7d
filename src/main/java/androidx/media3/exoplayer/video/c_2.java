/*
 * Wraps a VideoSinkImpl and a VideoSink.Listener in a Runnable, so a listener notification can be
 * queued and run later. classId 0 calls VideoSinkImpl.d and any other value calls VideoSinkImpl.c,
 * each with the sink and listener captured at construction.
 */
package androidx.media3.exoplayer.video;

public final class c_2 implements Runnable {
    public final int classId;
    public final CompositingVideoSinkProvider.VideoSinkImpl videoSink;
    public final VideoSink.Listener listener;

    public c_2(CompositingVideoSinkProvider.VideoSinkImpl videoSinkImpl, VideoSink.Listener listener, int i) {
        this.classId = i;
        this.videoSink = videoSinkImpl;
        this.listener = listener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.classId;
        VideoSink.Listener listener = this.listener;
        CompositingVideoSinkProvider.VideoSinkImpl videoSinkImpl = this.videoSink;
        switch (i) {
            case 0:
                CompositingVideoSinkProvider.VideoSinkImpl.d(videoSinkImpl, listener);
                return;
            default:
                CompositingVideoSinkProvider.VideoSinkImpl.c(videoSinkImpl, listener);
                return;
        }
    }
}
