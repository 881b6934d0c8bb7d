/*
 * Carries a PlaybackException and its event time as a ListenerSet event. On invoke, it passes
 * both, along with the listener, to one of two static DefaultAnalyticsCollector methods.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.ListenerSet;

public final class m_2 implements ListenerSet.Event {
    public final int kind;
    public final AnalyticsListener.EventTime eventTime;
    public final PlaybackException error;

    public m_2(AnalyticsListener.EventTime eventTime, PlaybackException error, int kind) {
        this.kind = kind;
        this.eventTime = eventTime;
        this.error = error;
    }

    @Override
    public final void invoke(Object obj) {
        int i = this.kind;
        AnalyticsListener.EventTime eventTime = this.eventTime;
        PlaybackException playbackException = this.error;
        // Kind 0 picks the first callback. Every other value, not only 1, takes the default
        // branch.
        switch (i) {
            case 0:
                DefaultAnalyticsCollector.M(eventTime, playbackException, (AnalyticsListener) obj);
                return;
            default:
                DefaultAnalyticsCollector.S(eventTime, playbackException, (AnalyticsListener) obj);
                return;
        }
    }
}
