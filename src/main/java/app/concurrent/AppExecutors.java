package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared thread pools, the scheduled timer pool and the main-thread {@link Handler}.
 */
public final class AppExecutors {
    /** I/O pool. */
    public static final ThreadPoolExecutor ioExecutor =
            createPool("xxm-io", 8, 45L);

    /** Network pool. */
    public static final ThreadPoolExecutor netExecutor =
            createPool("xxm-net", 10, 45L);

    /** Audio pool. */
    public static final ThreadPoolExecutor audioExecutor =
            createPool("xxm-audio", 4, 45L);

    /** Download pool. */
    public static final ThreadPoolExecutor downloadExecutor =
            createPool("xxm-dl", 6, 60L);

    /** Scheduled pool. */
    public static final ScheduledThreadPoolExecutor timerExecutor;

    /** Main-thread handler, or null when no main looper is available. */
    public static final Handler mainHandler;

    static {
        // The serial pool is created but not kept.
        createPool("xxm-serial", 1, 60L);
        // Two timer threads that may time out when idle. Cancelled tasks leave the queue at once
        // instead of waiting for their delay.
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(
                2, new NamedThreadFactory("xxm-timer", new AtomicInteger(1)));
        pool.setKeepAliveTime(60L, TimeUnit.SECONDS);
        pool.allowCoreThreadTimeOut(true);
        pool.setRemoveOnCancelPolicy(true);
        timerExecutor = pool;
        Handler handler;
        try {
            // Looper access may throw where no Android runtime is present; mainHandler is then
            // null.
            Looper mainLooper = Looper.getMainLooper();
            handler = mainLooper != null ? new Handler(mainLooper) : null;
        } catch (Throwable t) {
            handler = null;
        }
        mainHandler = handler;
    }

    public static ThreadPoolExecutor createPool(String name, int maxThreads, long keepAliveSeconds) {
        // Core size equals max with an unbounded queue, so a pool never exceeds maxThreads and
        // extra tasks wait in the queue. Core timeout lets an idle pool drop to zero threads after
        // keepAliveSeconds.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                maxThreads,
                maxThreads,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory(name, new AtomicInteger(1))
        );
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** True when the calling thread is the main/UI looper thread. */
    public static boolean isMainThread() {
        try {
            Looper main = Looper.getMainLooper();
            return main != null && main.getThread() == Thread.currentThread();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Posts {@code r} to the main thread, or runs it inline if no main handler is available. */
    public static void postToMain(Runnable r) {
        Handler h = mainHandler;
        if (h != null) {
            h.post(r);
        } else {
            r.run();
        }
    }
}
