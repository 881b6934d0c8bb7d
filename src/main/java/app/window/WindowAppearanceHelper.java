package app.window;

import android.view.Window;
import android.view.WindowInsetsController;

/** API 30 window calls: edge-to-edge layout and light system-bar appearance. */
public final class WindowAppearanceHelper {
    public static void enableEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** Sets or clears the light status and navigation bar appearance. */
    public static void setAppearance(WindowInsetsController controller, int flags) {
        controller.setSystemBarsAppearance(flags, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void setNavigationBarAppearance(WindowInsetsController controller, int flags) {
        controller.setSystemBarsAppearance(flags, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
