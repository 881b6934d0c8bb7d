/*
 * Hides a view or restores its scale: action 0 sets it GONE, and any other action animates scaleX
 * and scaleY back to 1 over 65 ms.
 */
package app.player.ui;

import android.view.View;

/** Runnable that hides a view or resets its scale. */
public final class ViewHideTask implements Runnable {
    public final int action;
    public final View view;

    public ViewHideTask(View view, int action) {
        this.action = action;
        this.view = view;
    }

    @Override
    public final void run() {
        int task = this.action;
        View view = this.view;
        switch (task) {
            case 0:
                view.setVisibility(View.GONE);
                break;
            default:
                // The animator starts by itself, without a start call.
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(65);
                break;
        }
    }
}
