/*
 * Keeps the equalizer state and the bass and virtualizer strengths, loads them from AppSettings
 * once at construction, and drives the platform Equalizer, BassBoost and Virtualizer bound to one
 * audio session. recreateEffects builds the effects for a session and records the device's band
 * centre frequencies, and applySettings swaps in a new configuration; both finish in applyEffects,
 * which pushes the current state to whichever effects exist. applySettings and recreateEffects
 * lock the instance, and the strength listener takes the same monitor before it changes a
 * strength. persistSettings writes the configuration back through the IO executor.
 */
package app.player.ui;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import com.zalveria.data.AppSettings;

import java.util.Arrays;

import app.concurrent.AppExecutors;
import app.playback.CacheOptions;
import app.playback.EqualizerPreset;
import app.roam.SearchTask;

/**
 * 管理 Equalizer、BassBoost 與 Virtualizer 音效，並把等化器設定保存到 AppSettings。
 */
public final class EqualizerController {
    public final AppSettings settings;
    /**
     * Enabled flag, preset, five band gains in dB and five centre frequencies; each change in this
     * class assigns a new CacheOptions instead of editing this one.
     */
    public CacheOptions config;
    /**
     * Kept in 0..1000 by clampStrength; a value of 0 keeps the matching effect switched off.
     */
    public int bassStrength;
    public int virtualizerStrength;
    public float playbackSpeed;
    public Equalizer equalizer;
    public BassBoost bassBoost;
    public Virtualizer virtualizer;
    /**
     * 0 means no session yet; recreateEffects ignores ids of 0 or less, so 0 never matches a real
     * session.
     */
    public int audioSession = 0;

    public EqualizerController(AppSettings appSettings) {
        this.settings = appSettings;
        CacheOptions options;
        // With no settings, every value falls back to CacheOptions.defaults, zero strengths and
        // speed 1.0.
        if (appSettings == null) {
            options = CacheOptions.defaults();
        } else {
            boolean enabled = appSettings.bool("equalizer_enabled", false);
            String presetName = appSettings.text("equalizer_preset", "FLAT");
            EqualizerPreset preset = EqualizerPreset.FLAT;
            if (presetName != null && !presetName.isEmpty()) {
                try {
                    // Enum valueOf needs an exact match after trimming; a name that is unknown
                    // throws and leaves FLAT in place.
                    preset = EqualizerPreset.valueOf(presetName.trim());
                } catch (IllegalArgumentException e) {
                    // 未知的預設名稱沿用 FLAT
                }
            }
            String bandText = appSettings.text("equalizer_bands", "");
            int[] bands;
            if (bandText.isEmpty()) {
                int[] presetBands = preset.bands;
                // A copy, so later edits to the band array don't write into the preset's own
                // array.
                bands = Arrays.copyOf(presetBands, presetBands.length);
            } else {
                int[] presetBands = preset.bands;
                String[] parts = bandText.split(",");
                // Fewer than five comma parts, such as "1,2,3", fall back to the preset; parts
                // after the fifth are ignored.
                if (parts.length < 5) {
                    bands = Arrays.copyOf(presetBands, presetBands.length);
                } else {
                    bands = new int[5];
                    for (int i = 0; i < 5; i++) {
                        try {
                            // Each part is clamped on its own: "3, 20,x,-15,0" gives 3, 12, the
                            // preset's gain for slot 2, -12 and 0.
                            bands[i] = Math.max(-12, Math.min(12, Integer.parseInt(parts[i].trim())));
                        } catch (NumberFormatException e) {
                            bands[i] = i < presetBands.length ? presetBands[i] : 0;
                        }
                    }
                }
            }
            // Frequencies start at the defaults until recreateEffects measures the device's bands.
            options = new CacheOptions(enabled, preset, bands, CacheOptions.DEFAULT_THRESHOLDS);
        }
        this.config = options;
        this.bassStrength = appSettings != null ? EqualizerController.clampStrength(appSettings.integer("equalizer_bass", 0)) : 0;
        this.virtualizerStrength = appSettings != null ? EqualizerController.clampStrength(appSettings.integer("equalizer_virtualizer", 0)) : 0;
        this.playbackSpeed = appSettings != null ? EqualizerController.clampSpeed(appSettings.decimal("playback_speed", 1.0f)) : 1.0f;
    }

