/*
 * Keeps a content-addressed store of source rules under rootDir. Each rule version is a file in
 * versions named by its 64-hex fingerprint, and index.json lists the active fingerprints with a
 * previous fingerprint and an enabled flag. The constructor loads index.json, falls back to
 * index.bak, and makes the store read-only when an index file exists but neither can be loaded.
 * applyChanges edits a copy of entries, checks limits and calls writeIndex only when something
 * changed; writeIndex swaps in the new map after the file is replaced. Files are written through a
 * temp file, fsync and rename.
 */
package com.zalveria.source.rule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 加载、校验、持久化版本化规则。 */
public final class RuleStore {
    /**
     * Caps both the number of sources in one package and the number of index entries.
     */
    public static final int MAX_SOURCES = 512;

    private static final int INDEX_VERSION = 1;
    /**
     * readText caps index, backup and sync metadata text at 8 MiB; a single rule file is capped at
     * 4 MiB.
     */
    private static final int MAX_INDEX_BYTES = 8 * 1024 * 1024;
    private static final int MAX_RULE_BYTES = 4 * 1024 * 1024;

    public final File rootDir;
    public final File versionsDir;
    public final File indexFile;
    public final File backupIndexFile;
    public final File syncMetaFile;
    /**
     * Committed view keyed by rule id, in index order. loadIndex and writeIndex replace the whole
     * map rather than editing it.
     */
    public LinkedHashMap<String, RuleEntry> entries = new LinkedHashMap<String, RuleEntry>();
    /**
     * True once index.json has been loaded or written. In writeIndex it decides whether the old
     * index becomes the backup or is copied aside as a corrupt copy.
     */
    public boolean indexLoaded;
    /**
     * Cleared when an index file exists but cannot be loaded. applyChanges and writeIndex then
     * refuse with error.
     */
    public boolean writable = true;
    public String error = "";

    public RuleStore(File rootDir) throws IOException {
        this.rootDir = rootDir;
        versionsDir = new File(rootDir, "versions");
        indexFile = new File(rootDir, "index.json");
        backupIndexFile = new File(rootDir, "index.bak");
        syncMetaFile = new File(rootDir, "sync_meta.json");
        // versions must exist before any load or install, so failing to create it aborts
        // construction.
        if (!versionsDir.isDirectory() && !versionsDir.mkdirs()) {
            throw new IOException("RULES_DIR_CREATE_FAILED");
        }
        if (indexFile.exists()) {
            try {
                loadIndex(indexFile);
                indexLoaded = true;
                return;
            } catch (Exception primaryError) {
                error = "PRIMARY_INDEX_CORRUPT";
            }
        }
        if (backupIndexFile.isFile()) {
            try {
                loadIndex(backupIndexFile);
                // After a backup load indexLoaded stays false. The next writeIndex therefore
                // copies the unreadable index.json to an index.corrupt file instead of rotating it
                // over the good backup.
                error = "RECOVERED_FROM_BACKUP";
                return;
            } catch (Exception backupError) {
                // With both files unreadable, writes are blocked so neither file is overwritten.
                writable = false;
            }
        }
        // Reached only when nothing was loaded. With no files at all, the store is fresh, empty
        // and stays writable. If either file exists in any form, the store becomes read-only.
        if (indexFile.exists() || backupIndexFile.exists()) {
            writable = false;
            error = "RULES_INDEX_UNREADABLE";
        }
    }

    /** 校验整包后返回规则，规则库不被修改。 */
    public static ArrayList<SourceRule> parsePackage(JSONObject root) throws IOException {
        try {
            // Any schema name other than the expected one, or a version other than 1, is refused.
            // A missing key throws JSONException, which is reported as MALFORMED_RULE_PACKAGE.
            if (!"xx-music.rules".equals(root.getString("schema"))
                    || root.getInt("version") != 1) {
                throw new IOException("SCHEMA_MISMATCH");
            }
            JSONArray array = root.getJSONArray("sources");
            // A package must hold 1 to MAX_SOURCES rules; an empty package is refused, not treated
            // as removing everything.
            if (array.length() == 0 || array.length() > MAX_SOURCES) {
                throw new IOException("INVALID_SOURCES_COUNT");
            }
            ArrayList<SourceRule> rules = new ArrayList<SourceRule>(array.length());
            HashSet<String> ids = new HashSet<String>();
            for (int index = 0; index < array.length(); index++) {
                SourceRule rule = new SourceRule(array.getJSONObject(index));
                String id = rule.id;
                // The first id that repeats within the package aborts the whole parse.
                if (!ids.add(id)) throw new IOException("DUPLICATE_RULE_ID:" + id);
                rules.add(rule);
            }
            return rules;
        } catch (JSONException e) {
            throw new IOException("MALFORMED_RULE_PACKAGE", e);
        }
    }

