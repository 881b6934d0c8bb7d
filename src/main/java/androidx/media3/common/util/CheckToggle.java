package androidx.media3.common.util;

import app.ui.SelectionUpdater;

/** A row tap in a multi-choice list (kind 7): flips its flag, then restyles the row. */
public final class CheckToggle implements Runnable {
    public final boolean[] flags;
    public final int index;
    public final SelectionUpdater updater;

    public CheckToggle(boolean[] flags, int index, SelectionUpdater updater, int kind) {
        this.flags = flags;
        this.index = index;
        this.updater = updater;
    }

    @Override
    public void run() {
        flags[index] = !flags[index];
        updater.run();
    }
}