    public static int clampStrength(int n) {
        return Math.max(0, Math.min(1000, n));
    }

    public static float clampSpeed(float f) {
        if (Float.isNaN(f) || Float.isInfinite(f)) {
            return 1.0f;
        }
        // NaN and infinity become 1.0, other values are clamped, so 3.0 gives 2.0 and 0.1 gives
        // 0.5.
        return Math.max(0.5f, Math.min(2.0f, f));
    }

    public final synchronized void applySettings(CacheOptions cacheOptions) {
        int[] sizes = cacheOptions.sizes;
        // Starts all zero, so null sizes give flat gains and a short array is padded with 0.
        int[] clamped = new int[5];
        if (sizes != null) {
            for (int i = 0; i < 5; ++i) {
                int level = i < sizes.length ? sizes[i] : 0;
                clamped[i] = Math.max(-12, Math.min(12, level));
            }
        }
        int[] thresholds = cacheOptions.thresholds;
        // New thresholds are used only when there are exactly five; otherwise the earlier
        // frequencies, which may be the measured ones, are kept.
        int[] frequencies = thresholds == null || thresholds.length != 5 ? this.config.thresholds : thresholds;
        this.config = new CacheOptions(cacheOptions.enabled, cacheOptions.layout, clamped, frequencies);
        // Effects are applied first, then the new config is handed to persistSettings.
        this.applyEffects();
        this.persistSettings(this.config);
    }

    /**
     * 依目前設定啟用或停用各音效，並把 5 段增益（dB）對應到裝置實際的頻段數。
     */
    public final void applyEffects() {
        // Not synchronized itself; in the shown code every caller holds the instance's monitor
        // when calling it.
        boolean enabled = this.config.enabled;
        Equalizer currentEqualizer = this.equalizer;
        if (currentEqualizer != null) {
            try {
                currentEqualizer.setEnabled(enabled);
                short bandCount = this.equalizer.getNumberOfBands();
                short[] levelRange = this.equalizer.getBandLevelRange();
                // Falls back to ±1500 millibels when the device reports no usable range.
                short minLevel = levelRange != null && levelRange.length >= 2 ? levelRange[0] : (short) -1500;
                short maxLevel = levelRange != null && levelRange.length >= 2 ? levelRange[1] : (short) 1500;
                int[] bands = this.config.sizes;
                for (short i = 0; i < bandCount; ++i) {
                    // Spreads device bands over the five gains in proportion: with 10 bands, band
                    // 7 uses 5*7/10 = 3; with 3 bands, band 2 uses 10/3 = 3. Math.min keeps the
                    // index inside the array.
                    int level = bands[Math.min(bands.length - 1, bands.length * i / Math.max(1, bandCount))];
                    // 增益以毫貝為單位
                    this.equalizer.setBandLevel(i, (short) Math.max(minLevel, Math.min(maxLevel, level * 100)));
                }
            }
            catch (Throwable throwable) {
            }
        }
        BassBoost currentBassBoost = this.bassBoost;
        if (currentBassBoost != null) {
            try {
                // Switched on only when the master switch is on and the strength is above zero.
                currentBassBoost.setEnabled(enabled && this.bassStrength > 0);
                if (this.bassBoost.getStrengthSupported()) {
                    this.bassBoost.setStrength((short) this.bassStrength);
                }
            }
            catch (Throwable throwable) {
            }
        }
        Virtualizer currentVirtualizer = this.virtualizer;
        if (currentVirtualizer != null) {
            try {
                currentVirtualizer.setEnabled(enabled && this.virtualizerStrength > 0);
                if (this.virtualizer.getStrengthSupported()) {
                    this.virtualizer.setStrength((short) this.virtualizerStrength);
                }
            }
            catch (Throwable throwable) {
            }
        }
    }

