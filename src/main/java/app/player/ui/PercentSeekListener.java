/*
 * Links a percentage SeekBar to a strength consumer: the label follows every progress change, and
 * only user drags reach the consumer.
 */
package app.player.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * 百分比滑桿：顯示 0..100%，使用者拖曳時以 0..1000 的強度回呼。
 */
public final class PercentSeekListener
implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;
    public final IntConsumer callback;

    public PercentSeekListener(TextView textView, EqualizerStrengthListener strengthListener) {
        this.label = textView;
        this.callback = strengthListener;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.label.setText(progress + "%");
        if (fromUser) {
            // Multiplying by 10 maps 0..100 onto the 0..1000 strength range, so 35% gives 350.
            int strength = progress * 10;
            IntConsumer intConsumer = this.callback;
            if (intConsumer != null) {
                intConsumer.accept(strength);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
