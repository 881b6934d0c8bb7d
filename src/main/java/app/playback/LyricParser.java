/*
 * Turns raw lyric text into timed LyricData lines, and holds a circuit breaker, source supplier,
 * executor and DAO for lyric lookups. parse takes lines from word-timed yrc first, then
 * timestamped LRC, then plain LRC lines at time 0. It attaches translation and romanization text
 * to each line by nearest start time, using parseTimedText and findNearest. toMillis converts LRC
 * timestamps for both parsing paths.
 */
package app.playback;

import app.concurrent.AppExecutors;
import com.zalveria.data.MusicDao;
import com.zalveria.source.CircuitBreaker;
import com.zalveria.source.MusicModels;
import com.zalveria.source.MusicSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词解析：逐字歌词、LRC 时间轴，以及翻译 / 罗马音按时间合并。
 */
public final class LyricParser {
    /**
     * Groups are line start, line duration and the rest of the line holding the word entries.
     */
    public static final Pattern LINE_HEADER_PATTERN = Pattern.compile("^\\[(\\d+),(\\d+)\\](.*)$");
    /**
     * Each word is (start,duration,n) followed by text up to the next '('; the third number is
     * matched but not captured.
     */
    public static final Pattern WORD_PATTERN = Pattern.compile("\\((\\d+),(\\d+),\\d+\\)([^\\(]*)");
    /**
     * Minutes have 1–3 digits, seconds exactly 2, and an optional fraction of 1–3 digits follows
     * '.' or ':'. Examples are [01:02.50] and [1:02].
     */
    public static final Pattern LRC_TIME_PATTERN = Pattern.compile("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?\\]");
    /**
     * Case-insensitive signed offset tag, such as [offset:-200].
     */
    public static final Pattern OFFSET_PATTERN = Pattern.compile("(?i)\\[offset:([+-]?\\d+)\\]");

    /**
     * Breaker that the fetch and match tasks use to gate and record source calls.
     */
    public final CircuitBreaker musicSource;
    public final Supplier<List<MusicSource>> candidatesSupplier;
    public final ExecutorService executor;
    public final MusicDao dao;

    public LyricParser(MusicDao dao, CircuitBreaker musicSource,
                       Supplier<List<MusicSource>> sources, ExecutorService executorOptional) {
        this.dao = dao;
        this.musicSource = musicSource;
        this.candidatesSupplier = sources;
        // A null executor falls back to the shared network executor.
        this.executor = executorOptional != null ? executorOptional : AppExecutors.netExecutor;
    }

    /**
     * 取时间最接近的文本：先精确匹配，否则取相差小于 550ms 的最近一项；都没有返回空串。
     */
    public static String findNearest(Map<Long, String> map, long timeMs) {
        String nearest = "";
        if (map.isEmpty()) {
            return "";
        }
        String exact = map.get(timeMs);
        if (exact != null) {
            return exact;
        }
        // Only a strictly closer entry replaces the best, so on a tie the earliest entry in map
        // order wins. Example: keys 1000 and 1400 with time 1300 give the 1400 text; time 2000
        // gives "" because 600 ms is not under 550.
        long bestDiff = 550L;
        for (Map.Entry<Long, String> entry : map.entrySet()) {
            long diff = Math.abs(entry.getKey().longValue() - timeMs);
            if (diff < bestDiff) {
                nearest = entry.getValue();
                bestDiff = diff;
            }
        }
        return nearest;
    }

