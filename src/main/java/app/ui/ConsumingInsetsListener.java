/*
 * Reads the system insets through WindowInsetsHelper, reports them to the callback in left, top,
 * right, bottom order, and returns consumed insets, so the views below get none.
 */
package app.ui;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** Passes the system insets to a callback and consumes them. */
public final class ConsumingInsetsListener implements View.OnApplyWindowInsetsListener {
    public final WindowInsetsHelper.InsetsListener callback;

    public ConsumingInsetsListener(WindowInsetsHelper.InsetsListener callback) { this.callback = callback; }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int[] sides = WindowInsetsHelper.getSystemInsets(insets);
        int l = sides[0], t = sides[1], r = sides[2], bo = sides[3];
        callback.onInsetsChanged(l, t, r, bo);
        WindowInsets consumed;
        int sdk = Build.VERSION.SDK_INT;
        // API 30+ returns the shared CONSUMED constant. Older versions strip the system window
        // insets and, on 28 and 29, the display cutout as well.
        if (sdk >= 30) {
            consumed = WindowInsets.CONSUMED;
        } else {
            consumed = insets.consumeSystemWindowInsets();
            if (sdk >= 28) {
                consumed = consumed.consumeDisplayCutout();
            }
        }
        return consumed;
    }
}
