/*
 * Carries an event time and an int as a ListenerSet event. On invoke it routes both, with the
 * listener, to one of six static DefaultAnalyticsCollector methods selected by kind.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;

public final class u_2 implements ListenerSet.Event {
    public final int kind;
    public final AnalyticsListener.EventTime eventTime;
    public final int count;

    public u_2(AnalyticsListener.EventTime eventTime, int count, int kind) {
        this.kind = kind;
        this.eventTime = eventTime;
        this.count = count;
    }

    @Override
    public final void invoke(Object obj) {
        int i = this.kind;
        AnalyticsListener.EventTime eventTime = this.eventTime;
        int i2 = this.count;
        // Kinds 0 through 4 map to their own callbacks. The value 5, negative values and anything
        // above 5 all reach the default branch. The int is passed unchanged to whichever callback
        // runs.
        switch (i) {
            case 0:
                DefaultAnalyticsCollector.G(eventTime, i2, (AnalyticsListener) obj);
                return;
            case 1:
                DefaultAnalyticsCollector.o0(eventTime, i2, (AnalyticsListener) obj);
                return;
            case 2:
                DefaultAnalyticsCollector.h0(eventTime, i2, (AnalyticsListener) obj);
                return;
            case 3:
                DefaultAnalyticsCollector.b0(eventTime, i2, (AnalyticsListener) obj);
                return;
            case 4:
                DefaultAnalyticsCollector.a(eventTime, i2, (AnalyticsListener) obj);
                return;
            default:
                DefaultAnalyticsCollector.l0(eventTime, i2, (AnalyticsListener) obj);
                return;
        }
    }
}
