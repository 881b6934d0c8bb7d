/*
 * Bootstraps the application: onCreate decides whether the current process is the app's main
 * process and, only if so, queues an AppTask with code 0 on the I/O executor. The static
 * initialize builds settings, the Room database, the rule pool and engine, the source list, the
 * repositories, the player singletons and the notification channels, in that order, on the
 * instance's public fields. It then completes initFuture, or fails it with whatever was thrown.
 * refreshSources rebuilds the MusicSource list from the enabled rules whenever their signature
 * string changes, so unchanged rules leave the published list and caches untouched.
 */
package com.zalveria;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Process;

import app.concurrent.AppExecutors;
import app.concurrent.AppTask;
import app.concurrent.LocalMediaScanner;
import app.concurrent.SourceHolder;

import app.playback.MusicRepository;

import com.zalveria.data.AppDatabase;
import com.zalveria.data.AppSettings;
import com.zalveria.data.MusicDao;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.rule.RuleInvoker;
import com.zalveria.source.rule.RuleStore;
import com.zalveria.source.rule.RuleSyncWorker;
import com.zalveria.source.rule.RulePoolSync;
import com.zalveria.update.UpdateClient;

import app.download.DownloadManager;

import app.library.LibraryRepository;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.player.ui.StreamCacheManager;

public final class App extends Application {

    /**
     * Set on every onCreate, before the process check, so it is non-null even in processes that
     * skip initialisation.
     */
    public static App instance;

    /**
     * Completed with null after initialize has filled every field and flag, or exceptionally with
     * the first Throwable it hits; a caller that waits on it never sees a half-built app without
     * an error.
     */
    public final CompletableFuture<Void> initFuture = new CompletableFuture<>();
    /**
     * Starts empty and is only swapped as a whole by refreshSources for an unmodifiable list, so
     * readers holding this reference always see a complete list.
     */
    public final AtomicReference<List<com.zalveria.source.MusicSource>> initSources = new AtomicReference<>(Collections.emptyList());
    public final AtomicBoolean noSources = new AtomicBoolean(false);

    public final CopyOnWriteArrayList<Runnable> postInit = new CopyOnWriteArrayList<>();
    public final UpdateClient updateClient = new UpdateClient();

    public AppDatabase database;
    public AppSettings settings;
    public LibraryRepository repository;
    public DownloadManager downloader;
    public RuleStore rulePool;
    public RulePoolSync ruleEngine;
    public MusicRepository playbackController;
    public StreamCacheManager session;
    public MusicPlayerController player;
    public com.zalveria.source.CircuitBreaker sourceRegistry;
    public RuleInvoker ruleContext;

    /**
     * Last string produced by describeRules and applied; null until the first refresh, so even an
     * empty rule set triggers one rebuild.
     */
    public volatile String lastRuleSignature;

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;

