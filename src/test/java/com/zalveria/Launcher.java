package com.zalveria;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the app from its manifest and MainActivity, taps the texts
 * given in -Dlaunch.clicks (separated by ';'), saves a screenshot and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Launcher {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        host.start();
        host.run(Long.getLong("launch.settle", 4000));
        for (String step : System.getProperty("launch.clicks", "").split(";")) {
            if (step.isBlank()) continue;
            host.click(step.trim());
            host.run(Long.getLong("launch.settle", 4000));
        }
        File shot = host.screenshot(System.getProperty("launch.shot", "start"));
        System.out.println("screenshot: " + shot.getAbsolutePath());
        for (String text : host.texts()) System.out.println("  | " + text);
    }
}
