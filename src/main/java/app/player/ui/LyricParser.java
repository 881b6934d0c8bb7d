/*
 * Turns lyric text into time-sorted lines. parseLyricData first reads an offset tag from the LRC
 * text. It then parses the YRC text, whose lines carry a [start,duration] tag followed by per-word
 * (start,duration) tags. Only if that yields no lines does it fall back to parseLrcLines on the
 * bracket-timestamped LRC text. Both paths sort by start time and then run fillMissingDurations.
 * textAt looks up text by start time with a small tolerance, for merging parallel line sets.
 * isPureMusic is a separate heuristic that flags short placeholder lyrics.
 */
package app.player.ui;

import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no state; every member is static, and the patterns are compiled once and shared.
 */
public final class LyricParser {

    // Raw-LRC offset tags ("[offset:+250]"), matched case-insensitively.
    public static final Pattern OFFSET_PATTERN =
            Pattern.compile("^\\[offset:([+-]?\\d+)]$", Pattern.CASE_INSENSITIVE);

    // Metadata tags ("[ti:…]", "[re:…]", …) that must never be parsed as lyric lines.
    public static final Pattern METADATA_PATTERN =
            Pattern.compile("^\\[(?:ti|ar|al|by|re|ve|length|total|tool):.*]$",
                    Pattern.CASE_INSENSITIVE);

    // YRC line timing "[<startMs>,<durationMs>]<rest>", e.g. "[34840,5680]".
    public static final Pattern YRC_LINE_TIMING_PATTERN =
            Pattern.compile("^\\[(\\d+),(\\d+)](.*)$");

    // YRC word timing "(<startMs>,<durationMs>[,<n>])", e.g. "(34880,120,0)".
    public static final Pattern YRC_WORD_TIMING_PATTERN =
            Pattern.compile("\\((\\d+),(\\d+)(?:,-?\\d+)?\\)");

