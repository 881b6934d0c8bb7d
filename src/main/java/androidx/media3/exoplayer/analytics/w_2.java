/*
 * Carries an event time and an Exception as a ListenerSet event. On invoke it passes both, with
 * the listener, to one of four static DefaultAnalyticsCollector methods chosen by kind.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;

public final class w_2 implements ListenerSet.Event {
    public final int kind;
    public final AnalyticsListener.EventTime eventTime;
    public final Exception exception;

    public w_2(AnalyticsListener.EventTime eventTime, Exception exception, int kind) {
        this.kind = kind;
        this.eventTime = eventTime;
        this.exception = exception;
    }

    @Override
    public final void invoke(Object obj) {
        int i = this.kind;
        AnalyticsListener.EventTime eventTime = this.eventTime;
        Exception exc = this.exception;
        // Kinds 0, 1 and 2 pick their own callbacks. 3 and every other value fall through to the
        // default, so an unexpected kind still delivers the exception to some callback instead of
        // being dropped.
        switch (i) {
            case 0:
                DefaultAnalyticsCollector.e0(eventTime, exc, (AnalyticsListener) obj);
                return;
            case 1:
                DefaultAnalyticsCollector.n0(eventTime, exc, (AnalyticsListener) obj);
                return;
            case 2:
                DefaultAnalyticsCollector.O(eventTime, exc, (AnalyticsListener) obj);
                return;
            default:
                DefaultAnalyticsCollector.j(eventTime, exc, (AnalyticsListener) obj);
                return;
        }
    }
}