    /** 每个源安装前回调；抛错即中断。 */
    @FunctionalInterface
    public interface InstallListener {
        void onRuleInstall(SourceRule rule) throws IOException;
    }

    public final synchronized int addRules(ArrayList<SourceRule> rules, InstallListener listener)
            throws IOException {
        // This is the install-only path: it removes nothing.
        return applyChanges(rules, Collections.<String>emptyList(), listener);
    }

    /** 发布移除和安装；失败时旧索引保持原样。 */
    public final synchronized int applyChanges(List<SourceRule> rules, List<String> removedIds,
            InstallListener listener) throws IOException {
        // A read-only store reports its load error, such as RULES_INDEX_UNREADABLE, or
        // STORE_READONLY when no error was recorded.
        if (!writable) throw new IOException(error.isEmpty() ? "STORE_READONLY" : error);
        boolean hasRules = rules != null && !rules.isEmpty();
        boolean hasRemovals = removedIds != null && !removedIds.isEmpty();
        if (!hasRules && !hasRemovals) return 0;
        // Work happens on a copy, so a failure part-way leaves entries and index.json unchanged.
        // Version files already written stay in versions but are not referenced.
        LinkedHashMap<String, RuleEntry> next = new LinkedHashMap<String, RuleEntry>(entries);
        // Incoming ids are collected first. A rule that is both removed and supplied is then kept
        // and updated, not dropped.
        HashSet<String> incomingIds = new HashSet<String>();
        if (rules != null) {
            for (SourceRule rule : rules) {
                if (rule != null && rule.id != null) incomingIds.add(rule.id);
            }
        }
        int changed = 0;
        if (removedIds != null) for (String id : removedIds) {
            if (id == null) continue;
            // Removal ids are trimmed; blank ids and ids not present are not counted as changes.
            String stable = id.trim();
            if (!stable.isEmpty() && !incomingIds.contains(stable) && next.remove(stable) != null) {
                changed++;
            }
        }
        changed += installRules(next, rules, listener);
        // Limits are checked on the merged result after removals, so replacing rules is judged on
        // the final count and size.
        checkLimits(next);
        // When nothing changed, for example when every incoming fingerprint is already installed,
        // no index is written and 0 is returned.
        if (changed > 0) writeIndex(next);
        return changed;
    }

    /**
     * Puts each rule into next, writes its version file if it is missing, and returns how many
     * entries were added or replaced. An unchanged fingerprint is skipped. A repeated id in the
     * list, or a version below the installed one, throws.
     */
    public final int installRules(LinkedHashMap<String, RuleEntry> next, List<SourceRule> rules,
            InstallListener listener) throws IOException {
        if (rules == null || rules.isEmpty()) return 0;
        int added = 0;
        HashSet<String> incomingIds = new HashSet<String>();
        for (SourceRule rule : rules) {
            // Cancellation is checked for each rule, so a long list can stop between files.
            NetworkGuard.checkCancelled();
            if (!incomingIds.add(rule.id)) {
                throw new IOException("DUPLICATE_RULE_ID:" + rule.id);
            }
            RuleEntry existing = next.get(rule.id);
            String fingerprint = rule.fingerprint;
            if (existing != null) {
                int oldVersion = existing.rule.version;
                // Example: with version 3 installed, an incoming version 2 throws
                // RULE_VERSION_DOWNGRADE, while version 3 or 4 with a new fingerprint goes ahead.
                if (rule.version < oldVersion) {
                    throw new IOException("RULE_VERSION_DOWNGRADE:" + rule.id);
                }
                if (rule.version == oldVersion && !fingerprint.equals(existing.rule.fingerprint)) {
                    // 同版本不同内容仍按新内容安装。
                }
                // Equal fingerprints mean identical content, so nothing is written and the entry
                // keeps its previous and enabled values.
                if (fingerprint.equals(existing.rule.fingerprint)) continue;
            }

            // The listener runs before any file is written, so if it throws, no version file
            // exists for this rule.
            if (listener != null) listener.onRuleInstall(rule);
            File target = new File(versionsDir, fingerprint + ".json");
            if (target.isFile()) {
                // 内容寻址文件必须能再次求出相同指纹，损坏时不能依赖它来“修复”索引。
                loadRule(fingerprint);
            } else {
                // The file is written under a temp name and then renamed, so a partial write never
                // sits under the fingerprint name that loadRule reads.
                File tempRule = new File(versionsDir, fingerprint + ".tmp");
                writeText(tempRule, rule.toJson().toString());
                replaceFile(tempRule, target);
            }
            // previous records the fingerprint being replaced and is empty for a new id. A
            // disabled rule stays disabled after an update.
            String previous = existing == null ? "" : existing.rule.fingerprint;
            boolean enabled = existing == null || existing.enabled;
            next.put(rule.id, new RuleEntry(rule, previous, enabled));
            added++;
        }
        return added;
    }

