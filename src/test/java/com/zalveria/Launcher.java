package com.zalveria;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start command (README): starts the app from its manifest and MainActivity, taps the texts
 * given in -Dlaunch.clicks (separated by ';') in the topmost window (an open dialog or sheet, else
 * the activity), saves a screenshot and prints the texts on screen, an open dialog's included, and
 * the notifications the app showed meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = Launcher.StatusBar.class)
public class Launcher {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        host.start();
        host.run(Long.getLong("launch.settle", 4000));
        for (String step : System.getProperty("launch.clicks", "").split(";")) {
            if (step.isBlank()) continue;
            host.click(host.top(), step.trim());
            host.run(Long.getLong("launch.settle", 4000));
        }
        File shot = host.screenshot(System.getProperty("launch.shot", "start"));
        System.out.println("screenshot: " + shot.getAbsolutePath());
        for (String text : host.texts()) System.out.println("  | " + text);
        View top = host.top();
        if (top != host.root()) {
            System.out.println("dialog:");
            for (String text : AppHost.texts(top)) System.out.println("  | " + text);
        }
        for (String note : StatusBar.seen) System.out.println("notification: " + note);
    }

    /** The status bar: notes each notification the app posts, however briefly it shows. */
    @Implements(NotificationManager.class)
    public static class StatusBar extends ShadowNotificationManager {
        static final Set<String> seen = Collections.synchronizedSet(new LinkedHashSet<>());

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification n) {
            seen.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " · " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            super.notify(tag, id, n);
        }
    }
}
