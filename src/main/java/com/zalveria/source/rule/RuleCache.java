/*
 * Serves rule cache requests from one shared map under the class lock, storing each string value
 * as its JSON string literal under a 'source:key' name.
 */
package com.zalveria.source.rule;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value cache with get and set actions, keyed per source and
 * LRU-capped at 256 entries.
 */
public final class RuleCache {
    /**
     * Access order plus this check evicts the least recently used entry once a 257th is added.
     */
    public static final LinkedHashMap<String, String> CACHE = new LinkedHashMap<String, String>(256, 0.75f, true) {
        @Override public final boolean removeEldestEntry(Map.Entry<String, String> eldest) { return size() > 256; }
    };
    public static synchronized String execute(String source, JSONObject request) throws IOException, JSONException {
        String key = request.getString("key");
        if (key.length() > 512) throw new IOException("CACHE_KEY_TOO_LONG");
        key = (source == null ? "" : source) + ":" + key;
        String action = request.getString("action");
        if ("get".equals(action)) return CACHE.getOrDefault(key, "null");
        if (!"set".equals(action)) throw new IOException("INVALID_CACHE_ACTION");
        Object value = request.opt("value");
        // A missing or JSON-null value deletes the key.
        if (value == null || value == JSONObject.NULL) { CACHE.remove(key); return "null"; }
        if (!(value instanceof String)) throw new IOException("CACHE_VALUE_STRING_ONLY");
        // The JSONArray round trip leaves the quoted, escaped literal, so abc is stored as "abc"
        // (five characters), and the 8 KiB limit counts that form.
        String json = new JSONArray().put(value).toString();
        String stored = json.substring(1, json.length() - 1);
        if (stored.length() > 8 * 1024) throw new IOException("CACHE_VALUE_TOO_LARGE");
        CACHE.put(key, stored);
        return "null";
    }
}
