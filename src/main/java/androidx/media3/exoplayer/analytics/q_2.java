/*
 * Carries an event time, an int and a long as a ListenerSet event. On invoke it forwards them,
 * with the listener, to one of two static DefaultAnalyticsCollector methods.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;

public final class q_2 implements ListenerSet.Event {
    public final int kind;
    public final AnalyticsListener.EventTime eventTime;
    public final int count;
    public final long position;

    /**
     * The two constructors differ only in parameter order, and that order sets kind: (int, long)
     * gives 1 and (long, int) gives 0. Swapping the argument types at a call site therefore
     * changes which callback fires, even though both receive the int before the long.
     */
    public q_2(AnalyticsListener.EventTime eventTime, int count, long position) {
        this.kind = 1;
        this.eventTime = eventTime;
        this.count = count;
        this.position = position;
    }

    public q_2(AnalyticsListener.EventTime eventTime, long position, int count) {
        this.kind = 0;
        this.eventTime = eventTime;
        this.position = position;
        this.count = count;
    }

    @Override
    public final void invoke(Object obj) {
        int i = this.kind;
        long j = this.position;
        AnalyticsListener.EventTime eventTime = this.eventTime;
        int i2 = this.count;
        switch (i) {
            case 0:
                DefaultAnalyticsCollector.I(eventTime, i2, j, (AnalyticsListener) obj);
                return;
            default:
                DefaultAnalyticsCollector.e(eventTime, i2, j, (AnalyticsListener) obj);
                return;
        }
    }
}
