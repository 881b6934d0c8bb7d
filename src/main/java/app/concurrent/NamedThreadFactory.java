/*
 * Creates daemon threads named prefix-n. n comes from the caller's counter, so passing new
 * AtomicInteger(1) names the first thread "xxm-io-1".
 */
package app.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Backs {@link AppExecutors}: creates daemon threads named {@code prefix-n}.
 */
public final class NamedThreadFactory implements ThreadFactory {

    public final String prefix;
    public final AtomicInteger counter;

    public NamedThreadFactory(String prefix, AtomicInteger counter) {
        this.prefix = prefix;
        this.counter = counter;
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread t = new Thread(r, prefix + "-" + counter.getAndIncrement());
        // Daemon threads do not keep the JVM running on exit.
        t.setDaemon(true);
        return t;
    }
}
