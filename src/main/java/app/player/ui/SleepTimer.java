/*
 * Holds sleep-timer state: whether it is active, an absolute end time, an end-of-track flag, a
 * paused flag, and the repeating tick future. schedule is synchronized. It cancels any earlier
 * tick, then either clears the state or stores a new end time. In both cases it reports a
 * FetchOptions to the listener and returns it, and a new timer starts a one-second tick on the
 * shared timer executor.
 */
package app.player.ui;

import androidx.media3.common.b_2;
import androidx.media3.exoplayer.analytics.n_2;

import app.concurrent.AppExecutors;
import app.library.ResultConsumer;
import app.playback.FetchOptions;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Sleep timer state. Every change is reported to the supplied
 * Consumer<FetchOptions> callback.
 */
public final class SleepTimer {

    public interface Clock2 { }

    public final Clock2 clock;
    public final Consumer<FetchOptions> listener;
    public final Runnable onFinish;

    public boolean active;
    public long endTimeMillis;
    public boolean endOfTrack;
    public boolean paused;
    public ScheduledFuture<?> tickTask;

    public SleepTimer(ResultConsumer listener, PlaybackControlTask onFinish) {
        this.clock = new b_2(19);
        this.listener = listener;
        this.onFinish = onFinish;
    }

    public synchronized FetchOptions schedule(long now,
            long durationMillis, boolean waitForCurrentTrack) {
        // Cancelling first keeps a reschedule from leaving two tick tasks running.
        cancelTick();
        if (durationMillis <= 0L) {
            // A non-positive duration clears the timer
            active = false;
            endTimeMillis = 0L;
            endOfTrack = false;
            paused = false;
            FetchOptions stopped = FetchOptions.defaults();
            if (listener != null) {
                listener.accept(stopped);
            }
            return stopped;
        }
        active = true;
        // The end time is absolute. With now = 10000 and a duration of 60000, the end is 70000 and
        // the reported remaining time is 60000.
        endTimeMillis = durationMillis + now;
        endOfTrack = waitForCurrentTrack;
        paused = false;
        FetchOptions state = new FetchOptions(Math.max(0L, endTimeMillis - now), true, endOfTrack);
        if (listener != null) {
            listener.accept(state);
        }
        // Ticks once per second while the timer runs.
        tickTask = AppExecutors.timerExecutor.scheduleAtFixedRate(
                new n_2(16, this),
                1000L, 1000L, TimeUnit.MILLISECONDS);
        return state;
    }

    /**
     * cancel(false) lets a tick that is already running finish; clearing the field makes a second
     * call do nothing.
     */
    public void cancelTick() {
        if (tickTask != null) {
            tickTask.cancel(false);
            tickTask = null;
        }
    }

}
