package com.zalveria.player;

/**
 * Binds a PlayerActivity to DownloadManager.PlayerCallback and overrides nothing here.
 */
public final class ActivityCallback implements DownloadManager.PlayerCallback {
    public final PlayerActivity activity;

    public ActivityCallback(PlayerActivity activity) {
        this.activity = activity;
    }

}
