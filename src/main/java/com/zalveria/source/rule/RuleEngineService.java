/*
 * Runs rule calls for other processes. execute checks the call, registers it by key, hands it to a
 * bounded worker pool and returns the read end of a pipe. The worker reads a JSON request from the
 * caller's descriptor, runs the rule's script and writes one JSON object holding either result or
 * error to the write end. A watchdog task is scheduled while each call runs, and the calls map
 * ties cancel, duplicate-key checks and onDestroy to the live RuleCall.
 */
package com.zalveria.source.rule;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import app.offline.ProcessActionTask;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuleEngineService extends Service {
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
    /**
     * 16 core threads and up to 24, with a 32-slot queue: extra threads start only once the queue
     * is full, and the 57th concurrent call is rejected, which execute turns into null.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            16,
            24,
            30,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32)
    );

    /**
     * One live RuleCall per key; entries leave through cancel, the call's own finally block or
     * onDestroy.
     */
    private final ConcurrentHashMap<String, RuleCall> calls = new ConcurrentHashMap<>();

    public final class RuleCall implements Runnable {
        public final String key;
        public final ParcelFileDescriptor input;
        public final ParcelFileDescriptor output;
        public final IRuleHost host;

        public final FutureTask<Void> task;

        public RuleCall(String key, ParcelFileDescriptor input, ParcelFileDescriptor output, IRuleHost host) {
            this.key = key;
            this.input = input;
            this.output = output;
            this.host = host;
            this.task = new FutureTask<>(this, null);
        }

        /**
         * Interrupts a running task, drops a queued one from the pool so it never starts, and
         * closes both descriptors.
         */
        public final void abort() {
            FutureTask<Void> futureTask = this.task;
            futureTask.cancel(true);
            RuleEngineService.this.workers.remove(futureTask);
            PipeUtils.closeQuietly(this.output);
            PipeUtils.closeQuietly(this.input);
        }

        @Override
        public final void run() {
            String callKey = this.key;
            ParcelFileDescriptor request = this.input;
            // This first watchdog task covers reading and parsing the request.
            Future<?> watchdogFuture = RuleEngineService.this.watchdog.schedule(
                    new ProcessActionTask(2),
                    95L,
                    TimeUnit.SECONDS
            );
            try {
                try (OutputStream autoCloseOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(this.output)) {
                    JSONObject response = new JSONObject();
                    try {
                        JSONObject requestJson = new JSONObject(PipeUtils.readPipe(request));
                        SourceRule sourceRule = new SourceRule(requestJson.getJSONObject("rule"));
                        // Cancel without interrupting before re-arming; e.g. a 30-second rule
                        // timeout re-arms for 35 seconds.
                        watchdogFuture.cancel(false);
                        // Re-arm the watchdog with the rule's own timeout plus a margin.
                        watchdogFuture = RuleEngineService.this.watchdog.schedule(new ProcessActionTask(3), sourceRule.timeoutSeconds + 5L, TimeUnit.SECONDS);
                        String method = requestJson.getString("method");
                        JSONArray args = requestJson.getJSONArray("args");
                        response.put("result", RuleScripts.runScript(sourceRule, new androidx.media3.exoplayer.analytics.g_2(this, method, 14), method, args));
                    } catch (Throwable th) {
                        String message = th.getMessage();
                        if (message == null || message.isEmpty()) {
                            message = th.getClass().getSimpleName();
                        }
                        // Out-of-memory becomes a fixed code; otherwise the message, or the class
                        // name when it is empty, is cut to 240 characters.
                        response.put("error", th instanceof OutOfMemoryError ? "RULE_OUT_OF_MEMORY" : message.substring(0, Math.min(240, message.length())));
                    }
                    // An aborted call has been interrupted, so it writes nothing to a pipe abort
                    // already closed.
                    if (!Thread.currentThread().isInterrupted()) {
                        autoCloseOutputStream.write(response.toString().getBytes(StandardCharsets.UTF_8));
                        autoCloseOutputStream.flush();
                    }
                }
            } catch (Exception unused) {
            } finally {
                // remove(key, this) drops only this call's own mapping, so a newer call registered
                // under the same key after a cancel stays.
                watchdogFuture.cancel(false);
                RuleEngineService.this.calls.remove(callKey, this);
                PipeUtils.closeQuietly(request);
            }
        }
    }

    private final IRuleEngine.Stub binder = new IRuleEngine.Stub() {
        @Override
        public final void cancel(String key) {
            if (key == null) {
                return;
            }
            RuleCall removedCall = RuleEngineService.getCalls(RuleEngineService.this).remove(key);
            if (removedCall != null) {
                removedCall.abort();
            }
        }

        @Override
        public final ParcelFileDescriptor execute(String key, ParcelFileDescriptor input, IRuleHost host) {
            // Refused with null: a null or over-80-character key, or a missing input or host; the
            // input is still closed.
            if (key == null || key.length() > 80 || input == null || host == null) {
                PipeUtils.closeQuietly(input);
                return null;
            }
            ParcelFileDescriptor[] pipe;
            try {
                pipe = ParcelFileDescriptor.createPipe();
            } catch (Exception unused) {
                return null;
            }
            ParcelFileDescriptor readEnd = pipe[0];
            RuleCall ruleCall = null;
            try {
                ruleCall = new RuleCall(key, input, pipe[1], host);
                // A key already in use is refused: the new call is aborted, closing the caller's
                // input and the write end, and the read end is closed too.
                if (RuleEngineService.getCalls(RuleEngineService.this).putIfAbsent(key, ruleCall) == null) {
                    RuleEngineService.getWorkers(RuleEngineService.this).execute(ruleCall.task);
                    return readEnd;
                }
                ruleCall.abort();
                PipeUtils.closeQuietly(readEnd);
                return null;
            } catch (Exception unused2) {
                if (ruleCall != null) {
                    RuleEngineService.getCalls(RuleEngineService.this).remove(key, ruleCall);
                    ruleCall.abort();
                }
                PipeUtils.closeQuietly(readEnd);
                return null;
            }
        }
    };

    public static ConcurrentHashMap<String, RuleCall> getCalls(RuleEngineService service) {
        return service.calls;
    }
    public static ScheduledExecutorService getWatchdog(RuleEngineService service) {
        return service.watchdog;
    }
    public static ThreadPoolExecutor getWorkers(RuleEngineService service) {
        return service.workers;
    }


    @Override
    public IBinder onBind(Intent intent) { return this.binder; }

    @Override
    public void onDestroy() {
        // Aborts every tracked call before shutdownNow interrupts whatever the executors are still
        // running.
        for (RuleCall call : this.calls.values()) {
            call.abort();
        }
        this.calls.clear();
        this.workers.shutdownNow();
        this.watchdog.shutdownNow();
        super.onDestroy();
    }
}
