/*
 * Routes window inset changes to one of two targets chosen by kind: kind 9 applies them as a
 * view's padding, and any other kind stores them on MainActivity and asks it to reapply them.
 */
package androidx.media3.common;

import android.view.View;

import app.ui.WindowInsetsHelper;

import com.zalveria.MainActivity;

/** The app's insets listeners, picked by kind: 9 pads the start-up loader, 10 stores MainActivity's insets. */
public final class d_2 implements WindowInsetsHelper.InsetsListener {
    public final int kind;
    public final Object target;

    public d_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onInsetsChanged(int left, int top, int right, int bottom) {
        if (kind == 9) {
            ((View) target).setPadding(left, top, right, bottom);
            return;
        }
        // Every kind other than 9 must pass a MainActivity as target, or this cast throws
        // ClassCastException.
        MainActivity activity = (MainActivity) target;
        activity.insetLeft = left;
        activity.insetTop = top;
        activity.insetRight = right;
        activity.insetBottom = bottom;
        activity.applyWindowInsets();
    }
}