    /**
     * 解析歌词：优先逐字歌词，其次 LRC；再按时间合并翻译与罗马音。
     * 都没有时间轴时，把 LRC 的非空行按纯文本行返回。
     * offsetMs 非 0 时优先，否则取 LRC 中的 [offset:] 标签。
     */
    public static MusicModels.LyricData parse(String canonicalId, String lrc, String translatedLrc,
                                              String romanLrc, String yrc, int offsetMs) {
        int tagOffset;
        // Only the first [offset:] tag in the LRC is read; a value too large for int falls back to
        // 0.
        if (lrc != null && !lrc.isEmpty()) {
            Matcher matcher = OFFSET_PATTERN.matcher(lrc);
            if (matcher.find()) {
                try {
                    tagOffset = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException e) {
                    tagOffset = 0;
                }
            } else {
                tagOffset = 0;
            }
        } else {
            tagOffset = 0;
        }
        // A non-zero offsetMs argument overrides the tag, so passing 0 cannot cancel a tag.
        int offset = offsetMs != 0 ? offsetMs : tagOffset;

        List<MusicModels.LyricLine> lines;
        // A yrc line is kept only if the whole trimmed line matches the header and its words join
        // to non-blank text.
        if (yrc != null && !yrc.trim().isEmpty()) {
            ArrayList<MusicModels.LyricLine> wordLines = new ArrayList<>();
            lines = wordLines;
            for (String rawLine : yrc.split("\\r?\\n")) {
                String trimmed = rawLine.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                Matcher matcher = LINE_HEADER_PATTERN.matcher(trimmed);
                if (!matcher.matches()) {
                    continue;
                }
                long lineStart = Long.parseLong(matcher.group(1));
                long lineDuration = Long.parseLong(matcher.group(2));
                String body = matcher.group(3);
                ArrayList<MusicModels.LyricWord> words = new ArrayList<>();
                StringBuilder text = new StringBuilder();
                Matcher wordMatcher = WORD_PATTERN.matcher(body);
                while (wordMatcher.find()) {
                    long wordStart = Long.parseLong(wordMatcher.group(1));
                    long wordDuration = Long.parseLong(wordMatcher.group(2));
                    String word = wordMatcher.group(3);
                    words.add(new MusicModels.LyricWord(wordStart, wordDuration, word));
                    // Word texts are joined as-is, so any spacing between words comes from the
                    // word text itself.
                    text.append(word);
                }
                String lineText = text.toString().trim();
                if (!lineText.isEmpty()) {
                    wordLines.add(new MusicModels.LyricLine(lineStart, lineDuration, lineText, "", "", words));
                }
            }
            // Sorted by start time so the lines are in ascending order whatever the input order
            // was.
            wordLines.sort(Comparator.comparingLong(new LyricStartKey(0)));
        } else {
            lines = Collections.emptyList();
        }

        // LRC is parsed only when yrc gave no lines, which also covers yrc that was present but
        // matched nothing.
        if (lines.isEmpty()) {
            if (lrc != null && !lrc.trim().isEmpty()) {
                ArrayList<MusicModels.LyricLine> lrcLines = new ArrayList<>();
                lines = lrcLines;
                for (String rawLine : lrc.split("\\r?\\n")) {
                    String trimmed = rawLine.trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }
                    Matcher matcher = LRC_TIME_PATTERN.matcher(trimmed);
                    ArrayList<Long> times = new ArrayList<>();
                    int textStart = 0;
                    // All timestamps on a line are collected, and the text starts after the last
                    // one matched. Lines with no timestamp, such as [ti:] or [offset:] tags, are
                    // skipped.
                    while (matcher.find()) {
                        times.add(toMillis(matcher.group(1), matcher.group(2), matcher.group(3)));
                        textStart = matcher.end();
                    }
                    if (!times.isEmpty()) {
                        String text = trimmed.substring(textStart).trim();
                        if (!text.isEmpty()) {
                            // 一行多个时间标签时，每个时间各成一行
                            for (Long time : times) {
                                // Example: "[00:01.00][00:30.00]hi" yields two lines at 1000 and
                                // 30000 ms, both with duration 0 and no words.
                                lrcLines.add(new MusicModels.LyricLine(time.longValue(), 0L, text, "", "",
                                        Collections.emptyList()));
                            }
                        }
                    }
                }
                lrcLines.sort(Comparator.comparingLong(new LyricStartKey(1)));
            } else {
                lines = Collections.emptyList();
            }
        }