    /**
     * Serializes next, preserves the current index, then swaps in the new file. entries is
     * replaced only after that swap succeeds.
     */
    public final void writeIndex(LinkedHashMap<String, RuleEntry> next) throws IOException {
        if (!writable) throw new IOException(error.isEmpty() ? "STORE_READONLY" : error);
        NetworkGuard.checkCancelled();
        try {
            JSONArray array = new JSONArray();
            for (RuleEntry entry : next.values()) {
                array.put(new JSONObject()
                        .put("hash", entry.rule.fingerprint)
                        .put("previous", entry.previous)
                        .put("enabled", entry.enabled));
            }
            JSONObject root = new JSONObject()
                    .put("version", INDEX_VERSION)
                    .put("entries", array);
            File tempIndex = new File(rootDir, "index.tmp");
            writeText(tempIndex, root.toString());
            // The existing index is preserved before it is replaced. A loaded index becomes
            // index.bak through its own temp file. One never loaded is copied aside under a
            // time-stamped name.
            if (indexFile.isFile()) {
                if (indexLoaded) {
                    File tempBackup = new File(rootDir, "index.bak.tmp");
                    writeText(tempBackup, readText(indexFile));
                    replaceFile(tempBackup, backupIndexFile);
                } else {
                    File corrupt = new File(rootDir, "index.corrupt." + System.currentTimeMillis());
                    writeText(corrupt, readText(indexFile));
                }
            }
            // From here the new index is committed. Marking it loaded lets the next write rotate
            // it into the backup.
            replaceFile(tempIndex, indexFile);
            indexLoaded = true;
            entries = new LinkedHashMap<String, RuleEntry>(next);
        } catch (JSONException e) {
            throw new IOException("INDEX_COMMIT_FAILED", e);
        }
    }

    /**
     * Sync bookkeeping: null strings become empty and a negative time becomes 0.
     */
    public static final class SyncMeta {
        public final String poolUrl;
        public final String etag;
        public final long lastSyncAtMs;
        public final String poolVersion;
        public final String lastCheckDate;
        public SyncMeta(String poolUrl, String etag, long lastSyncAtMs, String poolVersion,
                String lastCheckDate) {
            this.poolUrl = poolUrl == null ? "" : poolUrl;
            this.etag = etag == null ? "" : etag;
            this.lastSyncAtMs = Math.max(0L, lastSyncAtMs);
            this.poolVersion = poolVersion == null ? "" : poolVersion;
            this.lastCheckDate = lastCheckDate == null ? "" : lastCheckDate;
        }
    }

    public final synchronized SyncMeta getSyncMeta() {
        // A missing or unreadable file yields an all-empty meta instead of an error.
        if (!syncMetaFile.isFile()) return new SyncMeta("", "", 0L, "", "");
        try {
            JSONObject root = new JSONObject(readText(syncMetaFile));
            return new SyncMeta(root.optString("poolUrl", ""),
                    root.optString("etag", ""),
                    root.optLong("lastSyncAtMs", 0L),
                    root.optString("poolVersion", ""),
                    root.optString("lastCheckDate", ""));
        } catch (Exception ignored) {
            return new SyncMeta("", "", 0L, "", "");
        }
    }

    public final synchronized void saveSyncMeta(SyncMeta meta) throws IOException {
        try {
            JSONObject root = new JSONObject()
                    .put("poolUrl", meta.poolUrl)
                    .put("etag", meta.etag)
                    .put("lastSyncAtMs", meta.lastSyncAtMs)
                    .put("poolVersion", meta.poolVersion)
                    .put("lastCheckDate", meta.lastCheckDate);
            // Uses the same temp-then-rename path as the index, but keeps no backup.
            File temp = new File(rootDir, "sync_meta.tmp");
            writeText(temp, root.toString());
            replaceFile(temp, syncMetaFile);
        } catch (JSONException e) {
            throw new IOException("SAVE_META_FAILED", e);
        }
    }

