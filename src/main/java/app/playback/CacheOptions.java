/*
 * Immutable holder for an on/off switch, an equalizer preset and two int arrays; null inputs are
 * replaced with defaults, and every array is copied.
 */
package app.playback;

import java.util.Arrays;

/**
 * 开关、预设与两组整型参数。
 *
 * null 参数取预设 / 默认值，数组均做防御性拷贝。
 */
public final class CacheOptions {

    /** 默认阈值（5 项） */
    public static final int[] DEFAULT_THRESHOLDS = new int[]{60, 230, 910, 3600, 14000};

    public final boolean enabled;
    public final EqualizerPreset layout;
    public final int[] sizes;
    public final int[] thresholds;

    public CacheOptions(boolean enabled, EqualizerPreset layout, int[] sizes, int[] thresholds) {
        this.enabled = enabled;
        // A null preset becomes FLAT, and the sizes fallback below reads the bands of this
        // resolved preset, so this assignment must come first.
        this.layout = layout != null ? layout : EqualizerPreset.FLAT;
        // 未给出 sizes 时复制预设的 bands
        this.sizes = sizes != null ? Arrays.copyOf(sizes, sizes.length)
                : Arrays.copyOf(this.layout.bands, this.layout.bands.length);
        this.thresholds = thresholds != null ? Arrays.copyOf(thresholds, thresholds.length)
                : Arrays.copyOf(DEFAULT_THRESHOLDS, DEFAULT_THRESHOLDS.length);
    }

    /**
     * Defaults are disabled with FLAT; the constructor copies the arrays it is given, so the
     * instance never holds the FLAT bands array or DEFAULT_THRESHOLDS itself.
     */
    public static CacheOptions defaults() {
        return new CacheOptions(false, EqualizerPreset.FLAT,
                EqualizerPreset.FLAT.bands,
                DEFAULT_THRESHOLDS);
    }
}
