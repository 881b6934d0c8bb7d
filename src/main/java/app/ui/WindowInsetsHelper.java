/*
 * Static helpers for edge-to-edge windows. applyWindowInsets reports system-bar and cutout insets
 * to a listener: once immediately, from the current root insets or a status-bar estimate, and
 * again whenever insets are dispatched to the root container. setupWindowStyle makes the system
 * bars transparent and lays content under them on Android P and later, and below P colours the
 * bars from resources; it also sets the light-bar appearance. getSystemInsets turns a WindowInsets
 * into a left, top, right, bottom array by taking the largest of several inset sources on each
 * side.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.display.CutoutModeHelper;
import app.window.WindowAppearanceHelper;

import com.zalveria.R;

public final class WindowInsetsHelper {

    public interface InsetsListener {
        void onInsetsChanged(int left, int top, int right, int bottom);
    }

    /**
     * listener must be non-null once rootContainer is non-null. Below Android P it reports all
     * zeros once and registers nothing, so later inset changes are not delivered there.
     */
    public static void applyWindowInsets(Activity activity, FrameLayout rootContainer, InsetsListener listener) {
        if (rootContainer == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            listener.onInsetsChanged(0, 0, 0, 0);
            return;
        }

        WindowInsets insets = null;
        // The decor view is tried first, then the root container; either can return null before
        // its view is attached.
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            insets = activity.getWindow().getDecorView().getRootWindowInsets();
        }
        if (insets == null) {
            insets = rootContainer.getRootWindowInsets();
        }

        int[] values;
        if (insets != null) {
            values = getSystemInsets(insets);
        } else {
            // No insets available yet: estimate the status bar height
            Context context = activity != null ? activity : rootContainer.getContext();
            int topInset = 0;
            if (context != null) {
                var resources = context.getResources();
                // Looks up the platform status_bar_height dimension by name; an id of 0 means it
                // was not found and counts as 0.
                int statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android");
                int androidStatusBarHeight = statusBarId > 0 ? resources.getDimensionPixelSize(statusBarId) : 0;
                // Only P and later reach this point, so the 24 dp floor applies: at density 2.75
                // it is 66 px, so a reported 63 px status bar yields a top inset of 66.
                int dpCutoutHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? Math.round(24 * resources.getDisplayMetrics().density)
                        : 0;
                topInset = Math.max(androidStatusBarHeight, dpCutoutHeight);
            }
            // Only the top side is estimated; left, right and bottom stay 0 until real insets
            // arrive.
            values = new int[]{0, topInset, 0, 0};
        }

        // The first values are delivered synchronously, before the dispatch listener is
        // registered.
        listener.onInsetsChanged(values[0], values[1], values[2], values[3]);

        // Replaces any earlier OnApplyWindowInsetsListener on the container; each dispatch is
        // reported again and the insets are returned unconsumed so children still receive them.
        rootContainer.setOnApplyWindowInsetsListener((v, windowInsets) -> {
            var nextInsets = getSystemInsets(windowInsets);
            listener.onInsetsChanged(nextInsets[0], nextInsets[1], nextInsets[2], nextInsets[3]);
            return windowInsets;
        });
        // Each call adds another InsetsAttachListener, so the container asks for a new insets pass
        // every time it is reattached.
        rootContainer.addOnAttachStateChangeListener(new InsetsAttachListener());
        rootContainer.requestApplyInsets();
    }

    @SuppressWarnings("deprecation")
    public static void setupWindowStyle(Window window, boolean lightStatusBar, boolean lightNavBar, int navBarColor) {
        if (window == null) {
            return;
        }

        int sdk = Build.VERSION.SDK_INT;
        // edge selects the transparent, draw-under-bars path, taken on Android P (API 28) and
        // later.
        boolean edge = sdk >= Build.VERSION_CODES.P;

        var context = window.getContext();
        int transparent = context.getColor(R.color.transparent);
        // Bar colours only apply while the window draws system bar backgrounds, and the
        // translucent flags would override them, so they are cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        if (edge) {
            var attributes = window.getAttributes();
            // Attributes are rewritten only when short-edges cutout mode is not already set.
            if (attributes != null && attributes.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
                CutoutModeHelper.setShortEdgesMode(attributes);
                window.setAttributes(attributes);
            }
            window.setStatusBarColor(transparent);
            window.setNavigationBarColor(transparent);
            window.setNavigationBarDividerColor(transparent);
            if (sdk >= Build.VERSION_CODES.Q) {
                androidx.media3.exoplayer.source.mediaparser.a_2.n(window);
            }
        } else {
            // Below P the status bar gets the background colour when lightStatusBar is set, night
            // mode is on, or navBarColor is 0; in day mode with lightStatusBar false and
            // navBarColor red, both bars become red.
            boolean isDark = (context.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                    == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            window.setStatusBarColor(lightStatusBar || isDark || navBarColor == 0
                    ? context.getColor(R.color.background)
                    : navBarColor);
            window.setNavigationBarColor(navBarColor == 0 ? context.getColor(R.color.card) : navBarColor);
        }

        var decorView = window.getDecorView();
        // Collects only the requested light-bar flags; the light navigation flag needs Android O
        // (API 26).
        int updatedFlags = 0;
        if (lightStatusBar) {
            updatedFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (lightNavBar && sdk >= Build.VERSION_CODES.O) {
            updatedFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        if (edge) {
            if (sdk >= Build.VERSION_CODES.R) {
                WindowAppearanceHelper.enableEdgeToEdge(window);
                if (decorView != null) {
                    // Clears both light-bar bits before adding the requested ones, so a bar
                    // switched back from light is reset; the same choice goes to the insets
                    // controller as appearance bits.
                    decorView.setSystemUiVisibility((decorView.getSystemUiVisibility()
                            & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR))
                            | updatedFlags);
                }
                var insetsController = window.getInsetsController();
                if (insetsController != null) {
                    WindowAppearanceHelper.setAppearance(insetsController,
                            (lightStatusBar ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0)
                                    | (lightNavBar ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0));
                }
            } else if (decorView != null) {
                // On P and Q the LAYOUT_STABLE, LAYOUT_HIDE_NAVIGATION and LAYOUT_FULLSCREEN flags
                // extend content behind both bars, taking the place of the enableEdgeToEdge call
                // used on R.
                decorView.setSystemUiVisibility((decorView.getSystemUiVisibility()
                        & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR))
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | updatedFlags);
            }
        } else if (decorView != null) {
            // Below P no layout flags are added; only the two light-bar bits are cleared and
            // re-applied.
            decorView.setSystemUiVisibility((decorView.getSystemUiVisibility()
                    & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR))
                    | updatedFlags);
        }
    }

    /**
     * Returns a new array ordered left, top, right, bottom, all zeros for null input; each side
     * takes the largest candidate so a cutout deeper than the status bar still wins.
     */
    public static int[] getSystemInsets(WindowInsets windowInsets) {
        if (windowInsets == null) {
            return new int[]{0, 0, 0, 0};
        }

        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.R) {
            // Candidates on R and later: visible status-bar-plus-cutout insets, the same ignoring
            // visibility so a hidden bar still reserves space, cutout safe insets, and the
            // navigation bar; top 0 while hidden, 80 ignoring visibility, cutout 90 and nav 0
            // gives 90.
            var systemBars = windowInsets.getInsets(WindowInsets.Type.statusBars()
                    | WindowInsets.Type.displayCutout());
            var stable = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()
                    | WindowInsets.Type.displayCutout());
            var navigationBars = windowInsets.getInsets(WindowInsets.Type.navigationBars());
            var cutout = windowInsets.getDisplayCutout();
            return new int[]{
                    maxInset(systemBars.left, stable.left, cutout != null ? cutout.getSafeInsetLeft() : 0, navigationBars.left),
                    maxInset(systemBars.top, stable.top, cutout != null ? cutout.getSafeInsetTop() : 0, navigationBars.top),
                    maxInset(systemBars.right, stable.right, cutout != null ? cutout.getSafeInsetRight() : 0, navigationBars.right),
                    maxInset(systemBars.bottom, stable.bottom, cutout != null ? cutout.getSafeInsetBottom() : 0, navigationBars.bottom)
            };
        }

        // Before R the system-window and stable insets are compared, with cutout safe insets
        // joining only on P and later.
        DisplayCutout cutout = null;
        if (sdk >= Build.VERSION_CODES.P) {
            cutout = windowInsets.getDisplayCutout();
        }

        return new int[]{
                Math.max(windowInsets.getSystemWindowInsetLeft(), Math.max(windowInsets.getStableInsetLeft(), cutout != null ? cutout.getSafeInsetLeft() : 0)),
                Math.max(windowInsets.getSystemWindowInsetTop(), Math.max(windowInsets.getStableInsetTop(), cutout != null ? cutout.getSafeInsetTop() : 0)),
                Math.max(windowInsets.getSystemWindowInsetRight(), Math.max(windowInsets.getStableInsetRight(), cutout != null ? cutout.getSafeInsetRight() : 0)),
                Math.max(windowInsets.getSystemWindowInsetBottom(), Math.max(windowInsets.getStableInsetBottom(), cutout != null ? cutout.getSafeInsetBottom() : 0))
        };
    }

    /**
     * Largest of four candidate values for one side; maxInset(0, 24, 0, 48) is 48.
     */
    public static int maxInset(int visible, int stable, int cutout, int navigation) {
        return Math.max(Math.max(visible, stable), Math.max(cutout, navigation));
    }

}
