/*
 * Runnable that delivers its stored Bitmap to its stored Consumer when run, so a bitmap result can
 * be queued or posted and handed over later; both branches of the switch call accept the same way,
 * whatever kind holds.
 */
package app.player.ui;

import android.graphics.Bitmap;

import java.util.function.Consumer;

public final class BitmapCallback implements Runnable {
    public final int kind;
    public final Consumer consumer;
    public final Bitmap bitmap;

    public BitmapCallback(Consumer consumer, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.consumer = consumer;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.consumer.accept(this.bitmap);
                return;
            default:
                this.consumer.accept(this.bitmap);
                return;
        }
    }
}
