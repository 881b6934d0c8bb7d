package androidx.media3.common;

import android.content.Context;
import android.widget.Toast;

/** Shows a short toast; posted to the main thread by UiHelpers.showToast (kind 15). */
public final class ToastTask implements Runnable {
    public final Context context;
    public final String text;

    public ToastTask(Context context, String text, int kind) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void run() {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
