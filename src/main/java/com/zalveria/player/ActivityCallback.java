package com.zalveria.player;

/**
 * Swipe listener of the player screen's disc; VinylDiscView reads the activity's controller.
 */
public final class ActivityCallback implements VinylDiscView.OnSwipeListener {
    public final PlayerActivity activity;

    public ActivityCallback(PlayerActivity activity) {
        this.activity = activity;
    }

}
