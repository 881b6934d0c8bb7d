/*
 * Callback for a resolve: optional progress counts, then a required result.
 */
package app.playback;

public interface ResolveCallback {
    default void onProgress(long resolved, long total) {}
    void onResult(ResolveResult result);
}