    /**
     * 音訊 session 改變時釋放舊音效並重新建立；session 未變且等化器仍在時只重新套用設定。
     */
    public final synchronized void recreateEffects(int sessionId) {
        // An id of zero or less leaves the current effects as they are.
        if (sessionId <= 0) {
            return;
        }
        // Same session with a live equalizer: apply again without rebuilding.
        if (this.audioSession == sessionId && this.equalizer != null) {
            this.applyEffects();
            return;
        }
        // Each old effect is released and cleared before new ones are made for the new session.
        Equalizer oldEqualizer = this.equalizer;
        if (oldEqualizer != null) {
            try {
                oldEqualizer.release();
            }
            catch (Throwable throwable) {}
            this.equalizer = null;
        }
        BassBoost oldBassBoost = this.bassBoost;
        if (oldBassBoost != null) {
            try {
                oldBassBoost.release();
            }
            catch (Throwable throwable) {}
            this.bassBoost = null;
        }
        Virtualizer oldVirtualizer = this.virtualizer;
        if (oldVirtualizer != null) {
            try {
                oldVirtualizer.release();
            }
            catch (Throwable throwable) {}
            this.virtualizer = null;
        }
        // Recorded before creation; if the equalizer then fails, it stays null, so a later call
        // with the same id takes the rebuild path again.
        this.audioSession = sessionId;
        try {
            Equalizer createdEqualizer = new Equalizer(0, sessionId);
            this.equalizer = createdEqualizer;
            int[] frequencies = CacheOptions.DEFAULT_THRESHOLDS;
            try {
                short bandCount = createdEqualizer.getNumberOfBands();
                if (bandCount > 0) {
                    int[] measured = new int[5];
                    for (int i = 0; i < 5; ++i) {
                        // getCenterFreq 回傳毫赫茲
                        int centerFreq = createdEqualizer.getCenterFreq((short) Math.min(bandCount - 1, i * bandCount / 5));
                        // Milliherz to hertz with a 20 Hz floor, so 60000 gives 60; a value of 0
                        // or less keeps the default for that slot.
                        measured[i] = centerFreq > 0 ? Math.max(20, centerFreq / 1000) : frequencies[i];
                    }
                    frequencies = measured;
                }
            }
            catch (Throwable throwable) {}
            CacheOptions current = this.config;
            // Only the frequencies change; the flag, preset and gains carry over.
            this.config = new CacheOptions(current.enabled, current.layout, current.sizes, frequencies);
        }
        catch (Throwable throwable) {
            // If the equalizer fails, the config keeps its old frequencies, and bass and
            // virtualizer are still tried one by one.
            this.equalizer = null;
        }
        try {
            this.bassBoost = new BassBoost(0, sessionId);
        }
        catch (Throwable throwable) {
            this.bassBoost = null;
        }
        try {
            this.virtualizer = new Virtualizer(0, sessionId);
        }
        catch (Throwable throwable) {
            this.virtualizer = null;
        }
        this.applyEffects();
    }

    /**
     * 在 IO 執行緒保存開關、預設名稱與以逗號分隔的 5 段增益。
     */
    public final void persistSettings(CacheOptions cacheOptions) {
        if (this.settings == null) {
            return;
        }
        int[] sizes = cacheOptions.sizes;
        StringBuilder stringBuilder = new StringBuilder();
        // Always writes five values padded with 0, so sizes {1,2} gives "1,2,0,0,0", the form the
        // constructor reads back.
        for (int i = 0; i < 5; ++i) {
            if (i > 0) {
                stringBuilder.append(',');
            }
            stringBuilder.append(i < sizes.length ? sizes[i] : 0);
        }
        String bandText = stringBuilder.toString();
        String presetName = cacheOptions.layout.name();
        // The string is built on the calling thread, and the write goes to the IO executor with
        // the captured values.
        AppExecutors.ioExecutor.execute(new SearchTask(this, cacheOptions.enabled, presetName, bandText));
    }
}
