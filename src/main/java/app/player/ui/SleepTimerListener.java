/*
 * Listens for ResolveResult updates and forwards each one to the main thread, together with the
 * shared dialog holder and the callback.
 */
package app.player.ui;

import android.app.Dialog;

import androidx.media3.common.util.d_2;

import app.concurrent.AppExecutors;
import app.library.ResultConsumer;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;

import java.util.function.Consumer;

public final class SleepTimerListener implements ResolveCallback {

    public final Dialog[] dialogs;
    /**
     * The field is a raw Consumer, but the constructor accepts only a ResultConsumer.
     */
    public final Consumer callback;

    public SleepTimerListener(Dialog[] dialogs, ResultConsumer callback) {
        this.dialogs = dialogs;
        this.callback = callback;
    }

    @Override
    public void onResult(ResolveResult result) {
        // The result, the dialog holder and the callback are packed into a task and posted through
        // AppExecutors.postToMain instead of being handled inline.
        AppExecutors.postToMain(new d_2(result, dialogs, callback, 29));
    }
}
