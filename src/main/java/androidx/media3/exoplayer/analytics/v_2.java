/*
 * Holds an OkHttpClient as a StreamResolver network configuration; its one constructor always sets
 * value to false.
 */
package androidx.media3.exoplayer.analytics;

import app.playback.StreamResolver;

import okhttp3.OkHttpClient;

/**
 * A network configuration holding an OkHttpClient.
 */
public final class v_2 implements StreamResolver.NetworkConfig {
    public final Object target;
    public final boolean value;

    public v_2(OkHttpClient client) {
        this.value = false;
        this.target = client;
    }
}
