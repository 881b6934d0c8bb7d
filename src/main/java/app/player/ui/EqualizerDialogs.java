/*
 * Builds the equalizer bottom sheet and the static helpers it uses to clamp and format values. The
 * panel reads the current equalizer config from the player's volume controller under that
 * controller's lock. If there is none, it uses the supplied controller's snapshot extras, and
 * after that the defaults. A read config is normalized to five bands in -12..12 and five positive
 * frequencies. Then the panel lays out an enable switch, preset chips, five band sliders, optional
 * bass and virtualizer strength rows, and playback speed chips. One-element arrays hold the
 * mutable state that the listener tasks share, and refresh.run() syncs the widgets once every
 * array is filled.
 */
package app.player.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.media3.common.util.d_2;

import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;

import app.discover.MenuActionTask;
import app.playback.CacheOptions;
import app.playback.EqualizerPreset;
import app.ui.BottomSheets;
import app.ui.UiBuilder;
import app.ui.settings.ChoiceListener;

import java.util.Locale;

public final class EqualizerDialogs {

    /**
     * Maps the clamped strength to a 0..100 percent slider by dividing by 10 and rounding. For
     * example, a strength of 555 gives 55.5, which shows as 56%. PercentSeekListener keeps the
     * percent label in step and reports changes to the given listener.
     */
    public static void addGainRow(UiBuilder ui, LinearLayout root, String label, int strength,
                                  EqualizerStrengthListener listener) {
        strength = EqualizerController.clampStrength(strength);

        LinearLayout row = ui.horizontalRow();
        ui.setPaddingRes(row, R.dimen.space_xxs, R.dimen.space_xs);
        TextView text = ui.caption(label);
        text.setMinWidth(ui.dimension(R.dimen.badge_width));
        row.addView(text);

        float percent = strength / 10f;
        // The same rounded value seeds both the slider and its label, so they agree before any
        // drag.
        SeekBar seekBar = createSeekBar(ui, 100, Math.round(percent));
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        seekParams.leftMargin = ui.dimension(R.dimen.space_xs);
        seekParams.rightMargin = ui.dimension(R.dimen.space_xs);
        row.addView(seekBar, seekParams);

        TextView valueLabel = ui.caption(Math.round(percent) + "%");
        valueLabel.setGravity(Gravity.END);
        valueLabel.setMinWidth(ui.dimension(R.dimen.badge_width));
        row.addView(valueLabel);

        seekBar.setOnSeekBarChangeListener(new PercentSeekListener(valueLabel, listener));

        root.addView(row);
    }

