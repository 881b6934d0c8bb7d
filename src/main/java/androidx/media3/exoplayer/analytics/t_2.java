/*
 * Carries an event time together with a LoadEventInfo and MediaLoadData pair as a ListenerSet
 * event. On invoke it forwards all three, plus the listener, to one of three static
 * DefaultAnalyticsCollector methods chosen by kind.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

public final class t_2 implements ListenerSet.Event {
    public final int kind;
    public final AnalyticsListener.EventTime eventTime;
    public final LoadEventInfo loadInfo;
    public final MediaLoadData mediaData;

    public t_2(AnalyticsListener.EventTime eventTime, LoadEventInfo loadInfo, MediaLoadData mediaData, int kind) {
        this.kind = kind;
        this.eventTime = eventTime;
        this.loadInfo = loadInfo;
        this.mediaData = mediaData;
    }

    @Override
    public final void invoke(Object obj) {
        int i = this.kind;
        LoadEventInfo loadEventInfo = this.loadInfo;
        AnalyticsListener.EventTime eventTime = this.eventTime;
        MediaLoadData mediaLoadData = this.mediaData;
        // Kinds 0 and 1 each select their own callback; 2 and any other value reach the default
        // branch. All fields are final, so the same instance can be invoked once for each listener
        // in a set.
        switch (i) {
            case 0:
                DefaultAnalyticsCollector.y(eventTime, loadEventInfo, mediaLoadData, (AnalyticsListener) obj);
                return;
            case 1:
                DefaultAnalyticsCollector.w(eventTime, loadEventInfo, mediaLoadData, (AnalyticsListener) obj);
                return;
            default:
                DefaultAnalyticsCollector.J(eventTime, loadEventInfo, mediaLoadData, (AnalyticsListener) obj);
                return;
        }
    }
}
