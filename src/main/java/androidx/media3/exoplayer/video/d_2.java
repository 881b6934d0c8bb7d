/*
 * Defers one of three video callbacks as a Runnable over an untyped target and two arguments,
 * chosen by classId. Values 0 and 1 both pass a VideoSinkImpl and a VideoSink.Listener; they
 * differ in whether the second argument is a VideoSize or a VideoFrameProcessingException. Any
 * other value sends a Format and a DecoderReuseEvaluation through EventDispatcher.b.
 */
package androidx.media3.exoplayer.video;

import androidx.media3.common.Format;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

public final class d_2 implements Runnable {
    public final int classId;
    public final Object target;
    public final Object firstArgument;
    public final Object secondArgument;

    public d_2(Object target, Object firstArgument, Object secondArgument, int i) {
        this.classId = i;
        this.target = target;
        this.firstArgument = firstArgument;
        this.secondArgument = secondArgument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                CompositingVideoSinkProvider.VideoSinkImpl.b((CompositingVideoSinkProvider.VideoSinkImpl) this.target, (VideoSink.Listener) this.firstArgument, (VideoSize) this.secondArgument);
                return;
            case 1:
                CompositingVideoSinkProvider.VideoSinkImpl.a((CompositingVideoSinkProvider.VideoSinkImpl) this.target, (VideoSink.Listener) this.firstArgument, (VideoFrameProcessingException) this.secondArgument);
                return;
            // Unlike cases 0 and 1, the target here is an EventDispatcher rather than a
            // VideoSinkImpl, so callers must build this branch with a different target type.
            default:
                VideoRendererEventListener.EventDispatcher.b((VideoRendererEventListener.EventDispatcher) this.target, (Format) this.firstArgument, (DecoderReuseEvaluation) this.secondArgument);
                return;
        }
    }
}
