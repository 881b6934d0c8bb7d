package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;

import app.playback.StreamResolver;

import okhttp3.OkHttpClient;

/**
 * Doubles as a boolean analytics event and as a network configuration holding an OkHttpClient.
 */
public final class v_2 implements ListenerSet.Event, StreamResolver.NetworkConfig {
    public final int kind;
    public final Object target;
    public final boolean value;

    public v_2(AnalyticsListener.EventTime eventTime, int kind, boolean value) {
        this.kind = kind;
        this.target = eventTime;
        this.value = value;
    }

    /**
     * Client form: value is fixed at false and target holds the client.
     */
    public v_2(OkHttpClient client) {
        this.kind = 4;
        this.value = false;
        this.target = client;
    }

    @Override
    public final void invoke(Object obj) {
        int i = this.kind;
        boolean z = this.value;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                DefaultAnalyticsCollector.b((AnalyticsListener.EventTime) obj2, z, (AnalyticsListener) obj);
                return;
            case 1:
                DefaultAnalyticsCollector.s((AnalyticsListener.EventTime) obj2, z, (AnalyticsListener) obj);
                return;
            case 2:
                DefaultAnalyticsCollector.q((AnalyticsListener.EventTime) obj2, z, (AnalyticsListener) obj);
                return;
            // Every kind other than 0 to 2 ends here.
            default:
                DefaultAnalyticsCollector.c((AnalyticsListener.EventTime) obj2, z, (AnalyticsListener) obj);
                return;
        }
    }
}
