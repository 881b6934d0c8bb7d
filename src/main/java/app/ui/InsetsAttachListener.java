/*
 * Requests a fresh dispatch of window insets whenever the view attaches to a window; detaching is
 * ignored.
 */
package app.ui;

import android.view.View;

public final class InsetsAttachListener implements View.OnAttachStateChangeListener {
    @Override
    public void onViewAttachedToWindow(View v) {
        v.requestApplyInsets();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }
}
