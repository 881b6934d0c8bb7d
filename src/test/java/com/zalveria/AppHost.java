package com.zalveria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the app under Robolectric, and nothing of the app's own: grants the runtime
 * permissions a user would, hands each bound service's binder to bindService as the system does,
 * starts MainActivity, runs the main looper while the app's background threads work, and reads
 * the screen (texts, clicks, screenshots). Used as a JUnit rule: the process ends after each test.
 */
public final class AppHost extends ExternalResource {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** Starts the app as the launcher does and waits until MainActivity has built its UI. */
    public AppHost start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        shadow.grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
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
        services.add(service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.get().onBind(intent));
    }

    @Override
    protected void after() {
        if (controller != null) controller.pause().stop().destroy();
        for (ServiceController<?> service : services) service.destroy();
        RuleEngineConnector.instance = null; // the process ends: its engine link (bound to this test's app) goes too
        com.zalveria.player.MusicPlayerController.sInstance = null; // and the player, cache and downloader singletons
        app.player.ui.StreamCacheManager.instance = null;
        app.download.DownloadManager.instance = null;
    }

    /** Runs the main looper (fake clock) and lets real background threads work until cond holds. */
    public boolean runUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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
