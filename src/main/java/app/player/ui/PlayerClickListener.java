/*
 * Click listener that makes every click on its view toggle the player screen's panels through the
 * activity.
 */
package app.player.ui;

import android.view.View;

import com.zalveria.player.PlayerActivity;

/** Click listener that calls {@link PlayerActivity#togglePanels()}. */
public final class PlayerClickListener implements View.OnClickListener {
    public final int action;
    public final PlayerActivity activity;

    public PlayerClickListener(PlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.togglePanels();
    }
}
