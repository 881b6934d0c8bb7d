/*
 * Posts a Runnable to the view's queue whenever a layout pass changes the view's width or height.
 */
package app.ui;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    
    public final int kind;
    public final Runnable action;

    public LayoutChangeListener(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int kind = this.kind;
        Runnable action = this.action;
        {
            // Compares sizes, not positions: moving the view from left 0 to 10 with width still
            // 100 does not post the action; posting runs it after the current layout pass.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                v.post(action);
            }
        }
    }
}
