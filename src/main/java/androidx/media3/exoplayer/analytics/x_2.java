/*
 * Adapts a stored event time and string into a ListenerSet.Event, so each registered
 * AnalyticsListener gets one call into DefaultAnalyticsCollector. classId 0 goes to d0, and every
 * other value goes to g0.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;

public final class x_2 implements ListenerSet.Event {
    // Selects which collector callback invoke() forwards to.
    public final int classId;
    public final AnalyticsListener.EventTime eventTime;
    public final String value;

    public x_2(AnalyticsListener.EventTime eventTime, String str, int i) {
        this.classId = i;
        this.eventTime = eventTime;
        this.value = str;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        int i = this.classId;
        AnalyticsListener.EventTime eventTime = this.eventTime;
        String str = this.value;
        AnalyticsListener analyticsListener = (AnalyticsListener) obj;
        switch (i) {
            case 0:
                DefaultAnalyticsCollector.d0(eventTime, str, analyticsListener);
                return;
            default:
                DefaultAnalyticsCollector.g0(eventTime, str, analyticsListener);
                return;
        }
    }
}