        // Translations and romanizations attach to a line only when one of their timestamps lies
        // within 550 ms of its start; yrc lines keep their word lists.
        Map<Long, String> translations = parseTimedText(translatedLrc);
        Map<Long, String> romanizations = parseTimedText(romanLrc);
        ArrayList<MusicModels.LyricLine> merged = new ArrayList<>(lines.size());
        for (MusicModels.LyricLine line : lines) {
            String translation = findNearest(translations, line.startMs);
            String romanization = findNearest(romanizations, line.startMs);
            merged.add(new MusicModels.LyricLine(line.startMs, line.durationMs, line.text, translation, romanization,
                    line.words));
        }
        // Last resort when nothing was timed: every non-blank trimmed LRC line, tags included,
        // becomes a line at 0 ms with no translation.
        if (merged.isEmpty() && lrc != null && !lrc.trim().isEmpty()) {
            for (String rawLine : lrc.split("\\r?\\n")) {
                String trimmed = rawLine.trim();
                if (!trimmed.isEmpty()) {
                    merged.add(new MusicModels.LyricLine(0L, 0L, trimmed, "", "", Collections.emptyList()));
                }
            }
        }
        // The raw inputs are returned with the merged lines and the resolved offset; the offset is
        // not applied to line times here.
        return new MusicModels.LyricData(canonicalId, lrc, translatedLrc, romanLrc, yrc, merged, offset);
    }

    /**
     * 把 LRC 文本解析为（时间毫秒 → 文本），保持出现顺序；空文本返回空表。
     */
    public static Map<Long, String> parseTimedText(String text) {
        if (text != null && !text.trim().isEmpty()) {
            Map<Long, String> map = new LinkedHashMap<>();
            // Blank lines need no separate check, because they contain no timestamp and are
            // skipped below.
            for (String rawLine : text.split("\\r?\\n")) {
                String trimmed = rawLine.trim();
                Matcher matcher = LRC_TIME_PATTERN.matcher(trimmed);
                ArrayList<Long> times = new ArrayList<>();
                int textStart = 0;
                while (matcher.find()) {
                    times.add(toMillis(matcher.group(1), matcher.group(2), matcher.group(3)));
                    textStart = matcher.end();
                }
                if (!times.isEmpty()) {
                    String lineText = trimmed.substring(textStart).trim();
                    if (!lineText.isEmpty()) {
                        for (Long time : times) {
                            // A repeated time overwrites the earlier text but keeps its first
                            // position in the LinkedHashMap.
                            map.put(time.longValue(), lineText);
                        }
                    }
                }
            }
            return map;
        }
        // Null or blank input returns the shared immutable empty map, for which findNearest
        // returns "".
        return Collections.emptyMap();
    }

    /**
     * 分、秒与小数部分转毫秒：1 位按百毫秒，2 位按十毫秒，3 位按毫秒。
     */
    public static long toMillis(String minutes, String seconds, String fraction) {
        long min = Long.parseLong(minutes);
        long sec = Long.parseLong(seconds);
        long millis;
        if (fraction != null && !fraction.isEmpty()) {
            // Example: minutes 01, seconds 02 and fraction 5 give (60+2)*1000+500 = 62500;
            // fraction 05 gives 62050, and so does 050.
            if (fraction.length() == 1) {
                millis = Long.parseLong(fraction) * 100L;
            } else if (fraction.length() != 2) {
                // The timestamp pattern allows at most 3 fraction digits, so this branch reads the
                // whole 3-digit value as milliseconds.
                millis = Long.parseLong(fraction.substring(0, 3));
            } else {
                millis = Long.parseLong(fraction) * 10L;
            }
        } else {
            millis = 0L;
        }
        // Seconds are not checked against 59, so [00:75] gives 75000.
        return (min * 60L + sec) * 1000L + millis;
    }
}
