package com.zalveria.source.rule;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalveria.App;
import com.zalveria.data.AppSettings;

import concurrent.AppBridge;
import app.concurrent.SourceHolder;

import e0.r_2;

import f0.g0_2;
import f0.x_2;

import java.io.File;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.result.LoadResult;

/**
 * Periodic background synchronization of the rule pool.
 */
public final class RuleSyncWorker extends Worker {

    public RuleSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * A null context does nothing. The job is enqueued under a fixed unique name, so repeated
     * calls address the same periodic work.
     */
    public static void schedule(Context context) {
        if (context == null) return;
        Set triggers = r1.j_2.E0(new LinkedHashSet<>());
        e0.c_2 constraints = new e0.c_2(2, false, false, false, false, -1L, -1L, triggers);
        r_2.a_2 builder = new e0.n_2.a_2(TimeUnit.HOURS);
        builder.b.j = constraints;
        e0.n_2 request = (e0.n_2) builder.a();
        g0_2 workManager = g0_2.b(context.getApplicationContext());
        new x_2(workManager, "zalveria_silent_rule_sync", 2, Collections.singletonList(request)).d();
    }

    @Override
    public final androidx.work.d_2.a_2 f() {
        Context context = this.a;
        // ISO form yyyy-MM-dd, in the device's default time zone.
        String today = LocalDate.now().toString();
        try {
            App app = App.instance;
            if (app != null) {
                // Waits up to 15 seconds for app startup. A timeout or failure is ignored and the
                // sync goes ahead.
                try { app.initFuture.get(15, TimeUnit.SECONDS); } catch (Exception ignored) { }
            }
            RulePoolSync sync = (app != null) ? app.ruleEngine : null;
            if (sync == null) {
                // No engine from the running app: build a standalone one.
                File fallbackDir = context.getFilesDir();
                AppSettings silentSettings = new AppSettings(fallbackDir);
                RuleStore silentStore = new RuleStore(new File(fallbackDir, "rules_pool"));
                RuleInvoker silentInvoker = new RuleInvoker(context);
                SourceHolder silentHolder = new SourceHolder(silentInvoker, 2);
                // Without an App instance, the standalone engine gets a null bridge.
                AppBridge appBridge = (app != null) ? new AppBridge(app, 6) : null;
                sync = new RulePoolSync(silentSettings, silentStore, silentHolder, appBridge);
            }
            LoadResult<Integer> outcome = sync.sync(0, today);
            // Kind 2 asks for a retry; anything else that is not a success fails.
            return outcome.isSuccess()
                    ? new androidx.work.d_2.a_2.c_2()
                    : (outcome.code == 2
                            ? new androidx.work.d_2.a_2.b_2()
                            : new androidx.work.d_2.a_2.a_3());
        } catch (Exception e) {
            // Any exception asks for a retry, the same result as outcome kind 2.
            return new androidx.work.d_2.a_2.b_2();
        }
    }
}
