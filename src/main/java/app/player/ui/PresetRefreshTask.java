/*
 * One Runnable with two jobs picked by its constructor: mode 0 repaints the equalizer dialog's
 * preset chips, band sliders and labels, and mode 1 applies a preset to the shared band array. The
 * loosely typed fields hold different objects per mode and are cast back in run. Both modes share
 * the one-slot presets array, which holds the current choice, and the one-slot enabled flag, so a
 * mode 1 run changes what the next mode 0 run draws.
 */
package app.player.ui;

import android.graphics.Typeface;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalveria.R;

import java.io.Serializable;

import app.discover.MenuActionTask;
import app.playback.EqualizerPreset;
import app.ui.UiBuilder;

/**
 * mode 0：依選取的預設重繪預設按鈕、頻段滑桿與數值；mode 1：套用選取的預設到頻段陣列。
 */
public final class PresetRefreshTask implements Runnable {
    public final int mode;
    public final EqualizerPreset[] presets;
    /**
     * Mode 0 keeps the preset views, labels, UiBuilder and sliders here; mode 1 keeps the preset,
     * the Switch and two callbacks.
     */
    public final Serializable viewsOrSwitch;
    public final int[] bands;
    /**
     * A one-element array, so the flag can be shared with and changed by other callbacks.
     */
    public final boolean[] enabled;
    public final Object labelsOrSwitch;
    public final Object helperOrOnChecked;
    public final Object barsOrOnChanged;

    public PresetRefreshTask(EqualizerPreset[] presets, EqualizerPreset preset, int[] bands, boolean[] enabled, Switch enableSwitch, MenuActionTask onChecked, PresetRefreshTask onChanged) {
        this.mode = 1;
        this.presets = presets;
        this.viewsOrSwitch = preset;
        this.bands = bands;
        this.enabled = enabled;
        this.labelsOrSwitch = enableSwitch;
        this.helperOrOnChecked = onChecked;
        this.barsOrOnChanged = onChanged;
    }

    @Override
    public final void run() {
        int t = this.mode;
        boolean[] enabledFlag = this.enabled;
        int[] bandLevels = this.bands;
        EqualizerPreset[] selected = this.presets;
        switch (t) {
            default: {
                EqualizerPreset preset = (EqualizerPreset) this.viewsOrSwitch;
                Switch enableSwitch = (Switch) this.labelsOrSwitch;
                Runnable onChecked = (Runnable) this.helperOrOnChecked;
                Runnable onChanged = (Runnable) this.barsOrOnChanged;
                // The choice is stored before the null fallback, so a null preset is stored as
                // null while FLAT gains are applied.
                selected[0] = preset;
                if (preset == null) {
                    preset = EqualizerPreset.FLAT;
                }
                int[] target = bandLevels == null || bandLevels.length < 5 ? new int[5] : bandLevels;
                // The preset's gains, after EqualizerDialogs.clampBands, overwrite the first five
                // slots in place, so every holder of the same array sees the new levels.
                System.arraycopy(EqualizerDialogs.clampBands(preset, preset.bands), 0, target, 0, 5);
                // 等化器尚未開啟時先打開開關，由開關的回呼負責重繪
                if (!enabledFlag[0]) {
                    enabledFlag[0] = true;
                    enableSwitch.setChecked(true);
                    return;
                }
                // The equalizer is already on here, so both callbacks are run directly.
                onChecked.run();
                onChanged.run();
                return;
            }
            case 0:
        }
        TextView[] presetViews = (TextView[]) this.viewsOrSwitch;
        UiBuilder ui = (UiBuilder) this.helperOrOnChecked;
        SeekBar[] bars = (SeekBar[]) this.barsOrOnChanged;
        TextView[] labels = (TextView[]) this.labelsOrSwitch;
        // Chips are indexed in EqualizerPreset.values() order, so presetViews needs a slot for
        // each preset.
        EqualizerPreset[] values = EqualizerPreset.values();
        for (int i = 0; i < values.length; ++i) {
            // Matched by identity; a null choice highlights no chip.
            boolean isSelected = values[i] == selected[0];
            TextView textView = presetViews[i];
            if (textView != null) {
                textView.setTextColor(ui.color(isSelected ? R.color.accent : R.color.text_secondary));
                textView.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
                textView.setBackground(ui.rippleBackground(ui.roundedBackground(isSelected ? R.color.primary_container : R.color.surface_subtle, R.dimen.radius_chip)));
            }
        }
        // bars, labels and bandLevels must each have five entries, though null view slots are
        // skipped.
        for (int i = 0; i < 5; ++i) {
            SeekBar seekBar = bars[i];
            if (seekBar != null) {
                // Sliders are disabled while the equalizer is off but still show the stored
                // levels.
                seekBar.setEnabled(enabledFlag[0]);
                // 滑桿 0..24 對應 -12..+12 dB
                bars[i].setProgress(bandLevels[i] + 12);
            }
            TextView label = labels[i];
            if (label != null) {
                label.setText(EqualizerDialogs.formatDecibels(bandLevels[i]));
            }
        }
    }

    public PresetRefreshTask(EqualizerPreset[] presets, TextView[] presetViews, UiBuilder ui, SeekBar[] bars, boolean[] enabled, int[] bands, TextView[] labels) {
        this.mode = 0;
        this.presets = presets;
        this.viewsOrSwitch = presetViews;
        this.helperOrOnChecked = ui;
        this.barsOrOnChanged = bars;
        this.enabled = enabled;
        this.bands = bands;
        this.labelsOrSwitch = labels;
    }
}
