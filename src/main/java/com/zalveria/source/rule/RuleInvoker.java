/*
 * Runs one rule method in the separate rule engine process and returns its string result. A call
 * blocks a background thread, takes a permit from a per-kind semaphore and reuses one lazily
 * created engine connector. It sends the rule, method and arguments as JSON through a pipe,
 * passing a host stub for callbacks, and reads a JSON reply carrying either "result" or "error".
 * Cleanup in finally always runs in this order: mark the token cancelled, cancel the handle in the
 * engine, release the connection hold, then return the permit.
 */
package com.zalveria.source.rule;

import android.content.Context;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RuleInvoker {
    /**
     * Shared by every invoker and by RuleHostStub, which runs engine callbacks on it.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(16, 24, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new app.concurrent.NamedThreadFactory("xxm-rule", new AtomicInteger(1)));
    /**
     * Fair permits serve waiting callers first come, first served; searches get their own pool of
     * 12 so they don't wait behind other methods limited to 8.
     */
    public static final Semaphore normalSemaphore = new Semaphore(8, true);
    public static final Semaphore searchSemaphore = new Semaphore(12, true);

    static {
        // 让核心线程空闲超时后也可回收。
        executor.allowCoreThreadTimeOut(true);
    }

    public final Context appContext;

    public RuleInvoker(Context context) {
        appContext = context.getApplicationContext();
    }

    public void validateRule(SourceRule rule) throws IOException {
        callRule(rule, "validate", new JSONArray());
    }

    public String callRule(SourceRule rule, String method, JSONArray args) throws IOException {
        // Calls block on semaphores and Binder replies, so they are refused on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("RULE_BACKGROUND_THREAD_REQUIRED");
        }
        final Semaphore semaphore = "search".equals(method)
                ? searchSemaphore
                : normalSemaphore;
        // The permit is taken before the try, so finally releases it only once it was really
        // acquired; an interrupted wait throws without releasing.
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("RULE_CALL_CANCELLED");
        }
        final RuleEngineConnector connector;
        // The connector is a process-wide singleton created lazily under the class lock, so
        // concurrent first calls build only one.
        synchronized (RuleEngineConnector.class) {
            if (RuleEngineConnector.instance == null) {
                RuleEngineConnector.instance = new RuleEngineConnector(appContext.getApplicationContext());
            }
            connector = RuleEngineConnector.instance;
        }
        final Thread owner = Thread.currentThread();
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final CancelToken token = new CancelToken(cancelled, owner);
        // The timeout depends on the method, e.g. "search" gets 5500 ms, "playUrl" 8000 ms and any
        // unlisted method such as "validate" 10000 ms.
        final int timeoutMillis = "search".equals(method)
                ? 5500
                : ("charts".equals(method) || "playlists".equals(method)
                        ? 7000
                        : ("playUrl".equals(method)
                                ? 8000
                                : 10000));
        final NetworkGuard guard = new NetworkGuard(rule, token, timeoutMillis);
        guard.method = method;
        // A random handle names this call in the engine so finally can cancel exactly this
        // execution.
        final String handle = UUID.randomUUID().toString();
        final RuleHostStub host = new RuleHostStub(token, rule, guard);
        RuleEngineConnector.EngineConnection conn = null;
        IRuleEngine engine = null;
        try {
            conn = connector.acquireEngine();
            final RuleEngineConnector.EngineConnection activeConnection = conn;
            final JSONObject payload = new JSONObject()
                    .put("rule", rule.toJson())
                    .put("method", method)
                    .put("args", args == null ? new JSONArray() : args);
            engine = connector.requireEngine(activeConnection);
            final IRuleEngine activeEngine = engine;
            final JSONObject result;
            // The payload pipe is closed by try-with-resources once the reply has been read.
            try (ParcelFileDescriptor input = PipeUtils.writePipe(payload.toString())) {
                final ParcelFileDescriptor output = activeEngine.execute(handle, input, host);
                final String raw = PipeUtils.readPipe(output);
                result = new JSONObject(raw);
            }
            // An error reported by the engine becomes the IOException message as is.
            if (result.has("error")) {
                throw new IOException(result.getString("error"));
            }
            // Even a successful reply is discarded if the calling thread was interrupted
            // meanwhile.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("RULE_CALL_CANCELLED");
            }
            return result.getString("result");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("RULE_CALL_CANCELLED");
        } catch (RemoteException e) {
            // A RemoteException means the engine process is unreachable, so this connection is
            // dropped under the connector lock and later calls reconnect.
            if (conn != null) {
                final RuleEngineConnector.EngineConnection activeConnection = conn;
                synchronized (connector.lock) {
                    connector.disconnect(activeConnection);
                }
            }
            throw new IOException("RULE_PROCESS_DISCONNECTED", e);
        } catch (JSONException e) {
            throw new IOException("RULE_PROCESS_INVALID_REPLY", e);
        } finally {
            // Marking the token cancelled first tells any host callback still running for this
            // call to stop.
            cancelled.set(true);
            if (engine != null) {
                try {
                    engine.cancel(handle);
                } catch (RemoteException ignored) {
                }
            }
            // Releasing the hold and the permit last lets the next caller proceed only after this
            // call's engine work has been cancelled.
            if (conn != null) {
                connector.releaseHold(conn);
            }
            semaphore.release();
        }
    }
}
