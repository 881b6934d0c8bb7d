package com.zalveria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveria.player.MusicPlaybackService;
import com.zalveria.source.rule.RuleEngineConnector;
import com.zalveria.source.rule.RuleEngineService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the app under Robolectric, and nothing of the app's own: the device a user
 * has (Wi-Fi, free storage; its MediaStore comes with the providers, see ProvidersShadow), grants
 * the runtime permissions a user would, hands each bound service's binder to bindService and runs
 * each started service as the system does, starts MainActivity, runs the main looper while the
 * app's background threads work, and reads the screen (texts, clicks, screenshots). Used as a JUnit
 * rule: the process ends after each test.
 */
public final class AppHost extends ExternalResource {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** The services the system runs, by class name; the bound ones live until the process ends. */
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    /** Starts the app as the launcher does and waits until MainActivity has built its UI. */
    public AppHost start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        shadow.grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        wifi(true);
        ShadowStatFs.registerStats("/", 2_000_000, 1_000_000, 1_000_000); // 4 GB free of 8 GB
        // The services start after App's settings exist, as on a device (bound only after start-up).
        runUntil(() -> App.instance != null && App.instance.settings != null, 30_000);
        bindable(new Intent(app, RuleEngineService.class), RuleEngineService.class);
        bindable(new Intent(app, MusicPlaybackService.class).setAction(MusicPlaybackService.ACTION_LOCAL_BIND),
                MusicPlaybackService.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        runUntil(() -> activity.mainLayout != null, 30_000);
        return this;
    }

    private void bindable(Intent intent, Class<? extends android.app.Service> type) {
        ServiceController<?> service = Robolectric.buildService(type, intent).create();
        services.put(type.getName(), service);
        bound.add(type.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.get().onBind(intent));
    }

    @Override
    protected void after() {
        if (controller != null) controller.pause().stop().destroy();
        for (ServiceController<?> service : services.values()) service.destroy();
        RuleEngineConnector.instance = null; // the process ends: its engine link (bound to this test's app) goes too
        com.zalveria.player.MusicPlayerController.sInstance = null; // and the player, cache and downloader singletons
        app.player.ui.StreamCacheManager.instance = null;
        app.download.DownloadManager.instance = null;
    }

    /**
     * The device joins Wi-Fi (internet, not metered) or falls back to mobile data, and the app's
     * registered network callbacks hear of it.
     */
    public void wifi(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        Network net = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(net, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onCapabilitiesChanged(net, caps);
    }

    /**
     * The system's part for started services: each is created on its first start and handed
     * onStartCommand; one that stopped itself (or was stopped) is destroyed unless it is bound.
     */
    private void serveStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStoppedService()) != null; ) stopped(i.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf((android.app.Service) services.get(name).get()).isStoppedBySelf()) stopped(name);
        }
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    /** Whether the system runs a service of this type now, started or bound. */
    public boolean runs(Class<? extends android.app.Service> type) {
        return services.containsKey(type.getName());
    }

    private void stopped(String name) {
        if (!bound.contains(name) && services.containsKey(name)) services.remove(name).destroy();
    }

    /** Runs the main looper (fake clock) and lets real background threads work until cond holds. */
    public boolean runUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (!bound.isEmpty()) serveStartedServices(); // from start()'s binding on, so a start reaches the bound instance
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return cond.getAsBoolean();
    }

    /** Runs app code that must not run on the main thread (database, network) while the looper runs on. */
    public <T> T io(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        if (!runUntil(task::isDone, 60_000)) throw new AssertionError("background work still running");
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        runUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    public View root() {
        return activity.getWindow().getDecorView();
    }

    /** The topmost window: the last dialog or sheet still open, else the activity's. */
    public View top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        }
        return root();
    }

    /** The visible texts on screen, in drawing order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(root(), out);
        return out;
    }

    /** The visible texts under v (a dialog's decor view, say), in drawing order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    public boolean waitForText(String text, long timeoutMs) {
        return runUntil(() -> find(root(), text) != null, timeoutMs);
    }

    /** Taps the visible view showing text (or described by it): its nearest clickable ancestor. */
    public void click(String text) {
        click(root(), text);
    }

    /** Taps text under root (a dialog's decor view, say). */
    public void click(View root, String text) {
        tap(root, text);
        run(300);
    }

    /** Taps text under root and returns at once: the state the tap itself left, before the looper runs on. */
    public void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" among " + texts(root));
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("nothing clickable holds \"" + text + "\"");
        v.performClick();
    }

    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (text.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View hit = find(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Draws the window into target/screenshots/NAME.png (needs GraphicsMode NATIVE). */
    public File screenshot(String name) throws Exception {
        return screenshot(name, root());
    }

    /** Draws root (a dialog's decor view, say) into target/screenshots/NAME.png. */
    public static File screenshot(String name, View root) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 360;
        int h = root.getHeight() > 0 ? root.getHeight() : 760;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
