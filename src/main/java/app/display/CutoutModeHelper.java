package app.display;

import android.view.WindowManager;

/** API 28 display-cutout call, kept apart from the callers. */
public final class CutoutModeHelper {
    public static void setShortEdgesMode(WindowManager.LayoutParams attrs) {
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
