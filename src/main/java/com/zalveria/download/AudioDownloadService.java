/*
 * Keeps downloads running in the background as a foreground service with a progress notification.
 * Callers start it through startSync, and each start asks the shared DownloadManager to publish
 * its task list on the io executor; that list comes back through onDownloadsUpdated.
 * updateServiceState counts the tasks still in progress. With none left it releases the wake and
 * Wi-Fi locks, leaves the foreground and stops; otherwise it takes the locks and shows or
 * refreshes the notification. The notification's pause action returns to onStartCommand as
 * ACTION_PAUSE_ALL.
 */
package com.zalveria.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.media3.common.util.Util;

import app.concurrent.AppExecutors;
import app.download.CoordinatorTask;
import app.download.DownloadManager;
import app.playback.DownloadObserver;

import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.data.DownloadTaskEntity;

import java.util.List;

public final class AudioDownloadService extends Service implements DownloadObserver.Listener {

    /**
     * Sent by the notification's pause action; onStartCommand handles it by queuing work on the
     * coordinator and then stopping the service.
     */
    public static final String ACTION_PAUSE_ALL = "com.zalveria.download.ACTION_PAUSE_ALL";
    public static final String ACTION_SYNC = "com.zalveria.download.ACTION_SYNC";

    /**
     * Both startForeground and NotificationManager.notify use this id, so later updates replace
     * the foreground notification instead of posting a second one.
     */
    private static final int NOTIFICATION_ID = 2042;
    // Timeout for holding the download wakelock (15 minutes).
    private static final long WAKELOCK_TIMEOUT_MS = 15 * 60 * 1000L;

    private DownloadManager coordinator;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Set once startForeground has succeeded. It decides whether an update enters the foreground
     * state or only re-posts the notification, and whether stopping must leave the foreground
     * first.
     */
    private boolean foregroundStarted;

