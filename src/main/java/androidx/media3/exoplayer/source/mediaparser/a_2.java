package androidx.media3.exoplayer.source.mediaparser;

import android.view.Window;

/** The app's API 29 window calls. */
public final class a_2 {
    /** Keeps the system from tinting the transparent navigation bar. */
    public static void n(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
