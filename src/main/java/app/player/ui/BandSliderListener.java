/*
 * Turns one band slider's position into a clamped dB level, writes it into the shared band array
 * at its fixed index and relabels the slider; only drags by the user go on to run the change
 * callback.
 */
package app.player.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import app.discover.MenuActionTask;

/**
 * 單一頻段滑桿：把 0..24 的進度換成 -12..+12 dB 寫回頻段陣列。
 */
public final class BandSliderListener
implements SeekBar.OnSeekBarChangeListener {
    public final int[] bands;
    public final int bandIndex;
    public final TextView label;
    public final Runnable onChanged;

    public BandSliderListener(int[] bands, int bandIndex, TextView label, MenuActionTask onChanged) {
        this.bands = bands;
        this.bandIndex = bandIndex;
        this.label = label;
        this.onChanged = onChanged;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0..24 less 12 gives -12..+12, so progress 5 gives -7; any progress outside that
        // range is clamped to the end.
        int level = Math.max(-12, Math.min(12, progress - 12));
        this.bands[this.bandIndex] = level;
        this.label.setText(EqualizerDialogs.formatDecibels(level));
        // When code calls setProgress, the array and label still update, but onChanged is skipped.
        if (fromUser) {
            this.onChanged.run();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
