/*
 * Runs the stored action each time the observed view is detached from its window; attaching does
 * nothing.
 */
package app.ui;

import android.view.View;

import app.discover.MenuActionTask;

public final class DetachListener implements View.OnAttachStateChangeListener {
    public final Runnable action;

    public DetachListener(MenuActionTask action) {
        this.action = action;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        action.run();
    }
}
