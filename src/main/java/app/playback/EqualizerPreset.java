/*
 * Named equalizer presets, each holding five integer band adjustments; FLAT leaves every band at
 * zero.
 */
package app.playback;

public enum EqualizerPreset {
    FLAT(new int[]{0, 0, 0, 0, 0}),
    BASS_BOOST(new int[]{5, 3, 0, -1, 1}),
    VOCAL_CLEAR(new int[]{-1, 1, 4, 3, 1}),
    ACOUSTIC_FROST(new int[]{1, 2, 1, 3, 4}),
    NIGHT_SOFT(new int[]{-2, 1, 2, 0, -2});

    public final int[] bands;

    EqualizerPreset(int[] bands) {
        this.bands = bands;
    }
}
