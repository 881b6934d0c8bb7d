/*
 * Reports the result of background work on the player screen: action 0 shows a done or
 * generic-error toast depending on the flag, and any other action stores the flag as the favorite
 * state and refreshes the action icons.
 */
package app.player.ui;

import android.widget.Toast;

import com.zalveria.R;
import com.zalveria.player.PlayerActivity;

/** Runnable that updates UI after an async operation completes. */
public final class PlayerUiTask implements Runnable {
    public final int action;
    public final PlayerActivity activity;
    public final boolean flag;

    public PlayerUiTask(PlayerActivity activity, boolean flag, int action) {
        this.action = action;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int task = this.action;
        boolean foregroundValue = this.flag;
        PlayerActivity activity = this.activity;
        switch (task) {
            case 0:
                Toast.makeText(activity, foregroundValue ? R.string.done : R.string.error_generic, Toast.LENGTH_SHORT).show();
                break;
            default:
                // Favorite updates are dropped once the activity is destroyed; the toast branch
                // makes no such check.
                if (activity.isDestroyed()) {
                    break;
                }
                activity.favorite = foregroundValue;
                activity.refreshActionIcons();
                break;
        }
    }
}