    /**
     * Parses into a fresh map and assigns entries only at the end, so a failure part-way leaves
     * the current entries untouched.
     */
    public final void loadIndex(File file) throws IOException, JSONException {
        JSONObject root = new JSONObject(readText(file));
        if (root.getInt("version") != INDEX_VERSION) {
            throw new IOException("UNSUPPORTED_INDEX_VERSION");
        }
        JSONArray array = root.getJSONArray("entries");
        if (array.length() > MAX_SOURCES) {
            throw new IOException("TOO_MANY_ENTRIES");
        }
        LinkedHashMap<String, RuleEntry> loaded = new LinkedHashMap<String, RuleEntry>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            // Each entry is checked by loading its rule file, so one missing or corrupt version
            // file makes the whole index unreadable.
            SourceRule rule = loadRule(item.getString("hash"));
            String id = rule.id;
            if (loaded.containsKey(id)) throw new IOException("DUPLICATE_INDEX_RULE");
            loaded.put(id, new RuleEntry(rule, item.optString("previous", ""),
                    item.optBoolean("enabled", true)));
        }
        entries = loaded;
    }

    public final SourceRule loadRule(String hash) throws IOException {
        // Only a 64-character lowercase hex hash is accepted, which also keeps the file name
        // inside versions.
        if (hash == null || !hash.matches("[0-9a-f]{64}")) {
            throw new IOException("INVALID_RULE_HASH");
        }
        File file = new File(versionsDir, hash + ".json");
        try (InputStream input = new FileInputStream(file)) {
            JSONObject root = new JSONObject(SourceRule.readBounded(input, MAX_RULE_BYTES));
            SourceRule rule = new SourceRule(root);
            // The fingerprint of the parsed content must equal the file name, so a file changed on
            // disk is rejected as RULE_HASH_CORRUPT.
            if (!hash.equals(rule.fingerprint)) throw new IOException("RULE_HASH_CORRUPT");
            return rule;
        } catch (JSONException e) {
            throw new IOException("RULE_VERSION_CORRUPT", e);
        }
    }

    /**
     * Allows at most MAX_SOURCES entries and at most 25,165,824 bytes (24 MiB) of UTF-8 script
     * across all entries.
     */
    public static void checkLimits(LinkedHashMap<String, RuleEntry> next) throws IOException {
        if (next.size() > MAX_SOURCES) throw new IOException("MAX_SOURCES_EXCEEDED");
        long bytes = 0;
        for (RuleEntry entry : next.values()) {
            // Encoded bytes are counted, not chars: a script of 1,000 three-byte characters counts
            // as 3,000.
            bytes += entry.rule.script.getBytes(StandardCharsets.UTF_8).length;
        }
        if (bytes > 24L * 1024 * 1024) throw new IOException("MAX_PACKAGE_BYTES_EXCEEDED");
    }

    public static String readText(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return SourceRule.readBounded(input, MAX_INDEX_BYTES);
        }
    }

    /**
     * Writes the UTF-8 text and syncs it to the device before closing, so a later rename does not
     * expose unsynced data.
     */
    public static void writeText(File file, String text) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        }
    }

    /**
     * Tries a direct rename first. If that fails, it deletes the target and renames again, so the
     * target is briefly absent between those two steps.
     */
    public static void replaceFile(File tempFile, File targetFile) throws IOException {
        if (tempFile.renameTo(targetFile)) return;
        if (targetFile.exists() && !targetFile.delete()) {
            throw new IOException("REPLACE_DELETE_FAILED");
        }
        if (!tempFile.renameTo(targetFile)) throw new IOException("REPLACE_RENAME_FAILED");
    }

    /**
     * Copies the enabled rules in index order. The returned list cannot be modified and reflects
     * entries as of this call only.
     */
    public final synchronized List<SourceRule> getEnabledRules() {
        ArrayList<SourceRule> active = new ArrayList<SourceRule>();
        for (RuleEntry entry : entries.values()) {
            if (entry.enabled) active.add(entry.rule);
        }
        return Collections.unmodifiableList(active);
    }

    public static final class RuleEntry {
        public final SourceRule rule;
        public final String previous;
        public final boolean enabled;

        public RuleEntry(SourceRule rule, String previous, boolean enabled) {
            this.rule = rule;
            this.previous = previous == null ? "" : previous;
            this.enabled = enabled;
        }
    }
}
