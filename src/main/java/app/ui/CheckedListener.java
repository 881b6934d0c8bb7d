/*
 * Forwards a compound button's checked-state changes to a Consumer as a boxed Boolean; a null
 * consumer turns every change into a no-op.
 */
package app.ui;

import android.widget.CompoundButton;

import java.util.function.Consumer;

public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Consumer callback;

    public CheckedListener(Consumer callback) {
        this.callback = callback;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (callback != null) {
            callback.accept(isChecked);
        }
    }
}
