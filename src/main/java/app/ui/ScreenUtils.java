/*
 * Holds static helpers that size views and windows, find the Activity behind a Context, and choose
 * bottom-sheet widths. Width and height lookups fall back in order: the given view's laid-out
 * size, then the Activity window bounds on API 30 and up, then the display metrics floored at 1.
 * getSheetWidth builds on isWideScreen and getViewWidth.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalveria.R;

/** Screen and Activity-window utilities shared by UI components. */
public final class ScreenUtils {
  /**
   * Converts the host's width, or the window's width when the host is not laid out, into dp.
   */
  public static int getWidthDp(Context context, ViewGroup sheetHost) {
    return pxToDp(context.getResources().getDisplayMetrics().density, getViewWidth(context, sheetHost));
  }

  /**
   * Whether the Activity window should use tablet-style wide-screen panes: true when its
   * smallest width is at least 600dp or it is in multi-window mode (outside picture-in-picture).
   */
  public static boolean isWideScreen(Context context) {
    if (context == null) return false;
    int availableWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
    Activity activity = findActivity(context);
    // Picture-in-picture can only be queried from API 26, so on older versions any multi-window
    // mode counts.
    boolean compactMultiWindow =
            activity != null
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !activity.isInPictureInPictureMode())
                    && activity.isInMultiWindowMode();
    return availableWidthDp >= 600 || compactMultiWindow;
  }

  public static Activity findActivity(Context context) {
    Context current = context;
    // Unwraps ContextWrapper layers until an Activity or a non-wrapper is reached, so an
    // application context yields null.
    while (current instanceof ContextWrapper && !(current instanceof Activity)) {
      current = ((ContextWrapper) current).getBaseContext();
    }
    return current instanceof Activity ? (Activity) current : null;
  }

  public static int getViewWidth(Context context, View view) {
    // The view's own width is used only once it has been laid out.
    if (view != null && view.getWidth() > 0) return view.getWidth();
    Activity activity = findActivity(context);
    if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      android.view.WindowManager manager = activity.getWindowManager();
      if (manager != null) {
        Rect bounds = manager.getCurrentWindowMetrics().getBounds();
        if (bounds.width() > 0) return bounds.width();
      }
    }
    // Flooring at 1 keeps the result a usable divisor.
    return Math.max(1, context.getResources().getDisplayMetrics().widthPixels);
  }

  public static int getViewHeight(Context context, ViewGroup sheetHost) {
    // Same fallback order as getViewWidth, applied to height.
    if (sheetHost != null && sheetHost.getHeight() > 0) return sheetHost.getHeight();
    Activity activity = findActivity(context);
    if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      android.view.WindowManager manager = activity.getWindowManager();
      if (manager != null) {
        Rect bounds = manager.getCurrentWindowMetrics().getBounds();
        if (bounds.height() > 0) return bounds.height();
      }
    }
    return Math.max(1, context.getResources().getDisplayMetrics().heightPixels);
  }

  public static int getSheetWidth(Context context, FrameLayout sheetHost) {
    if (!isWideScreen(context)) return ViewGroup.LayoutParams.MATCH_PARENT;
    int available = getViewWidth(context, sheetHost);
    int configured = context.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_max_width);
    // For example, an available width of 1600 and a configured width of 720 give 720. An available
    // width of 600 gives 600; since that is not smaller than 600, the result is MATCH_PARENT. A
    // configured value of 0 or less also ends up as MATCH_PARENT.
    int target =
            available <= 0
                    ? Math.max(0, configured)
                    : configured <= 0 ? available : Math.min(available, configured);
    return target < available ? target : ViewGroup.LayoutParams.MATCH_PARENT;
  }

  /** Converts px to dp with the given density, treating an invalid density as 1. */
  public static int pxToDp(float rawOverlayDensity, int px) {
    // A zero or negative px returns 0. For example, 1080 px at density 2.625 gives 411 dp.
    if (px <= 0) return 0;
    float overlayDensity =
            Float.isNaN(rawOverlayDensity) || Float.isInfinite(rawOverlayDensity) || rawOverlayDensity <= 0f
                    ? 1f : rawOverlayDensity;
    return Math.round(px / overlayDensity);
  }
}
