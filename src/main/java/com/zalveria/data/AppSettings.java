/*
 * Persists typed preferences under string keys, read once from disk when constructed and rewritten
 * after each change. Getters take a caller's default, returned whenever the key is absent. Writes
 * go to a temporary file that is then moved over the real one. Every getter and put synchronizes
 * on the instance, so a read never sees a half-applied put and rewrites of the file never overlap.
 */
package com.zalveria.data;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * All settings live in one in-memory JSON object mirrored to zalveria_settings.json in the given
 * directory. Every put rewrites the whole file.
 */
public final class AppSettings {
    private final File file;
    /**
     * Replaced only by the constructor; after that the puts change it in place, and it stays the
     * source of truth even if writing the file fails.
     */
    private org.json.JSONObject data;
    // Theme
    public static final String KEY_THEME = "theme";
    // Rule sync
    public static final String KEY_RULE_SYNC_APP_VERSION = "rule_sync_app_version";
    // Playback
    public static final String KEY_PLAY_QUALITY = "play_quality";
    public static final String KEY_AUTO_RESUME_QUEUE = "auto_resume_queue";
    // Download
    public static final String KEY_DOWNLOAD_QUALITY = "download_quality";
    public static final String KEY_WIFI_ONLY_DOWNLOAD = "wifi_only_download";
    // Diagnostics
    public static final String KEY_DIAG_POOL_URL = "diag_pool_url";
    // Lyrics
    public static final String KEY_LYRIC_SHOW_TRANSLATION = "lyric_show_translation";
    public static final String KEY_LYRIC_SHOW_ROMANIZATION = "lyric_show_romanization";
    public static final String KEY_LYRIC_FONT_SCALE = "lyric_font_scale";
    // Equalizer
    public static final String KEY_EQUALIZER_ENABLED = "equalizer_enabled";
    public static final String KEY_EQUALIZER_PRESET = "equalizer_preset";

    /**
     * Loading happens here, once, so edits made to the file while this object lives are not seen
     * and are overwritten by the next put.
     */
    public AppSettings(File dir) {
        this.file = new File(dir, "zalveria_settings.json");
        this.data = load();
    }

    /**
     * A missing file and an unreadable or malformed one both give an empty object, so every getter
     * then returns its default instead of failing.
     */
    private org.json.JSONObject load() {
        if (!file.isFile()) return new org.json.JSONObject();
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String json = new String(bytes, StandardCharsets.UTF_8);
            return new org.json.JSONObject(json);
        } catch (Exception e) {
            return new org.json.JSONObject();
        }
    }

    // Writes to a temporary file first, then replaces the settings file
    private void persist() {
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            File tmp = new File(dir, file.getName() + ".tmp");
            Files.write(tmp.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }

    public synchronized boolean bool(String key, boolean def) {
        // The has() check makes an absent key return def; a present value that optBoolean cannot
        // read as a boolean also yields def.
        return data.has(key) ? data.optBoolean(key, def) : def;
    }

    public synchronized void putBool(String key, boolean value) {
        try { data.put(key, value); persist(); } catch (Exception ignored) {}
    }

    public synchronized int integer(String key, int def) {
        return data.has(key) ? data.optInt(key, def) : def;
    }

    public synchronized void putInt(String key, int value) {
        try { data.put(key, value); persist(); } catch (Exception ignored) {}
    }

    public synchronized float decimal(String key, float def) {
        // The stored number is read as a double and narrowed to float, so a value written by
        // putFloat comes back as a float again.
        return data.has(key) ? (float) data.optDouble(key, def) : def;
    }

    public synchronized void putFloat(String key, float value) {
        try { data.put(key, value); persist(); } catch (Exception ignored) {}
    }

    /**
     * An absent key and a stored empty string both give def, so storing "" cannot be told apart
     * from never setting the key.
     */
    public synchronized String text(String key, String def) {
        String v = data.optString(key, "");
        return (!v.isEmpty()) ? v : def;
    }

    public synchronized void putText(String key, String value) {
        try {
            // Passing null deletes the key, after which text() returns the caller's default again.
            if (value == null) data.remove(key);
            else data.put(key, value);
            persist();
        } catch (Exception ignored) {}
    }
}
