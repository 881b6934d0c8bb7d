/*
 * Wraps either an event time or a clock together with a long and an int selector, so one small
 * object can act as a listener event or as a sample eviction rule. As a ListenerSet event, invoke
 * passes the stored event time, the long and the receiving listener to one of four static
 * DefaultAnalyticsCollector methods, chosen by kind. As an eviction function, shouldEvictSample
 * hands the stored long, the clock and the deque to a static
 * SlidingWeightedAverageBandwidthStatistic method.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.Clock;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.upstream.experimental.SlidingWeightedAverageBandwidthStatistic;

import java.util.Deque;

public final class l_2 implements ListenerSet.Event, SlidingWeightedAverageBandwidthStatistic.SampleEvictionFunction {
    // Selects the collector callback; 4 marks the sample eviction use.
    public final int kind;
    public final Object target;
    public final long value;

    /**
     * Here target holds an EventTime. In invoke, kinds 0, 1 and 2 each select their own callback,
     * and any other kind takes the default branch.
     */
    public l_2(AnalyticsListener.EventTime eventTime, long renderTimeMs, int kind) {
        this.kind = kind;
        this.target = eventTime;
        this.value = renderTimeMs;
    }

    public l_2(long maxWeight, Clock clock) {
        this.kind = 4;
        this.value = maxWeight;
        this.target = clock;
    }

    @Override
    public final void invoke(Object obj) {
        int i = this.kind;
        long j = this.value;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                DefaultAnalyticsCollector.d((AnalyticsListener.EventTime) obj2, j, (AnalyticsListener) obj);
                return;
            case 1:
                DefaultAnalyticsCollector.g((AnalyticsListener.EventTime) obj2, j, (AnalyticsListener) obj);
                return;
            case 2:
                DefaultAnalyticsCollector.p((AnalyticsListener.EventTime) obj2, j, (AnalyticsListener) obj);
                return;
            default:
                DefaultAnalyticsCollector.D((AnalyticsListener.EventTime) obj2, j, (AnalyticsListener) obj);
                return;
        }
    }

    @Override
    public final boolean shouldEvictSample(Deque deque) {
        // The cast to Clock holds only for instances built with the clock constructor. An instance
        // whose target is an EventTime throws ClassCastException here.
        Clock clock = (Clock) this.target;
        return SlidingWeightedAverageBandwidthStatistic.a(this.value, clock, deque);
    }
}
