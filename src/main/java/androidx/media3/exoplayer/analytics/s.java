/*
 * Carries an event time and an AudioSink.AudioTrackConfig as a ListenerSet event. On invoke it
 * passes both, with the listener, to one of two static DefaultAnalyticsCollector methods, chosen
 * by kind.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.audio.AudioSink;

public final class s implements ListenerSet.Event {
    public final int kind;
    public final AnalyticsListener.EventTime eventTime;
    public final AudioSink.AudioTrackConfig config;

    public s(AnalyticsListener.EventTime eventTime, AudioSink.AudioTrackConfig config, int kind) {
        this.kind = kind;
        this.eventTime = eventTime;
        this.config = config;
    }

    @Override
    public final void invoke(Object obj) {
        int i = this.kind;
        AnalyticsListener.EventTime eventTime = this.eventTime;
        AudioSink.AudioTrackConfig audioTrackConfig = this.config;
        // Kind 0 selects the first callback. Every other value selects the default callback; kind
        // is never range-checked.
        switch (i) {
            case 0:
                DefaultAnalyticsCollector.B(eventTime, audioTrackConfig, (AnalyticsListener) obj);
                return;
            default:
                DefaultAnalyticsCollector.p0(eventTime, audioTrackConfig, (AnalyticsListener) obj);
                return;
        }
    }
}