    // Matches a bracketed raw-LRC timestamp tag such as "[mm:ss]", "[mm:ss.x]",
    // "[mm:ss.xx]", "[mm:ss.xxx]" or the colon-separated variant "[mm:ss:xx]"; used to
    // segment a (possibly multi time-tagged) line and locate its text. The minute field
    // may be 1-3 digits.
    public static final Pattern TIMESTAMP_PATTERN =
            Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,4}))?]");

    // Copies the lines; a line without a duration lasts until the next line starts
    // (at least 400 ms), or 5 s if it is the last one.
    public static ArrayList<MusicModels.LyricLine> fillMissingDurations(ArrayList<MusicModels.LyricLine> lines) {
        // Builds a new list, so the caller's list and its lines are left unchanged; lines that
        // already have a positive duration keep it.
        ArrayList<MusicModels.LyricLine> normalized = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            MusicModels.LyricLine line = lines.get(i);
            long duration = line.durationMs;
            if (duration <= 0L) {
                // For example, zero-duration lines starting at 1000 and 1200 ms get max(400, 200)
                // = 400 ms and 5000 ms. This relies on the list being sorted by start; otherwise
                // the gap could be negative and the 400 ms floor would apply.
                duration = i + 1 < lines.size() ? Math.max(400L, lines.get(i + 1).startMs - line.startMs) : 5000L;
            }
            normalized.add(new MusicModels.LyricLine(
                    line.startMs,
                    duration,
                    line.text,
                    line.translation,
                    line.romanization,
                    line.words
            ));
        }
        return normalized;
    }

    /**
     * Returns false for null input, and also when there are no lines and the raw LRC is null or
     * blank.
     */
    public static boolean isPureMusic(MusicModels.LyricData lyricData) {
        if (lyricData == null || lyricData.lines.isEmpty()) {
            // With no parsed lines, the check falls back to the raw LRC text, accepting only
            // placeholder wording in at most five lines.
            String raw = lyricData == null ? "" : lyricData.rawLrc;
            if (raw == null || raw.trim().isEmpty()) {
                return false;
            }
            String lower = raw.toLowerCase(Locale.ROOT);
            // String.split drops trailing empty strings, so trailing newlines do not count toward
            // the five-line limit.
            return (lower.contains("纯音乐")
                    || lower.contains("instrumental"))
                    && raw.split("\n").length <= 5;
        }
        // Counts only non-blank lines; a null text counts as blank. The result is true only when
        // some line holds a placeholder phrase and there are at most three non-blank lines.
        int count = 0;
        boolean hasPlaceholder = false;
        for (MusicModels.LyricLine line : lyricData.lines) {
            String text = line.text == null ? "" : line.text.trim();
            if (text.isEmpty()) {
                continue;
            }
            ++count;
            String lower = text.toLowerCase(Locale.ROOT);
            if (lower.contains("纯音乐")
                    || lower.contains("请欣赏")
                    || lower.contains("请尽情欣赏")
                    || lower.contains("instrumental")
                    || lower.contains("pure music")) {
                hasPlaceholder = true;
            }
        }
        return hasPlaceholder
                && count <= 3;
    }

    /**
     * lrcText and yrcText must be non-null, since both are trimmed or split directly. The offset
     * is stored in the result but never applied to the line start times.
     */
    public static MusicModels.LyricData parseLyricData(
            String primaryLanguage,
            String lrcText,
            String yrcText
    ) {
        int offsetMs = 0;
        // Carriage returns become newlines; a CRLF pair just leaves an extra empty line that fails
        // the match. The first offset tag found wins.
        for (String line : lrcText.replace('\r', '\n').split("\n")) {
            Matcher matcher = OFFSET_PATTERN.matcher(line.trim());
            if (matcher.matches()) {
                // An unparsable or long-overflowing value gives 0, and the long is narrowed to
                // int.
                offsetMs = (int) parseLongOrDefault(0L, matcher.group(1));
                break;
            }
        }
        if (offsetMs == 0) {
            offsetMs = 0;
        }
        List<MusicModels.LyricLine> lyricLines;
        // A blank YRC text goes straight to the LRC fallback below.
        if (yrcText.trim().isEmpty()) {
            lyricLines = Collections.emptyList();
        } else {
            ArrayList<MusicModels.LyricLine> parsedLines = new ArrayList<>();
            // Normalizes CRLF first, so it does not turn into two line breaks, then converts any
            // lone CR.
            String normalizedText = yrcText.replace("\r\n", "\n").replace('\r', '\n');
            for (String rawLine : normalizedText.split("\n")) {
                String trimmedLine = rawLine.trim();
                // Lines starting with "{" are skipped, as are lines without a leading
                // [start,duration] tag (checked below).
                if (trimmedLine.isEmpty() || trimmedLine.startsWith("{")) {
                    continue;
                }
                Matcher lineMatcher = YRC_LINE_TIMING_PATTERN.matcher(trimmedLine);
                if (!lineMatcher.matches()) {
                    continue;
                }
                // The groups are digits only, so parsing fails only on long overflow, which falls
                // back to 0.
                long lineStartMs = parseLongOrDefault(0L, lineMatcher.group(1));
                long lineDurationMs = parseLongOrDefault(0L, lineMatcher.group(2));
                String wordText = lineMatcher.group(3);
                List<MusicModels.LyricWord> words;
                // After a successful match, group 3 is never null; it is empty only when nothing
                // follows the line tag.
                if (wordText != null && !wordText.isEmpty()) {
                    Matcher wordMatcher = YRC_WORD_TIMING_PATTERN.matcher(wordText);
                    // wordIndex stays -1 until the first word tag. Each later tag closes the
                    // previous word, whose text runs from the previous tag's end to this tag's
                    // start. Text before the first tag is dropped. For example,
                    // "(100,50,0)Hel(150,60,0)lo" yields "Hel" at 100 ms for 50 ms and "lo" at 150
                    // ms for 60 ms.
                    int wordIndex = -1;
                    long wordStartMs = 0L;
                    long wordDurationMs = 0L;
                    int textStart = 0;
                    List<String> wordTextSegments = new ArrayList<>();
                    List<long[]> wordTimings = new ArrayList<>();
                    while (wordMatcher.find()) {
                        if (wordIndex >= 0) {
                            String segmentText = wordText.substring(textStart, wordMatcher.start());
                            wordTextSegments.add(segmentText);
                            long[] wordTimingPair = new long[]{wordStartMs, wordDurationMs};
                            wordTimings.add(wordTimingPair);
                        }
                        // The line start is used only if the number overflows.
                        wordStartMs = parseLongOrDefault(lineStartMs, wordMatcher.group(1));
                        wordDurationMs = Math.max(0L, parseLongOrDefault(0L, wordMatcher.group(2)));
                        textStart = wordMatcher.end();
                        ++wordIndex;
                    }
                    // Flushes the last word, whose text runs to the end of the line.
                    if (wordIndex >= 0) {
                        String segmentText = wordText.substring(textStart);
                        wordTextSegments.add(segmentText);
                        long[] wordTimingPair = new long[]{wordStartMs, wordDurationMs};
                        wordTimings.add(wordTimingPair);
                    }
                    if (wordTimings.isEmpty()) {
                        words = Collections.emptyList();
                    } else {
                        long firstWordStartMs = wordTimings.get(0)[0];
                        long lastWordEndMs = wordTimings.get(wordTimings.size() - 1)[0]
                                + wordTimings.get(wordTimings.size() - 1)[1];
                        // Word starts are shifted by the line start only when all of these hold:
                        // the line starts at 1000 ms or later, it has a positive duration, the
                        // first word starts before 500 ms, and the last word ends within the line
                        // duration plus 500 ms. For example, line [34840,5680] with words
                        // (0,120)…(5400,280) passes, since 0 < 500 and 5680 ≤ 6180, so the first
                        // word becomes 34840.
                        boolean wordOffsetsAbsolute = lineStartMs >= 1000L
                                && lineDurationMs > 0L
                                && firstWordStartMs < 500L
                                && lastWordEndMs <= lineDurationMs + 500L;
                        ArrayList<MusicModels.LyricWord> parsedWords = new ArrayList<>(wordTimings.size());
                        for (int wordIndexInLine = 0; wordIndexInLine < wordTimings.size(); ++wordIndexInLine) {
                            long normalizedWordStartMs = wordTimings.get(wordIndexInLine)[0];
                            if (wordOffsetsAbsolute) {
                                normalizedWordStartMs += lineStartMs;
                            }
                            parsedWords.add(new MusicModels.LyricWord(
                                    normalizedWordStartMs,
                                    wordTimings.get(wordIndexInLine)[1],
                                    wordTextSegments.get(wordIndexInLine)
                            ));
                        }
                        words = parsedWords;
                    }
                } else {
                    words = Collections.emptyList();
                }
                // The line text is the untrimmed concatenation of the word texts, so spaces inside
                // segments survive. A line with no word tags uses its trimmed remainder instead.
                StringBuilder lineTextBuilder = new StringBuilder();
                if (!words.isEmpty()) {
                    for (MusicModels.LyricWord word : words) {
                        lineTextBuilder.append(word.text);
                    }
                } else {
                    lineTextBuilder.append(wordText.trim());
                }
                // Translation and romanization start empty here; they are filled only by the merge
                // step below.
                parsedLines.add(new MusicModels.LyricLine(
                        lineStartMs,
                        lineDurationMs,
                        lineTextBuilder.toString(),
                        "",
                        "",
                        words
                ));
            }
            if (parsedLines.isEmpty()) {
                lyricLines = Collections.emptyList();
            } else {
                // Sorting must come before fillMissingDurations, because that method takes each
                // gap from the next line's start. List.sort is stable, so lines with equal starts
                // keep their file order.
                parsedLines.sort(Comparator.comparingLong(line -> line.startMs));
                lyricLines = fillMissingDurations(parsedLines);
            }
        }
        // LRC parsing runs only when the YRC text produced no lines at all.
        if (lyricLines.isEmpty()) {
            lyricLines = parseLrcLines(lrcText);
        }
        if (lyricLines.isEmpty()) {
            // Even without lines, the result keeps both raw texts and the offset.
            return new MusicModels.LyricData(
                    primaryLanguage,
                    lrcText,
                    "",
                    "",
                    yrcText,
                    Collections.emptyList(),
                    offsetMs
            );
        }
        List<MusicModels.LyricLine> parsedTranslationLines = parseLrcLines("");
        List<MusicModels.LyricLine> parsedRomanizationLines = parseLrcLines("");
        if (!parsedTranslationLines.isEmpty() || !parsedRomanizationLines.isEmpty()) {
            // Each line takes the translation and romanization text that textAt finds at or near
            // its own start time; timing and words are copied unchanged.
            ArrayList<MusicModels.LyricLine> mergedLines = new ArrayList<>(lyricLines.size());
            for (MusicModels.LyricLine line : lyricLines) {
                String translation = textAt(parsedTranslationLines, line.startMs);
                String romanization = textAt(parsedRomanizationLines, line.startMs);
                mergedLines.add(new MusicModels.LyricLine(
                        line.startMs,
                        line.durationMs,
                        line.text,
                        translation,
                        romanization,
                        line.words
                ));
            }
            lyricLines = mergedLines;
        }
        return new MusicModels.LyricData(
                primaryLanguage,
                lrcText,
                "",
                "",
                yrcText,
                lyricLines,
                offsetMs
        );
    }

    /**
     * Whitespace-only input trims to "" and, like non-numeric or out-of-range input, returns the
     * fallback through the caught exception.
     */
    public static long parseLongOrDefault(long fallback, String value) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * lrcText must be non-null. Every line comes out with empty translation, empty romanization
     * and no words.
     */
    public static List<MusicModels.LyricLine> parseLrcLines(String lrcText) {
        if (lrcText.trim().isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<MusicModels.LyricLine> parsedLines = new ArrayList<>();
        String normalizedText = lrcText.replace("\r\n", "\n").replace('\r', '\n');
        for (String rawLine : normalizedText.split("\n")) {
            String trimmedLine = rawLine.trim();
            // Header tags and offset tags are skipped so they never become lyric lines.
            if (trimmedLine.isEmpty()
                    || METADATA_PATTERN.matcher(trimmedLine).matches()
                    || OFFSET_PATTERN.matcher(trimmedLine).matches()) {
                continue;
            }
            Matcher lineMatcher = TIMESTAMP_PATTERN.matcher(trimmedLine);
            // Collects every leading timestamp, so "[00:12.30][01:05.00]Hello" produces "Hello"
            // twice, at 12300 and 65000 ms.
            ArrayList<Long> lineStartMsList = new ArrayList<>();
            int textStart = 0;
            while (lineMatcher.find()) {
                String prefixText = trimmedLine.substring(textStart, lineMatcher.start()).trim();
                // Stops at the first tag preceded by non-blank text, so a tag inside the lyric
                // stays part of the text. A line that starts with text gets no timestamps and is
                // skipped.
                if ((!prefixText.isEmpty() || !lineStartMsList.isEmpty()) && !prefixText.isEmpty()) {
                    break;
                }
                String minutesText = lineMatcher.group(1);
                String secondsText = lineMatcher.group(2);
                String fractionText = lineMatcher.group(3);
                long minutes = parseLongOrDefault(0L, minutesText);
                long seconds = parseLongOrDefault(0L, secondsText);
                long parsedFractionMs;
                // One fractional digit means tenths, two mean hundredths, and three or four use
                // the first three digits as milliseconds. For example, [01:02.5] gives 62500,
                // [01:02.05] gives 62050 and [01:02.1234] gives 62123.
                if (fractionText == null || fractionText.isEmpty()) {
                    parsedFractionMs = 0L;
                } else {
                    String trimmedFraction = fractionText.trim();
                    if (trimmedFraction.length() == 1) {
                        parsedFractionMs = parseLongOrDefault(0L, trimmedFraction) * 100L;
                    } else if (trimmedFraction.length() == 2) {
                        parsedFractionMs = parseLongOrDefault(0L, trimmedFraction) * 10L;
                    } else {
                        parsedFractionMs = parseLongOrDefault(0L, trimmedFraction.substring(0, 3));
                    }
                }
                // Seconds are not range-checked, so [00:75] gives 75000 ms.
                lineStartMsList.add(Math.max(0L, (minutes * 60L + seconds) * 1000L + parsedFractionMs));
                textStart = lineMatcher.end();
            }
            if (lineStartMsList.isEmpty()) {
                continue;
            }
            // The text is whatever follows the last timestamp consumed by the loop.
            String lineText = trimmedLine.substring(textStart).trim();
            // A bare "//" line is kept as a timed empty line rather than dropped.
            if ("//".equals(lineText)) {
                lineText = "";
            }
            for (long startMs : lineStartMsList) {
                // Duration 0 marks the line for fillMissingDurations, which sets it from the next
                // line's start.
                parsedLines.add(new MusicModels.LyricLine(
                        startMs,
                        0L,
                        lineText,
                        "",
                        "",
                        Collections.emptyList()
                ));
            }
        }
        if (parsedLines.isEmpty()) {
            return Collections.emptyList();
        }
        // Lines with several timestamps add entries out of order, so sorting is required before
        // durations are filled.
        parsedLines.sort(Comparator.comparingLong(line -> line.startMs));
        return fillMissingDurations(parsedLines);
    }

    // Text of the line starting exactly at positionMs, else of the nearest neighbouring
    // line within 350 ms; empty lines and "//" count as no text.
    public static String textAt(List<MusicModels.LyricLine> lines, long positionMs) {
        // The binary search assumes the lines are sorted by startMs and that every text is
        // non-null.
        if (lines == null || lines.isEmpty()) {
            return "";
        }
        int left = 0;
        int right = lines.size() - 1;
        while (left <= right) {
            int mid = (left + right) >>> 1;
            long start = lines.get(mid).startMs;
            if (start < positionMs) {
                left = mid + 1;
            } else {
                // The start equals positionMs here. An exact match returns immediately, even when
                // its text is empty, without looking at neighbours.
                if (start <= positionMs) {
                    String text = lines.get(mid).text.trim();
                    return text.isEmpty() || "//".equals(text) ? "" : text;
                }
                right = mid - 1;
            }
        }
        // After the search, left is the insertion point, so only the lines just before and just
        // after positionMs are compared.
        int scanStart = Math.max(0, left - 1);
        int scanEnd = Math.min(lines.size() - 1, left);
        // Starting at 351 lets only distances of 350 ms or less be chosen. For lines at 1000 and
        // 2000 ms, position 1300 returns the 1000 ms text (300 vs 700), while 1500 returns "" (500
        // vs 500).
        long bestDistanceMs = 351L;
        String bestText = "";
        for (int index = scanStart; index <= scanEnd; ++index) {
            MusicModels.LyricLine line = lines.get(index);
            String text = line.text.trim();
            if (text.isEmpty() || "//".equals(text)) {
                continue;
            }
            long distanceMs = Math.abs(line.startMs - positionMs);
            if (distanceMs < bestDistanceMs) {
                bestText = text;
                bestDistanceMs = distanceMs;
            }
        }
        // If no neighbour qualified, bestDistanceMs is still 351, and the result is "".
        return bestDistanceMs <= 350L ? bestText : "";
    }
}
