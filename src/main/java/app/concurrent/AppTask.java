package app.concurrent;

import android.content.Context;
import android.os.Looper;

import com.zalveria.App;
import com.zalveria.source.rule.RuleEngineConnector;
import com.zalveria.source.rule.RuleInvoker;
import com.zalveria.source.rule.RulePoolSync;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App-level background tasks, selected by kind: initialization, source refresh, rule pool sync,
 * rule-install handling and ready-callback dispatch.
 */
public final class AppTask implements Runnable {

    private static final int INITIALIZE = 0;
    private static final int DISPATCH_READY = 1;
    private static final int RULE_INVOKE = 2;
    private static final int INSTALL_RULE = 3;
    private static final int RUN_READY = 4;
    private static final int WARMUP_RULE_SOURCES = 5;

    public final int kind;
    public final App app;

    /**
     * kind picks the branch in run(); any value other than the named constants falls to the
     * default branch, which only refreshes sources.
     */
    public AppTask(App app, int kind) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public final void run() {
        switch (kind) {
            case RUN_READY:
                // Run every ready callback; one failing callback does not stop the rest.
                for (Runnable callback : app.postInit) {
                    try {
                        callback.run();
                    } catch (Throwable ignored) {
                    }
                }
                break;
            case DISPATCH_READY: {
                boolean changed = app.refreshSources();
                // Ready callbacks are posted only when the refresh reports a change and sources
                // are present.
                if (!app.noSources.get() && changed) {
                    AppExecutors.postToMain(new AppTask(app, RUN_READY));
                }
                break;
            }
            case WARMUP_RULE_SOURCES: {
                RuleInvoker invoker = app.ruleContext;
                // The rule engine is only bound off the main thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Context context = invoker.appContext;
                    RuleEngineConnector sync;
                    // The class lock lets concurrent warmups share one RuleEngineConnector. It is
                    // built from the application context, so the singleton keeps no shorter-lived
                    // context.
                    synchronized (RuleEngineConnector.class) {
                        if (RuleEngineConnector.instance == null) {
                            RuleEngineConnector.instance = new RuleEngineConnector(context.getApplicationContext());
                        }
                        sync = RuleEngineConnector.instance;
                    }
                    RuleEngineConnector.EngineConnection snapshot;
                    try {
                        snapshot = sync.acquireEngine();
                    } catch (Exception e) {
                        break;
                    }
                    sync.releaseHold(snapshot);
                }
                break;
            }
            case INSTALL_RULE: {
                AtomicBoolean flag = app.noSources;
                // Read before the refresh, so the notify decision below still sees the state on
                // entry.
                boolean wasNoSources = flag.get();
                boolean moved = false;
                try {
                    RulePoolSync engine = app.ruleEngine;
                    if (engine != null) {
                        engine.sync(10007, LocalDate.now().toString());
                    }
                    moved = app.refreshSources();
                    // Runs on the I/O pool, whose threads are not the main looper, so the warmup
                    // branch actually binds the engine. Skipped when no sources or no rule context exist.
                    if ((moved || wasNoSources) && !app.initSources.get().isEmpty() && app.ruleContext != null) {
                        AppExecutors.ioExecutor.execute(new AppTask(app, WARMUP_RULE_SOURCES));
                    }
                } catch (Throwable ignored) {
                    // Failures still fall through to the notify below.
                }
                // The flag is cleared even if the block above threw. Callbacks are posted if
                // sources moved, or the flag was set on entry or at this point.
                boolean cleared = flag.getAndSet(false);
                if (moved || cleared || wasNoSources) {
                    AppExecutors.postToMain(new AppTask(app, RUN_READY));
                }
                break;
            }
            case RULE_INVOKE: {
                RuleInvoker invoker = app.ruleContext;
                // The rule engine is only bound off the main thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Context context = invoker.appContext;
                    RuleEngineConnector sync;
                    synchronized (RuleEngineConnector.class) {
                        if (RuleEngineConnector.instance == null) {
                            RuleEngineConnector.instance = new RuleEngineConnector(context.getApplicationContext());
                        }
                        sync = RuleEngineConnector.instance;
                    }
                    RuleEngineConnector.EngineConnection snapshot;
                    try {
                        snapshot = sync.acquireEngine();
                    } catch (Exception e) {
                        break;
                    }
                    sync.releaseHold(snapshot);
                }
                break;
            }
            case INITIALIZE:
                App.initialize(app);
                break;
            default:
                app.refreshSources();
                break;
        }
    }
}