    /**
     * Progress is clamped into 0..max before it is set, so an out-of-range value lands on an end
     * of the track; with max 24, a progress of 30 becomes 24 and -3 becomes 0.
     */
    public static SeekBar createSeekBar(UiBuilder ui, int max, int progress) {
        SeekBar seekBar = new SeekBar(ui.context);
        seekBar.setMax(max);
        seekBar.setProgress(Math.max(0, Math.min(max, progress)));
        seekBar.setThumbTintList(android.content.res.ColorStateList.valueOf(
                ui.color(R.color.accent)));
        seekBar.setProgressTintList(android.content.res.ColorStateList.valueOf(
                ui.color(R.color.accent)));
        seekBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(
                ui.color(R.color.outline)));
        return seekBar;
    }

    /**
     * Only positive values get a plus sign; zero and negatives print as they are, so 3 gives "+3
     * dB", 0 gives "0 dB" and -4 gives "-4 dB".
     */
    public static String formatDecibels(int value) {
        return (value > 0 ? "+" : "") + value + " dB";
    }

    /**
     * Always returns a new five-element array. Explicit bands take priority over the preset's
     * bands, and when both are null the result is all zeros. Entries missing from a short source
     * become 0, and each value is clamped to -12..12, so {15, -3} becomes {12, -3, 0, 0, 0}.
     */
    public static int[] clampBands(EqualizerPreset preset, int[] bands) {
        int[] result = new int[5];
        int[] source = bands != null ? bands : (preset != null ? preset.bands : null);
        if (source == null) {
            return result;
        }

        for (int i = 0; i < 5; i++) {
            result[i] = Math.max(-12, Math.min(12,
                    i < source.length ? source[i] : 0));
        }
        return result;
    }

    /**
     * Chip values in display order; every entry already lies inside the 0.5..2 range that
     * clampSpeed enforces.
     */
    public static final float[] PLAYBACK_SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    /**
     * NaN and infinities fall back to normal speed 1; other values are clamped, so 3.0 becomes 2
     * and 0.1 becomes 0.5.
     */
    public static float clampSpeed(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 1f;
        }
        return Math.max(0.5f, Math.min(2f, value));
    }

    public static void buildEqualizerPanel(UiBuilder ui, MusicPlayerController providedController) {
        if (ui == null || ui.context == null) {
            return;
        }

        MusicPlayerController playbackController = providedController;
        // The parameter is declared as MusicPlayerController, so this branch runs only when it is
        // null. The app-wide instance is looked up instead, and any Throwable or a missing
        // application context leaves the player null.
        if (!(playbackController instanceof MusicPlayerController)) {
            try {
                playbackController = ui.context.getApplicationContext() == null
                        ? null
                        : MusicPlayerController.getInstance(ui.context);
            } catch (Throwable ignored) {
                playbackController = null;
            }
        }

        EqualizerController controller = playbackController != null
                ? playbackController.volumeController
                : null;
        CacheOptions state = null;
        if (controller != null) {
            // The config is read under the controller's monitor; the bass and virtualizer
            // strengths below are read the same way.
            synchronized (controller) {
                state = controller.config;
            }
        }
        // Only the caller-supplied controller is asked for a snapshot; a looked-up instance
        // reaches this point only through its volume controller.
        if (state == null && providedController != null) {
            state = providedController.snapshotState().extras;
        }
        // Defaults are used as they are, while a config read from the player is rebuilt below with
        // normalized preset, bands and frequencies.
        if (state == null) {
            state = CacheOptions.defaults();
        } else {
            EqualizerPreset preset = state.layout != null ? state.layout : EqualizerPreset.FLAT;
            int[] bands = clampBands(preset, state.sizes);
            // copyOf pads or truncates the defaults to five entries, and only positive stored
            // thresholds override them. For example, stored {0, 250} keeps the first default and
            // sets the second to 250.
            int[] thresholds = java.util.Arrays.copyOf(
                    CacheOptions.DEFAULT_THRESHOLDS, 5);
            if (state.thresholds != null) {
                for (int i = 0; i < Math.min(5, state.thresholds.length); i++) {
                    if (state.thresholds[i] > 0) {
                        thresholds[i] = state.thresholds[i];
                    }
                }
            }
            state = new CacheOptions(state.enabled, preset, bands, thresholds);
        }

        // One-element arrays let the switch, chip and slider listeners read and write the same
        // values after this method returns.
        boolean[] enabled = new boolean[]{state.enabled};
        EqualizerPreset[] selectedPreset = new EqualizerPreset[]{state.layout};
        // Sliders edit this copy, not state.sizes; copyOf pads with zeros to five bands.
        int[] editedBands = java.util.Arrays.copyOf(state.sizes, 5);
        // Shares the threshold array; the band loop reads one entry per band for its frequency
        // label.
        int[] frequencies = state.thresholds;

        LinearLayout root = ui.verticalColumn();
        LinearLayout presetBar = ui.horizontalRow();
        LinearLayout bandList = ui.verticalColumn();
        TextView[] presetButtons = new TextView[EqualizerPreset.values().length];
        SeekBar[] sliders = new SeekBar[5];
        TextView[] bandLabels = new TextView[5];

        // Holds the button, slider and label arrays while they are still empty; the loops below
        // fill them, and it runs only once at the end.
        PresetRefreshTask refresh = new PresetRefreshTask(selectedPreset, presetButtons, ui, sliders, enabled, editedBands, bandLabels);
        // One task receives the shared enabled, preset, band and frequency state plus both
        // controllers, and is handed to the switch, every preset chip and every slider.
        MenuActionTask refreshTask = new MenuActionTask(enabled, selectedPreset, editedBands, frequencies, providedController, controller, 3);

        LinearLayout enableCard = ui.cardColumn();
        Switch enabledSwitch = ui.switchRow(
                enableCard,
                R.drawable.ic_equalizer,
                R.string.equalizer_enable,
                null,
                enabled[0],
                new ChoiceListener(enabled, refreshTask, refresh, 2));
        enabledSwitch.setThumbTintList(android.content.res.ColorStateList.valueOf(
                ui.color(R.color.accent)));
        ui.addWithBottomMargin(root, enableCard);

        HorizontalScrollView presetScroll = new HorizontalScrollView(ui.context);
        presetScroll.setHorizontalScrollBarEnabled(false);
        // One chip per preset in declaration order, so presetButtons[i] lines up with values()[i]
        // for the refresh task.
        for (int i = 0; i < EqualizerPreset.values().length; i++) {
            EqualizerPreset preset = EqualizerPreset.values()[i];
            Context dialogContext = ui.context;
            String label;
            // Mapped by the preset's declaration order
            switch (preset.ordinal()) {
                case 1:
                    label = dialogContext.getString(R.string.equalizer_preset_bass);
                    break;
                case 2:
                    label = dialogContext.getString(R.string.equalizer_preset_vocal);
                    break;
                case 3:
                    label = dialogContext.getString(R.string.equalizer_preset_frost);
                    break;
                case 4:
                    label = dialogContext.getString(R.string.equalizer_preset_night);
                    break;
                // Ordinal 0 and any ordinal past 4 get the flat label.
                default:
                    label = dialogContext.getString(R.string.equalizer_preset_flat);
                    break;
            }
            // Each chip starts selected when it matches the current preset. Its handler gets the
            // shared arrays and the switch, plus both tasks.
            TextView presetButton = ui.chip(
                    label,
                    preset == selectedPreset[0],
                    new PresetRefreshTask(selectedPreset, preset, editedBands, enabled, enabledSwitch, refreshTask, refresh));
            presetButtons[i] = presetButton;
            LinearLayout.LayoutParams presetParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins go only between chips, never before the first one.
            if (i > 0) {
                presetParams.leftMargin = ui.dimension(R.dimen.space_xs);
            }
            presetBar.addView(presetButton, presetParams);
        }
        presetScroll.addView(presetBar);
        ui.addWithBottomMargin(root, presetScroll);

        bandList.setBackground(ui.roundedBackground(R.color.surface_subtle, R.dimen.radius_card));
        ui.setPaddingRes(bandList, R.dimen.space_12, R.dimen.space_sm);
        for (int i = 0; i < 5; i++) {
            LinearLayout bandRow = ui.horizontalRow();
            ui.setPaddingRes(bandRow, R.dimen.space_xxs, R.dimen.space_xs);
            int frequency = frequencies[i];
            // Frequencies from 1000 up are shown in kHz, as a whole number when exact, otherwise
            // with one decimal. For example, 1000 gives "1 kHz", 3600 gives "3.6 kHz" and 500
            // stays "500 Hz".
            String frequencyLabel = frequency >= 1000
                    ? (frequency / 1000f == frequency / 1000 ? frequency / 1000 + " kHz"
                    : String.format(Locale.ROOT, "%.1f kHz", frequency / 1000f))
                    : frequency + " Hz";
            TextView frequencyText = ui.caption(frequencyLabel);
            frequencyText.setMinWidth(ui.dimension(R.dimen.badge_width));
            bandRow.addView(frequencyText);

            // The 0..24 slider maps to -12..+12 dB through an offset of 12, so a band at -5 starts
            // at progress 7.
            SeekBar slider = createSeekBar(ui, 24, editedBands[i] + 12);
            sliders[i] = slider;
            LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            sliderParams.leftMargin = ui.dimension(R.dimen.space_xs);
            sliderParams.rightMargin = ui.dimension(R.dimen.space_xs);
            bandRow.addView(slider, sliderParams);

            TextView valueLabel = ui.caption(formatDecibels(editedBands[i]));
            valueLabel.setGravity(Gravity.END);
            valueLabel.setMinWidth(ui.dimension(R.dimen.badge_width));
            bandLabels[i] = valueLabel;
            bandRow.addView(valueLabel);

            // The listener writes slider moves back into editedBands[i] and updates this band's dB
            // label.
            slider.setOnSeekBarChangeListener(new BandSliderListener(editedBands, i, valueLabel, refreshTask));

            bandList.addView(bandRow);
        }
        ui.addWithBottomMargin(root, bandList);

        // Bass and virtualizer rows appear only when a volume controller exists, because their
        // listeners write to it directly. Kind 0 drives bass and kind 1 drives the virtualizer.
        if (controller != null) {
            LinearLayout controls = ui.verticalColumn();
            controls.setBackground(ui.roundedBackground(R.color.surface_subtle, R.dimen.radius_card));
            ui.setPaddingRes(controls, R.dimen.space_12, R.dimen.space_sm);
            int bassStrength;
            synchronized (controller) {
                bassStrength = controller.bassStrength;
            }
            addGainRow(ui, controls, ui.context.getString(R.string.equalizer_preset_bass),
                    bassStrength, new EqualizerStrengthListener(controller, 0));
            int virtualizerStrength;
            synchronized (controller) {
                virtualizerStrength = controller.virtualizerStrength;
            }
            addGainRow(ui, controls, ui.context.getString(R.string.equalizer_virtualizer),
                    virtualizerStrength, new EqualizerStrengthListener(controller, 1));
            ui.addWithBottomMargin(root, controls);
        }

        ui.addWithBottomMargin(root, ui.sectionHeader(R.string.equalizer_playback_speed));
        HorizontalScrollView speedScroll = new HorizontalScrollView(ui.context);
        speedScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout speedRow = ui.horizontalRow();
        // Normal speed is shown when no player is available.
        float currentSpeed = 1f;
        if (playbackController != null) {
            EqualizerController speedSource = playbackController.volumeController;
            synchronized (speedSource) {
                currentSpeed = speedSource.playbackSpeed;
            }
        }
        // The chosen speed lives in a one-element array that the chip tasks share.
        float[] selected = new float[]{clampSpeed(currentSpeed)};
        TextView[] speedButtons = new TextView[PLAYBACK_SPEEDS.length];
        d_2 updateSpeedChips = new d_2(selected, speedButtons, ui, 20);
        for (int i = 0; i < PLAYBACK_SPEEDS.length; i++) {
            float speed = PLAYBACK_SPEEDS[i];
            // A 0.03 tolerance absorbs float drift, so a stored 1.24 still highlights the 1.25
            // chip.
            boolean active = Math.abs(speed - selected[0]) < 0.03f;
            // Whole speeds use one decimal ("1.0x", "2.0x"). Other speeds use two decimals with
            // trailing zeros and any trailing dot removed, so 0.5 becomes "0.50", then "0.5x", and
            // 1.25 stays "1.25x".
            String label = clampSpeed(speed) == (int) clampSpeed(speed)
                    ? String.format(Locale.ROOT, "%.1fx", clampSpeed(speed))
                    : String.format(Locale.ROOT, "%.2f", clampSpeed(speed))
                    .replaceAll("0+$", "").replaceAll("\\.$", "") + "x";
            TextView speedButton = ui.chip(
                    label,
                    active,
                    new SpeedApplyTask(selected, speed, playbackController, updateSpeedChips));
            speedButtons[i] = speedButton;
            LinearLayout.LayoutParams speedParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                speedParams.leftMargin = ui.dimension(R.dimen.space_xs);
            }
            speedRow.addView(speedButton, speedParams);
        }
        speedScroll.addView(speedRow);
        root.addView(speedScroll);

        // Runs only after every slider, label and chip array has been filled, so the initial
        // preset and enabled state reach all widgets.
        refresh.run();

        BottomSheets.createSheet(ui, ui.context.getString(R.string.equalizer_title), root);
    }
}