    /**
     * The application context is used so the intent does not depend on the caller's lifetime. A
     * null context is ignored, and any exception thrown while starting, such as a refused
     * background start, is swallowed, so the caller sees no failure.
     */
    public static void startSync(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, AudioDownloadService.class).setAction(ACTION_SYNC);
        try {
            // From Android 8 the start goes through startForegroundService, which obliges the
            // service to call startForeground soon after; updateServiceState does that once at
            // least one task is active.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Util.startForegroundService(appContext, intent);
            } else {
                appContext.startService(intent);
            }
        } catch (Throwable ignored) {
            // Starting the service is best-effort.
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        coordinator = DownloadManager.getInstance(this);
        // Registered here and removed in onDestroy, so the singleton stops calling back into a
        // destroyed service; addIfAbsent prevents a duplicate registration of this instance.
        coordinator.listeners.addIfAbsent(this);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalveria:download");
            // The lock is not reference counted, so one release undoes any number of acquires, and
            // acquireLocks and releaseLocks can be called repeatedly without keeping counts
            // balanced.
            wakeLock.setReferenceCounted(false);
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Android 10 added the low-latency Wi-Fi mode; older releases fall back to the
            // high-performance mode.
            int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifiLock = wifiManager.createWifiLock(mode, "zalveria:download_wifi");
            wifiLock.setReferenceCounted(false);
        }
    }

    @Override
    public void onDestroy() {
        if (coordinator != null) {
            coordinator.listeners.remove(this);
        }
        // The locks are released here as well, because the service can be destroyed without any
        // update ever reaching zero active tasks.
        releaseLocks();
        foregroundStarted = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The pause action hands CoordinatorTask code 3 to the io executor, then leaves the
        // foreground and stops without waiting for that task to run.
        if (intent != null && ACTION_PAUSE_ALL.equals(intent.getAction())) {
            AppExecutors.ioExecutor.execute(new CoordinatorTask(coordinator, 3));
            stopForegroundCompat();
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // A fresh task list is read off the main thread and comes back through onDownloadsUpdated.
        AppExecutors.ioExecutor.execute(coordinator::notifyTasksChanged);
        // Not sticky, so after the process is killed the service is not recreated until a new
        // start is requested.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDownloadsUpdated(List<DownloadTaskEntity> tasks) {
        updateServiceState(tasks);
    }

    /**
     * active counts QUEUED, RUNNING and WAITING_NETWORK tasks and decides whether the service
     * stays up. Bytes are summed only over RUNNING and QUEUED tasks, so a task waiting for network
     * does not weigh on the percentage. Negative byte counts are treated as zero.
     */
    private void updateServiceState(List<DownloadTaskEntity> tasks) {
        int active = 0;
        int bytesTasks = 0;
        long done = 0L;
        long total = 0L;
        if (tasks != null) {
            for (DownloadTaskEntity task : tasks) {
                String state = task.state;
                if ("QUEUED".equals(state) || "RUNNING".equals(state) || "WAITING_NETWORK".equals(state)) {
                    active++;
                }
                if ("RUNNING".equals(task.state) || "QUEUED".equals(task.state)) {
                    bytesTasks++;
                    done += Math.max(0L, task.bytesDone);
                    total += Math.max(0L, task.bytesTotal);
                }
            }
        }
        if (active == 0) {
            // Nothing left to do — drop the service.
            releaseLocks();
            // stopForeground runs only when the foreground was actually entered. The flag is then
            // cleared so that a later update enters the foreground again.
            if (foregroundStarted) {
                stopForegroundCompat();
                foregroundStarted = false;
            }
            stopSelf();
            return;
        }
        acquireLocks();
        // Example: 30 of 120 bytes gives 25. The result is clamped to 0..100, and -1 when no total
        // is known selects an indeterminate bar in buildNotification.
        int percent = total > 0L
                ? (int) Math.min(100L, Math.max(0L, done * 100L / total))
                : -1;
        // The shown track number is the active count minus the RUNNING/QUEUED count, plus one.
        // Three active tasks with one waiting for network gives 3 - 2 + 1 = 2, shown as 2 of 3.
        Notification notification = buildNotification(Math.max(0, active - bytesTasks) + 1, active, percent);
        // startForeground itself shows the first notification, and the method returns so that it
        // is not posted a second time. If startForeground throws, the flag stays false and the
        // next update tries again.
        if (!foregroundStarted) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later the foreground service is tagged with the data-sync
                    // type.
                    startForeground(NOTIFICATION_ID, notification,
                            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                foregroundStarted = true;
            } catch (Throwable ignored) {
                // Tried again on the next update.
            }
            return;
        }
        // Later updates re-post under the same id, so the text and progress change in place.
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification(int currentTrack, int total, int percent) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The distinct request codes 201 and 202 keep the open and pause intents apart, and an
        // explicit mutability flag is required for PendingIntents from Android 12.
        PendingIntent openPending = PendingIntent.getActivity(this, 201, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent pauseIntent = new Intent(this, AudioDownloadService.class).setAction(ACTION_PAUSE_ALL);
        PendingIntent pausePending = PendingIntent.getService(this, 202, pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // From Android 8 a notification must name a channel; this one uses the "downloads" channel
        // id.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "downloads")
                : new Notification.Builder(this);
        // Math.min keeps the shown position from exceeding the total count.
        String text = total > 0
                ? getString(R.string.download_notification_progress, Math.min(currentTrack, total), total)
                : getString(R.string.download_preparing);
        // The notification is ongoing so it cannot be swiped away while downloads run, and
        // alert-once so each progress refresh stays silent.
        builder.setSmallIcon(R.drawable.ic_download)
                .setContentTitle(getString(R.string.download_notification_title))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openPending);
        if (percent >= 0) {
            builder.setProgress(100, percent, false);
        } else {
            builder.setProgress(0, 0, true);
        }
        Notification.Action pauseAction = new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_pause),
                getString(R.string.download_pause_all),
                pausePending).build();
        builder.addAction(pauseAction);
        return builder.build();
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the notification, and any failure is ignored.
     */
    private void stopForegroundCompat() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each lock is taken only when it is not already held. The wake lock lapses after
     * WAKELOCK_TIMEOUT_MS and is then no longer held, so the next task update acquires it again.
     * The Wi-Fi lock has no timeout and stays held until releaseLocks.
     */
    private void acquireLocks() {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing for a lock that is null or not held. Errors are swallowed separately for each
     * lock, so the Wi-Fi lock is still released when releasing the wake lock fails.
     */
    private void releaseLocks() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Throwable ignored) {
        }
    }
}
