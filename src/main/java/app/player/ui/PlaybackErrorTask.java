package app.player.ui;

import androidx.media3.common.PlaybackException;

import app.result.LoadResult;

import com.zalveria.player.MusicPlayerController;

/**
 * Main-thread end of a failed stream retry: skips to the next track when allowed, otherwise shows
 * the error. Results of an older request are dropped.
 */
public final class PlaybackErrorTask implements Runnable {
    public final MusicPlayerController controller;
    public final int generation;
    public final boolean canSkip;
    public final PlaybackException error;

    public PlaybackErrorTask(MusicPlayerController controller, int generation, boolean canSkip, PlaybackException error) {
        this.controller = controller;
        this.generation = generation;
        this.canSkip = canSkip;
        this.error = error;
    }

    @Override
    public final void run() {
        MusicPlayerController c = controller;
        if (generation != c.requestId.get()) return;
        if (canSkip) {
            synchronized (c.lock) {
                c.skipCount++;
            }
            c.playNextTrack(true);
            return;
        }
        synchronized (c.lock) {
            c.buffering = false;
            c.playing = false;
            c.lastError = LoadResult.fromThrowable(error);
        }
        c.notifyStateChanged();
    }
}
