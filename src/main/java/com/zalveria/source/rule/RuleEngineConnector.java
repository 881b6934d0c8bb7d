/*
 * Shares one bound connection to RuleEngineService among callers. acquireEngine binds if needed,
 * waits for onServiceConnected to fill in the engine, and adds a hold. The caller then gets the
 * IRuleEngine through requireEngine and must call releaseHold when done. When the last hold goes,
 * an unbind is posted on the main looper three minutes later, and a new acquire cancels it. Every
 * state change happens under lock, and timeouts, dead binders and binder callbacks all end in
 * disconnect, which marks the connection released so that the next acquire binds afresh.
 */
package com.zalveria.source.rule;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Binds to RuleEngineService on demand and unbinds it after an idle delay. */
public final class RuleEngineConnector {
    public static RuleEngineConnector instance;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();
    /**
     * The current shared connection, or null after disconnect; it is read and replaced only while
     * holding lock.
     */
    public EngineConnection connection;

    public RuleEngineConnector(Context context) {
        this.context = context;
    }

    public EngineConnection acquireEngine() throws InterruptedException, IOException {
        IOException lastFailure = null;
        // Two attempts, so a connection that died between calls can be dropped and rebound once
        // before giving up.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            EngineConnection conn;
            synchronized (lock) {
                conn = connection;
                // A cached connection whose binder is dead is torn down here rather than handed
                // out.
                if (conn != null && conn.engine != null && !conn.engine.asBinder().isBinderAlive()) {
                    disconnect(conn);
                    conn = null;
                }
                if (conn == null) {
                    conn = new EngineConnection();
                    connection = conn;
                    // Set before binding so that disconnect knows it must unbind, even when
                    // bindService returns false or throws.
                    conn.bindStarted = true;
                    try {
                        Intent intent = new Intent(context, RuleEngineService.class);
                        if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                            failConnection(conn, "bind_rejected", null);
                        }
                    } catch (RuntimeException e) {
                        failConnection(conn, "bind_exception", e);
                    }
                }
                // The hold is taken before waiting, and a pending idle unbind is cancelled, so the
                // idle task cannot unbind a connection this caller is still waiting on.
                conn.holdCount++;
                mainHandler.removeCallbacks(conn.idleUnbindTask);
            }
            boolean acquired = false;
            try {
                // Failures and disconnect also count ready down, so the wait ends early when
                // binding fails. On timeout, the connection is failed for every waiter, not only
                // this one.
                if (!conn.ready.await(15, TimeUnit.SECONDS)) {
                    failConnection(conn, "bind_timeout", null);
                }
                synchronized (lock) {
                    // On success the method returns with the hold kept, so the caller owns it and
                    // must call releaseHold.
                    if (!conn.released && conn.engine != null && conn.engine.asBinder().isBinderAlive()) {
                        acquired = true;
                        return conn;
                    }
                    lastFailure = conn.error == null
                            ? new IOException("RULE_ENGINE_DISCONNECTED")
                            : conn.error;
                    disconnect(conn);
                }
            } finally {
                // On any failure or exception, including InterruptedException from await, the hold
                // taken above is given back.
                if (!acquired) releaseHold(conn);
            }
        }
        throw lastFailure == null ? new IOException("RULE_ENGINE_UNAVAILABLE") : lastFailure;
    }

    public void releaseHold(EngineConnection conn) {
        synchronized (lock) {
            // Clamped at zero so that an extra release cannot push the count negative.
            conn.holdCount = Math.max(0, conn.holdCount - 1);
            if (!conn.released && conn.holdCount == 0) {
                mainHandler.removeCallbacks(conn.idleUnbindTask);
                // The delay is 3 × 60 × 1000 = 180000 ms; removing before posting keeps at most
                // one pending unbind per connection.
                mainHandler.postDelayed(conn.idleUnbindTask, 3 * 60 * 1000L);
            }
        }
    }

    /**
     * Checks under lock, so a connection that a callback released after acquire gives an
     * IOException instead of a stale engine.
     */
    public IRuleEngine requireEngine(EngineConnection conn) throws IOException {
        synchronized (lock) {
            if (conn.released || conn.engine == null) {
                throw new IOException("RULE_ENGINE_DISCONNECTED");
            }
            return conn.engine;
        }
    }

    public void failConnection(EngineConnection conn, String reason, RuntimeException cause) {
        synchronized (lock) {
            // Only the first failure is recorded; once the connection is released, later callbacks
            // are ignored.
            if (conn.released) return;
            conn.error = new IOException("RULE_ENGINE_ERROR:" + reason, cause);
            Log.w("RuleEngine", reason);
            // Wakes threads waiting in acquireEngine so they see the error now instead of at the
            // timeout.
            conn.ready.countDown();
            disconnect(conn);
        }
    }

    /**
     * The caller must hold lock. Repeat calls do nothing because of released, and connection is
     * cleared only if it still points here, so a newer connection is left alone.
     */
    public void disconnect(EngineConnection conn) {
        if (conn.released) return;
        conn.released = true;
        conn.engine = null;
        conn.ready.countDown();
        mainHandler.removeCallbacks(conn.idleUnbindTask);
        if (connection == conn) connection = null;
        if (conn.bindStarted) {
            try {
                // IllegalArgumentException is swallowed, which covers a binding the system never
                // registered, such as after a rejected bind.
                context.unbindService(conn);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * A single binding attempt; once released it is never reused, and the next acquire creates a
     * fresh one.
     */
    public final class EngineConnection implements ServiceConnection {
        public final CountDownLatch ready = new CountDownLatch(1);
        public final Runnable idleUnbindTask = new Runnable() {
            @Override public void run() {
                final EngineConnection current = EngineConnection.this;
                synchronized (lock) {
                    // Re-checks under lock because a hold may have been taken after the task was
                    // posted.
                    if (!current.released && current.holdCount == 0) disconnect(current);
                }
            }
        };
        public boolean bindStarted;
        public boolean released;
        public int holdCount;
        public IRuleEngine engine;
        public IOException error;

        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (lock) {
                // A late callback after release is dropped, so a failed or timed-out connection
                // never gains an engine.
                if (released) return;
                engine = IRuleEngine.Stub.asInterface(binder);
                ready.countDown();
            }
        }

        /**
         * Each loss callback fails the connection, which unbinds it, so the next acquire binds a
         * new one.
         */
        @Override public void onServiceDisconnected(ComponentName name) {
            failConnection(this, "disconnected", null);
        }
        @Override public void onNullBinding(ComponentName name) {
            failConnection(this, "null_binding", null);
        }
        @Override public void onBindingDied(ComponentName name) {
            failConnection(this, "binding_died", null);
        }
    }
}
