/*
 * Runs the rule-pool sync from WorkManager. schedule registers one named periodic job that needs a
 * connected network, and doWork runs one sync pass and maps its outcome to a WorkManager result.
 * doWork prefers the running app's engine after a bounded wait for app start-up, and otherwise
 * assembles its own engine from the app's files directory.
 */
package com.zalveria.source.rule;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalveria.App;
import com.zalveria.data.AppSettings;

import app.concurrent.AppTask;
import app.concurrent.SourceHolder;

import java.io.File;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import app.result.LoadResult;

/**
 * Periodic background synchronization of the rule pool.
 */
public final class RuleSyncWorker extends Worker {

    public RuleSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void schedule(Context context) {
        if (context == null) return;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // Every 2 hours: sync() itself goes to the network only after 2 hours or on a new day.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(RuleSyncWorker.class, 2, TimeUnit.HOURS)
                .setConstraints(constraints).build();
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        // KEEP leaves an already-enqueued job with this name untouched, so calling schedule again
        // does not reset its period.
        workManager.enqueueUniquePeriodicWork("zalveria_silent_rule_sync", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        String today = LocalDate.now().toString();
        try {
            App app = App.instance;
            if (app != null) {
                // Waits at most 15 seconds for app initialisation; a timeout or failure is ignored
                // and the sync goes ahead.
                try { app.initFuture.get(15, TimeUnit.SECONDS); } catch (Exception ignored) { }
            }
            RulePoolSync sync = (app != null) ? app.ruleEngine : null;
            if (sync == null) {
                // No engine from the running app: build a standalone one.
                File fallbackDir = context.getFilesDir();
                // Settings come from the files directory and rules from its rules_pool subfolder;
                // the app bridge is built only when App.instance exists.
                AppSettings silentSettings = new AppSettings(fallbackDir);
                RuleStore silentStore = new RuleStore(new File(fallbackDir, "rules_pool"));
                RuleInvoker silentInvoker = new RuleInvoker(context);
                SourceHolder silentHolder = new SourceHolder(silentInvoker, 2);
                AppTask appBridge = (app != null) ? new AppTask(app, 6) : null;
                sync = new RulePoolSync(silentSettings, silentStore, silentHolder, appBridge);
            }
            // today is the local date as an ISO yyyy-MM-dd string.
            LoadResult<Integer> outcome = sync.sync(0, today);
            // Kind 2 asks for a retry; anything else that is not a success fails.
            return outcome.isSuccess()
                    ? Result.success()
                    : (outcome.code == 2
                            ? Result.retry()
                            : Result.failure());
        } catch (Exception e) {
            // Any exception, including one while building the standalone engine, asks WorkManager
            // to retry later.
            return Result.retry();
        }
    }
}