        try {
            // A uid that differs from the package's own uid, or any failure reading it, ends
            // onCreate with nothing initialised.
            if (Process.myUid() != getApplicationInfo().uid) return;
        } catch (Throwable ignored) {
            return;
        }
        // Only the main process (named like the package, without ':') initialises the app.
        boolean start;
        String rawSeg = null;
        try {
            rawSeg = getPackageName();
        } catch (Throwable ignored) {
        }
        String procBase = null;
        // Application.getProcessName exists only from API 28, so older devices go straight to the
        // fallbacks below.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                String pn = Application.getProcessName();
                if (pn != null) {
                    pn = pn.trim();
                    if (!pn.isEmpty()) procBase = pn;
                }
            } catch (Throwable ignored) {
            }
        }
        if (procBase == null || procBase.isEmpty()) {
            // cmdline holds NUL-separated arguments; the bytes up to the first NUL (at most 512
            // read) are the process name.
            try (FileInputStream fis = new FileInputStream("/proc/self/cmdline")) {
                byte[] buf = new byte[512];
                int n = 0;
                while (n < buf.length) {
                    int r = fis.read(buf, n, buf.length - n);
                    if (r <= 0) break;
                    n += r;
                }
                int end = 0;
                while (end < n && buf[end] != 0) end++;
                if (end > 0) {
                    procBase = new String(buf, 0, end, StandardCharsets.UTF_8).trim();
                    if (procBase.isEmpty()) procBase = null;
                }
            } catch (Throwable ignored) {
            }
        }
        // Last fallback: scans running processes for the entry whose pid is this one and takes its
        // trimmed name.
        if (procBase == null || procBase.isEmpty()) {
            try {
                int pid = Process.myPid();
                Object sysAm = getSystemService(ACTIVITY_SERVICE);
                if (sysAm instanceof android.app.ActivityManager) {
                    List<ActivityManager.RunningAppProcessInfo> procs =
                            ((android.app.ActivityManager) sysAm).getRunningAppProcesses();
                    if (procs != null) {
                        for (ActivityManager.RunningAppProcessInfo info : procs) {
                            if (info == null || info.pid != pid) continue;
                            String pn = info.processName;
                            if (pn == null) continue;
                            pn = pn.trim();
                            if (!pn.isEmpty()) {
                                procBase = pn;
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // When either name is unknown, the decision falls back to a repeat of the uid check; only
        // a null ApplicationInfo or an exception blocks startup here.
        if (procBase == null || procBase.isEmpty() || rawSeg == null || rawSeg.isEmpty()) {
            try {
                ApplicationInfo ai = getApplicationInfo();
                if (ai == null || Process.myUid() != ai.uid) start = false;
                else start = true;
            } catch (Throwable ignored) {
                start = false;
            }
        } else if (procBase.indexOf(':') >= 0) {
            start = false;
        } else {
            // Requires an exact match, so a process named like "com.example" for package
            // "com.example" starts, while any other name does not.
            start = rawSeg.equals(procBase);
        }
        if (!start) return;
        AppExecutors.ioExecutor.execute(new AppTask(this, 0));
    }

    public static void initialize(App app) {
        try {
            File dbDir = app.getFilesDir();
            app.settings = new AppSettings(dbDir);

            app.database = androidx.room.Room.databaseBuilder(app, AppDatabase.class, "zalveria.db").build();
            // Room opens its database lazily; asking for the writable database here makes open or
            // migration errors surface now and reach the outer catch, failing initFuture.
            app.database.getOpenHelper().getWritableDatabase();
            MusicDao genres = app.database.musicDao();
            genres.ensureFavoritePlaylist(app.getString(R.string.mine_favorites), System.currentTimeMillis());

            File rulesDir = new File(dbDir, "rules_pool");
            app.rulePool = new RuleStore(rulesDir);
            app.sourceRegistry = new com.zalveria.source.CircuitBreaker();

            app.ruleContext = new RuleInvoker(app);
            // The engine is built before refreshSources so the pool and invoker that
            // refreshSources reads are already set.
            app.ruleEngine = new RulePoolSync(
                    app.settings,
                    app.rulePool,
                    new SourceHolder(app.ruleContext, 0),
                    new AppTask(app, 1)
            );
            // playbackController is still null at this point, so this first refresh fills
            // initSources without clearing any caches.
            app.refreshSources();

            Object genresName = LibraryRepository.DEFAULTS;
            AppSettings locals = app.settings;
            MusicDao lyricsDao = app.database.musicDao();

            app.repository = new LibraryRepository(app, locals, lyricsDao);
            Object genderMale = MusicRepository.genreNames;
            // The first scanner gets the AtomicReference itself, not its current list, so it can
            // see lists published by later refreshes.
            app.playbackController = new MusicRepository(
                    app.database,
                    app.settings,
                    app.sourceRegistry,
                    app.ruleEngine,
                    new LocalMediaScanner(0, app.initSources),
                    new LocalMediaScanner(1, app.repository),
                    dbDir
            );

            app.session = StreamCacheManager.getInstance(app);
            app.downloader = DownloadManager.getInstance(app);
            app.player = MusicPlayerController.getInstance(app);
            // Notification channels exist only from API 26; both use low importance.
            if (Build.VERSION.SDK_INT >= 26) {
                android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
                if (nm != null) {
                    nm.createNotificationChannel(new android.app.NotificationChannel("playback", app.getString(R.string.channel_playback), android.app.NotificationManager.IMPORTANCE_LOW));
                    nm.createNotificationChannel(new android.app.NotificationChannel("downloads", app.getString(R.string.channel_downloads), android.app.NotificationManager.IMPORTANCE_LOW));
                }
            }

            // Set before completing initFuture so code resumed by the future reads a flag that
            // matches initSources.
            app.noSources.set(app.initSources.get().isEmpty());
            app.initFuture.complete(null);

            try {
                RuleSyncWorker.schedule(app);
            } catch (Throwable ignored) {
            }
            // AppTask code 2 is queued only when at least one source was built from the rules.
            if (!app.initSources.get().isEmpty()) {
                AppExecutors.ioExecutor.execute(new AppTask(app, 2));
            }
            try {
                AppExecutors.netExecutor.execute(new AppTask(app, 3));
            } catch (Throwable err) {
                // If the network executor rejects the task, getAndSet ensures AppTask code 4 is
                // posted to the main thread at most once, and only while noSources was still true.
                if (app.noSources.getAndSet(false)) {
                    AppExecutors.postToMain(new AppTask(app, 4));
                }
            }
        } catch (Throwable err) {
            app.initFuture.completeExceptionally(err);
        }
    }

    /**
     * Builds "id@version:fingerprint;" for each non-null rule, e.g. id a, version 2, fingerprint
     * f1 gives "a@2:f1;". A null or empty list gives "", and so does a list with only nulls.
     */
    public static String describeRules(List<com.zalveria.source.rule.SourceRule> rules) {
        if (rules == null || rules.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (com.zalveria.source.rule.SourceRule r : rules) {
            if (r == null) continue;
            sb.append(r.id).append('@').append(r.version).append(':').append(r.fingerprint).append(';');
        }
        return sb.toString();
    }

    /**
     * Synchronized so two refreshes cannot interleave between comparing the signature and
     * publishing the list. Returns true only when a new list was published.
     */
    public final synchronized boolean refreshSources() {
        if (rulePool == null || ruleContext == null) {
            return false;
        }

        List<com.zalveria.source.rule.SourceRule> enabled = rulePool.getEnabledRules();
        String sig = describeRules(enabled);
        // An unchanged signature means the same rules at the same versions and fingerprints, so
        // the existing sources are kept as they are.
        if (sig.equals(lastRuleSignature)) {
            return false;
        }

        List<com.zalveria.source.MusicSource> list = new ArrayList<>(enabled.size());
        for (com.zalveria.source.rule.SourceRule r : enabled) {
            list.add(new com.zalveria.source.MusicSourceClient(r, ruleContext));
        }
        initSources.set(Collections.unmodifiableList(list));
        // The signature is stored only after the new list is published, so a failure while
        // building clients leaves the old signature and the next call retries.
        lastRuleSignature = sig;

        // Cached results from the previous sources are cleared once the repository exists; an
        // instanceof check on null is false, which skips this during startup.
        if (playbackController instanceof MusicRepository) {
            playbackController.clearCaches();
        }

        return true;
    }

}
