package app.player.ui;

import com.zalveria.player.LyricView;
import com.zalveria.player.PlayerActivity;

/** Seek listener of the player screen's lyrics; LyricView seeks through the owner's controller. */
public final class ActionListener implements LyricView.SeekListener {
    public final PlayerActivity owner;

    public ActionListener(PlayerActivity owner) {
        this.owner = owner;
    }
}
