/*
 * Builds normalized identity keys for music tracks and scores how closely two tracks match. create
 * runs the main path: it normalizes title and artist with NFKC plus a fixed
 * traditional-to-simplified character map, and infers a VersionTag when none is given. It then
 * pulls featured artists out of the title and strips version noise and artist segments joined by "
 * - ", and from the result derives a punctuation-free title key, a toneless pinyin title, sorted
 * artist keys and a SHA-256 signature. matchScore compares two such keys: versions must be equal,
 * an equal signature scores 1, and otherwise title similarity is blended with artist overlap. The
 * only shared state is the immutable patterns and map built when the class loads.
 */
package app.playback;

import com.zalveria.source.MusicModels.CanonicalTrack;
import com.zalveria.source.MusicModels.TrackCandidate;
import com.zalveria.source.MusicModels.VersionTag;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Immutable value object; instances come from create or its two null-tolerant wrappers, and all
 * matching logic lives in static methods so it can run before any instance exists.
 */
public final class TrackKey {

    /**
     * Cleaned display title, or the normalized input title when cleaning left nothing.
     */
    public final String title;
    /**
     * As create fills it, this holds the sorted, deduplicated match keys of the main and featured
     * artists, and matchScore compares it as a list.
     */
    public final List<String> artists;

    /**
     * Title with punctuation and whitespace removed and lower-cased, used for exact and
     * edit-distance title comparison.
     */
    public final String normalizedTitle;
    /**
     * Toneless pinyin of the cleaned title, used by matchScore as a second title comparison when
     * the character forms differ.
     */
    public final String pinyinTitle;
    /**
     * As create fills it, this holds the sorted pinyin of each artist match key, with empty pinyin
     * dropped; matchScore uses it for the key Jaccard score.
     */
    public final List<String> artistKeys;
    public final VersionTag versionTag;
    /**
     * Lower-case hex SHA-256 over the title key, artist keys and version name; equal hashes make
     * matchScore return 1.
     */
    public final String signatureHash;

    /**
     * Any run of ASCII punctuation, Unicode punctuation or whitespace; toMatchKey deletes every
     * match, so "Hello, World!" becomes "helloworld".
     */
    public static final Pattern PUNCTUATION_PATTERN = Pattern.compile("[\\p{Punct}\\p{IsPunctuation}\\s]+");

    /**
     * A bracketed featuring credit such as "(feat. A & B)"; group 1 captures the names up to the
     * closing bracket, and the leading whitespace is consumed so removal leaves no gap.
     */
    public static final Pattern FEAT_BRACKET_PATTERN = Pattern.compile("(?i)\\s*[(\\[【]\\s*(?:feat\\.?|ft\\.?|featuring|with)\\s+([^)\\]】]+)[)\\]】]");

    /**
     * An unbracketed featuring credit running to the end of the title, for example " ft. C"; group
     * 1 holds everything after the keyword.
     */
    public static final Pattern FEAT_SUFFIX_PATTERN = Pattern.compile("(?i)\\s+(?:feat\\.?|ft\\.?|featuring)\\s+(.+)$");

    /**
     * Splits artist strings on slashes, commas, semicolons, ampersands and Chinese separators, and
     * on spaced words such as feat, with or x; the bare word forms need surrounding whitespace so
     * names containing those letters are not cut.
     */
    public static final Pattern ARTIST_SEPARATOR_PATTERN = Pattern.compile(
            "(?i)\\s*(?:/|、|,|，|;|&|；|×|\\s+feat\\.?\\s+|\\s+ft\\.?\\s+|\\s+featuring\\s+|\\s+with\\s+|\\s+x\\s+)\\s*");

    /**
     * A bracket group holding a quality, release or version marker anywhere inside it, in English
     * or Chinese; create deletes whole matching groups so "Song (Live 2019)" leaves "Song", and
     * detectVersion removes them before inspecting dash segments.
     */
    public static final Pattern VERSION_NOISE_PATTERN = Pattern.compile(
            "(?i)\\s*[(\\[【](?:[^)\\]】]*\\b(?:flac|sq|hq|hi-res|hires|24bit|320k?|128k?|lossless"
                    + "|official\\s*(?:video|audio|mv|lyric(?:s)?(?:\\s*video)?)|mv|hd|4k|explicit|clean|bonus\\s*track"
                    + "|remaster(?:ed)?(?:\\s*\\d{4})?|\\d{4}\\s*remaster"
                    + "|live|dj|remix|bootleg|mashup|instrumental|inst\\.?|off\\s*vocal|karaoke|minus\\s*one|cover|covered\\s+by"
                    + "|acoustic|unplugged|piano\\s*ver(?:sion)?|bgm"
                    + "|sped\\s+up|speed\\s+up|slowed|nightcore|8d|(?:0\\.8|0\\.85|0\\.9|1\\.1|1\\.2|1\\.25)x)\\b[^)\\]】]*"
                    + "|[^)\\]】]*(?:无损|母带|现场版?|演唱会|音乐节|巡演|晚会|跨年|纯享|音乐会"
                    + "|dj版|慢摇|串烧|车载|电音版?|加速版|加快版|降调版?|升调版?|慢放|变速|3d\\s*环绕"
                    + "|混音版?|重混|改编|改版|伴奏|纯音乐|消音|卡拉\\s*ok|钢琴曲|纯钢琴|铃声|配乐|指弹"
                    + "|古筝版?|笛子版?|二胡版?|小提琴版?|萨克斯|翻唱|翻自|原唱[：:]|女声版|男声版"
                    + "|烟嗓版?|童声版?|戏腔版?|弹唱|清唱|自弹自唱|二创|翻弹|木吉他|不插电|钢琴版|吉他版|高清|官方版?)"
                    + "[^)\\]】]*)[)\\]】]");

    /**
     * A trailing " - live", " - remix version" and similar dash suffix, anchored at the end so
     * only the last segment is removed.
     */
    public static final Pattern DASH_VERSION_SUFFIX_PATTERN = Pattern.compile(
            "(?i)\\s*[-—–]\\s*(?:"
                    + "(?:live|dj|remix|instrumental|inst\\.?|cover|acoustic|unplugged)(?:\\s*(?:ver(?:sion)?|mix|edit))?"
                    + "|(?:现场版?|演唱会|dj版|混音版?|伴奏|纯音乐|翻唱|木吉他版?|不插电)"
                    + ")\\s*$");

    /**
     * Instrumental and karaoke markers; English words need non-alphanumeric boundaries so that,
     * for example, "install" does not count.
     */
    public static final Pattern INSTRUMENTAL_PATTERN = Pattern.compile(
            "(?i)(?:^|[^a-z0-9])(?:instrumental|inst\\.?|off\\s*vocal|karaoke|minus\\s*one|bgm)(?:$|[^a-z0-9])"
                    + "|伴奏|纯音乐|消音|卡拉\\s*ok(?:$|[^a-z0-9])|钢琴曲|纯钢琴|铃声|配乐|指弹"
                    + "|古筝版?|笛子版?|二胡版?|小提琴版?|萨克斯");

    public static final Pattern COVER_PATTERN = Pattern.compile(
            "(?i)(?:^|[^a-z0-9])(?:cover|covered\\s+by)(?:$|[^a-z0-9])"
                    + "|翻唱|翻自|原唱[：:]|女声版|男声版|烟嗓版?|童声版?|戏腔版?|弹唱|清唱|自弹自唱|二创|翻弹");

    public static final Pattern DJ_PATTERN = Pattern.compile(
            "(?i)(?:^|[^a-z0-9])dj(?:版|舞曲|混音)?(?:$|[^a-z0-9])"
                    + "|(?:^|[^a-z0-9])(?:club\\s*mix|sped\\s+up|speed\\s+up|slowed|nightcore|8d)(?:$|[^a-z0-9])"
                    + "|(?:^|[^0-9.])(?:0\\.8|0\\.85|0\\.9|1\\.1|1\\.2|1\\.25)x(?:$|[^a-z0-9])"
                    + "|(?:^|[^0-9])3d\\s*环绕|慢摇|串烧|车载|电音版?|加速版|加快版|降调版?|升调版?|慢放|变速");

    public static final Pattern REMIX_PATTERN = Pattern.compile(
            "(?i)(?:^|[^a-z0-9])(?:remix|bootleg|mashup)(?:$|[^a-z0-9])|混音|重混|改编|改版");

    public static final Pattern LIVE_PATTERN = Pattern.compile(
            "(?i)(?:^|[^a-z0-9])(?:live|unplugged\\s*live)(?:$|[^a-z0-9])"
                    + "|现场版?|演唱会|音乐节|巡演|晚会|跨年|纯享|音乐会");

    public static final Pattern ACOUSTIC_PATTERN = Pattern.compile(
            "(?i)(?:^|[^a-z0-9])(?:acoustic|unplugged|piano\\s*ver(?:sion)?)(?:$|[^a-z0-9])"
                    + "|木吉他|不插电|钢琴版|吉他版");

    /**
     * Markers that count in the artist field; detectVersion only consults it when the title gave
     * ORIGINAL or LIVE.
     */
    public static final Pattern INSTRUMENTAL_ARTIST_PATTERN = Pattern.compile(
            "(?i)伴奏|卡拉\\s*ok(?:$|[^a-z0-9])|铃声|纯音乐|(?:^|[^a-z0-9])(?:karaoke|instrumental)(?:$|[^a-z0-9])");

    public static final Pattern COVER_ARTIST_PATTERN = Pattern.compile("翻唱");

    /**
     * A dash with whitespace on both sides, so hyphenated words such as "hi-res" are not split
     * into segments.
     */
    public static final Pattern DASH_SEPARATOR_PATTERN = Pattern.compile("\\s+[-—–]+\\s+");

    /**
     * One bracket group in round, square or Chinese lenticular brackets; exactly one of groups 1
     * to 3 is non-null per match.
     */
    public static final Pattern BRACKET_GROUP_PATTERN = Pattern.compile(
            "\\(([^)]+)\\)|\\[([^\\]]+)]|【([^】]+)】");

    /**
     * Soundtrack and media-tie-in words; a dash segment containing one is treated as a
     * description, not as a performer name.
     */
    public static final Pattern SOUNDTRACK_PATTERN = Pattern.compile(
            "(?i)主题曲|插曲|片尾曲|片头曲|推广曲|宣传曲|印象曲|概念曲|先行曲|定档曲"
                    + "|主题|原声|配乐|剧照|电影|电视剧|网剧|动画|动漫|游戏|综艺|纪录片|广告曲"
                    + "|(?:^|[^a-z0-9])(?:ost|soundtrack|theme\\s*(?:song|from)|motion\\s*picture)(?:$|[^a-z0-9])"
                    + "|(?:^|[^a-z0-9])from\\s+[\"'《]");

    /**
     * Whole-segment test for edition labels such as language versions, "Part 2", "Vol. 3" or a
     * bare number of up to four digits like "2020"; callers use matches(), so the entire segment
     * must fit.
     */
    public static final Pattern EDITION_SUFFIX_PATTERN = Pattern.compile(
            "(?i)^(?:(?:国语|粤语|闽南语|英语|英文|日语|日文|韩语|韩文|中文|完整|正式|官方|原版|精编|加长|特别|纪念|珍藏|重制|复刻|剧情|广播)版?"
                    + "|(?:album|single|radio|extended|explicit|clean|deluxe|special|anniversary"
                    + "|remaster(?:ed)?|reissue|japanese|english|chinese|korean|cantonese|mandarin"
                    + "|studio|demo|edit|ver(?:sion)?|pt\\.?|part|vol\\.?|chapter|act"
                    + "|intro|outro|interlude|prologue|epilogue)(?:$|[^a-z0-9].*)"
                    + "|(?:track|part|pt\\.?|vol\\.?|no\\.?|chapter|act|ep\\.?|disc|cd|side)\\s*\\d*"
                    + "|\\d{1,4})$");

    /**
     * Built once during class initialization; a duplicate source character makes initialization
     * fail with an exception.
     */
    public static final Map<Character, Character> TRAD_TO_SIMP_MAP = buildTraditionalMap();

    /**
     * Null yields an empty key, so callers can test isEmpty() instead of null; lower-casing uses
     * Locale.ROOT so the result does not depend on the device locale.
     */
    public static String toMatchKey(String text) {
        if (text == null) {
            return "";
        }
        return PUNCTUATION_PATTERN.matcher(text).replaceAll("").toLowerCase(Locale.ROOT);
    }

    /**
     * Appends every featured name found to the caller's list and returns the title without them,
     * for example "Song (feat. A) ft. B" yields "Song" and adds "A" then "B".
     */
    public static String extractFeatured(String title, java.util.ArrayList<String> featured) {
        String result = title;

        // appendReplacement with an empty string drops each bracket match while appendTail keeps
        // the text after the last one.
        Matcher bracketMatcher = FEAT_BRACKET_PATTERN.matcher(result);
        StringBuffer sb = new StringBuffer();
        while (bracketMatcher.find()) {
            featured.add(bracketMatcher.group(1));
            bracketMatcher.appendReplacement(sb, "");
        }
        bracketMatcher.appendTail(sb);
        result = sb.toString();

        // The suffix form runs only once, after bracket credits are gone, because it consumes
        // everything to the end of the title.
        Matcher suffixMatcher = FEAT_SUFFIX_PATTERN.matcher(result);
        if (suffixMatcher.find()) {
            featured.add(suffixMatcher.group(1));
            result = suffixMatcher.replaceFirst("");
        }

        return result.trim();
    }

    /**
     * Classifies by title first, in a fixed priority, then consults the artist; "Song (Live
     * Cover)" yields COVER because the cover check runs before the live check.
     */
    public static VersionTag detectVersion(String title, String artist) {
        String t = normalizeText(title);
        String a = normalizeText(artist);

        // Null or empty title and artist both normalize to "", so the result stays ORIGINAL.
        VersionTag result = VersionTag.ORIGINAL;

        if (!t.isEmpty()) {
            if (INSTRUMENTAL_PATTERN.matcher(t).find()) {
                result = VersionTag.INSTRUMENTAL;
            } else if (COVER_PATTERN.matcher(t).find()) {
                result = VersionTag.COVER;
            } else if (DJ_PATTERN.matcher(t).find()) {
                result = VersionTag.DJ;
            } else if (REMIX_PATTERN.matcher(t).find()) {
                result = VersionTag.REMIX;
            } else if (LIVE_PATTERN.matcher(t).find()) {
                result = VersionTag.LIVE;
            } else if (ACOUSTIC_PATTERN.matcher(t).find()) {
                result = VersionTag.ACOUSTIC;
            }
        }

        // LIVE may still be overridden here, so a live karaoke upload by an instrumental channel
        // ends up INSTRUMENTAL; other tags found in the title are final.
        if (result == VersionTag.ORIGINAL || result == VersionTag.LIVE) {
            if (!a.isEmpty()) {
                if (INSTRUMENTAL_ARTIST_PATTERN.matcher(a).find()) {
                    result = VersionTag.INSTRUMENTAL;
                } else if (COVER_ARTIST_PATTERN.matcher(a).find()) {
                    result = VersionTag.COVER;
                } else if (!t.isEmpty()) {
                    // A "X - Y" title where no segment names the artist is taken as a cover
                    String inner = VERSION_NOISE_PATTERN.matcher(t).replaceAll("").trim();
                    // Set only when the title splits on " - " into at least two non-empty
                    // segments, none of which names the artist by key or by pinyin, and the ends
                    // do not look like editions or soundtrack notes.
                    boolean looksLikeCover = false;

                    if (!inner.isEmpty()) {
                        // Version noise has already been removed from inner, so "Song (Live) -
                        // Singer" splits into "Song" and "Singer".
                        String[] segs = DASH_SEPARATOR_PATTERN.split(inner);
                        if (segs.length >= 2) {
                            TreeSet<String> artistKeys = new TreeSet<>();
                            TreeSet<String> artistPinyin = new TreeSet<>();
                            addKeys(a, artistKeys, artistPinyin);

                            // Without any artist key there is nothing to compare segments with, so
                            // no cover is inferred.
                            if (!artistKeys.isEmpty()) {
                                java.util.ArrayList<String> clean = new java.util.ArrayList<>(segs.length);
                                for (String s : segs) {
                                    String st = s.trim();
                                    if (!st.isEmpty()) clean.add(st);
                                }

                                // Segments that were only whitespace are dropped, so " - X" on its
                                // own cannot produce a pair.
                                if (clean.size() >= 2) {
                                    boolean anySegIsArtist = false;
                                    for (String seg : clean) {
                                        java.util.ArrayList<String> featured = new java.util.ArrayList<>();
                                        String core = extractFeatured(seg, featured);
                                        TreeSet<String> segKeys = new TreeSet<>();
                                        TreeSet<String> segPinyin = new TreeSet<>();
                                        addKeys(core, segKeys, segPinyin);
                                        for (String f : featured) {
                                            addKeys(f, segKeys, segPinyin);
                                        }
                                        boolean matched = false;
                                        for (String key : segKeys) {
                                            if (artistKeys.contains(key)) {
                                                matched = true;
                                                break;
                                            }
                                        }
                                        if (!matched) {
                                            for (String py : segPinyin) {
                                                if (artistPinyin.contains(py)) {
                                                    matched = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (matched) {
                                            anySegIsArtist = true;
                                            break;
                                        }
                                    }

                                    // Example: title "Song - Someone" with artist "Other" has no
                                    // matching segment; if the artist were "Someone", the second
                                    // segment would match and the tag would stay unchanged.
                                    if (!anySegIsArtist) {
                                        String firstSeg = clean.get(0);
                                        String lastSeg = clean.get(clean.size() - 1);

                                        // A trailing segment like "OST" or "(国语版)" or a leading
                                        // one like "2020" marks the dash as an edition note rather
                                        // than a performer credit.
                                        if (!isSoundtrackOrEdition(lastSeg)
                                                && !EDITION_SUFFIX_PATTERN.matcher(firstSeg.trim()).matches()) {
                                            // With exactly two segments that share the same
                                            // non-empty pinyin, such as the same words in
                                            // traditional and simplified form, the dash is not
                                            // counted as a cover credit.
                                            if (clean.size() == 2) {
                                                String fp = toPinyin(firstSeg);
                                                String lp = toPinyin(lastSeg);
                                                if (!fp.isEmpty() && fp.equals(lp)) {
                                                    // Both segments read the same: not treated as a cover
                                                } else {
                                                    looksLikeCover = true;
                                                }
                                            } else {
                                                looksLikeCover = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (looksLikeCover) {
                        result = VersionTag.COVER;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns true when the segment mentions soundtrack context anywhere, or when the whole
     * segment, with one pair of enclosing brackets removed, is an edition label; null or blank is
     * false.
     */
    public static boolean isSoundtrackOrEdition(String segment) {
        if (segment == null || segment.trim().isEmpty()) {
            return false;
        }
        String s = segment.trim();
        if (SOUNDTRACK_PATTERN.matcher(s).find()) {
            return true;
        }
        // Only a bracket pair that wraps the entire segment is removed, so "(Deluxe)" is tested as
        // "Deluxe" but "(A) B" is tested unchanged.
        String edition = s;
        if (s.length() >= 2
                && ((s.startsWith("(") && s.endsWith(")"))
                || (s.startsWith("[") && s.endsWith("]"))
                || (s.startsWith("【") && s.endsWith("】")))) {
            edition = s.substring(1, s.length() - 1).trim();
        }
        return EDITION_SUFFIX_PATTERN.matcher(edition).matches();
    }

    /**
     * Result is never null: NFKC folds full-width letters and compatibility forms, so "ＡＢＣ"
     * becomes "ABC", then each char is mapped to simplified if listed, and whitespace runs
     * collapse to one space.
     */
    public static String normalizeText(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // NFKC runs before the map lookup so a compatibility variant of a listed character is
        // first brought to its standard form and can then be found.
        String nfkc = Normalizer.normalize(text, Normalizer.Form.NFKC);
        StringBuilder sb = new StringBuilder(nfkc.length());
        for (int i = 0; i < nfkc.length(); i++) {
            char c = nfkc.charAt(i);
            Character simp = TRAD_TO_SIMP_MAP.get(c);
            sb.append(simp != null ? simp.charValue() : c);
        }
        // Collapsing after mapping keeps the output stable however the input mixed spaces, tabs
        // and newlines.
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Stores references as given; create always passes lists already wrapped as unmodifiable.
     */
    public TrackKey(
            String title,
            String normalizedTitle,
            String pinyinTitle,
            List<String> artists,
            List<String> artistKeys,
            VersionTag versionTag,
            String signatureHash
    ) {
        this.title = title;
        this.normalizedTitle = normalizedTitle;
        this.pinyinTitle = pinyinTitle;
        this.artists = artists;
        this.artistKeys = artistKeys;
        this.versionTag = versionTag;
        this.signatureHash = signatureHash;
    }

    /**
     * A null track yields the key of an empty ORIGINAL track rather than failing.
     */
    public static TrackKey fromCanonical(CanonicalTrack track) {
        if (track == null) {
            return create("", "", VersionTag.ORIGINAL);
        }
        return create(track.title, track.artist, track.versionTag);
    }

    public static TrackKey fromCandidate(TrackCandidate candidate) {
        if (candidate == null) {
            return create("", "", VersionTag.ORIGINAL);
        }
        return create(candidate.title, candidate.artist, candidate.versionTag);
    }

    /**
     * Input must be raw title and artist; normalization happens here, and a null or ORIGINAL tag
     * is replaced by detection from the normalized text.
     */
    public static TrackKey create(String title, String artist, VersionTag versionTag) {
        String normalizedInputTitle = normalizeText(title);
        String normalizedInputArtist = normalizeText(artist);
        VersionTag resolvedVersion = versionTag;
        // An explicit non-ORIGINAL tag is kept as given, so a caller-supplied tag overrides
        // detection.
        if (resolvedVersion == null || resolvedVersion == VersionTag.ORIGINAL) {
            resolvedVersion = detectVersion(normalizedInputTitle, normalizedInputArtist);
        }

        // Featured names are removed before noise stripping so they are not lost inside brackets
        // that VERSION_NOISE_PATTERN would delete.
        java.util.ArrayList<String> featured = new java.util.ArrayList<>();
        String normalizedTitle = extractFeatured(normalizedInputTitle, featured);

        TreeSet<String> mainKeys = new TreeSet<>();
        // Main and featured artists share one sorted set, so "A & B" and "B / A" yield the same
        // key list.
        addSplitKeys(normalizedInputArtist, mainKeys);
        for (String feat : featured) {
            addSplitKeys(feat, mainKeys);
        }

        // Bracketed noise goes first, so a trailing " - Live" suffix is exposed at the end of the
        // string for DASH_VERSION_SUFFIX_PATTERN.
        String cleaned = VERSION_NOISE_PATTERN.matcher(normalizedTitle).replaceAll("");
        cleaned = DASH_VERSION_SUFFIX_PATTERN.matcher(cleaned).replaceAll("");

        // Drop a trailing " - artist" part
        int lastSep = cleaned.lastIndexOf(" - ");
        // lastSep must be above zero and the left part non-empty, so a title that is only " -
        // Artist" is kept whole; example "Song - Artist" with artist "Artist" becomes "Song".
        if (lastSep > 0) {
            String beforeSep = cleaned.substring(0, lastSep).trim();
            String afterSep = cleaned.substring(lastSep + 3).trim();
            if (matchesAnyKey(afterSep, mainKeys) && !beforeSep.isEmpty()) {
                cleaned = beforeSep;
            }
        }
        // Drop a leading "artist - " part
        int sepIdx = cleaned.indexOf(" - ");
        // The leading segment is dropped only if it is an artist, the rest is neither an artist
        // nor an edition label, and the rest is non-empty; "Artist - Song" becomes "Song" but
        // "Artist - Live" stays.
        if (sepIdx > 0) {
            String artistPart = cleaned.substring(0, sepIdx).trim();
            String titlePart = cleaned.substring(sepIdx + 3).trim();
            if (matchesAnyKey(artistPart, mainKeys)
                    && !matchesAnyKey(titlePart, mainKeys)
                    && !titlePart.isEmpty()
                    && !isSoundtrackOrEdition(titlePart)) {
                cleaned = titlePart;
            }
        }
        // Whitespace is collapsed again because the removals above can leave doubled or edge
        // spaces.
        cleaned = cleaned.replaceAll("\\s+", " ").trim();

        // If cleaning removed everything, for example a title that was only a noise bracket, the
        // key falls back to the whole normalized input so it is never needlessly empty.
        String normalizedTitleStr = toMatchKey(cleaned);
        if (normalizedTitleStr.isEmpty()) {
            normalizedTitleStr = toMatchKey(normalizedInputTitle);
        }

        // Pinyin follows the same fallback as the title key, so both describe the same text.
        String pinyinTitleStr = toPinyin(cleaned.isEmpty() ? normalizedInputTitle : cleaned);

        // TreeSet order makes the list sorted and duplicate-free, which keeps the signature
        // independent of input artist order.
        List<String> artistKeys = Collections.unmodifiableList(new ArrayList<>(mainKeys));

        // Distinct keys can share a pinyin reading; the set keeps one copy, so this list can be
        // shorter than the key list.
        TreeSet<String> pinyinSet = new TreeSet<>();
        for (String ak : artistKeys) {
            String py = toPinyin(ak);
            if (!py.isEmpty()) {
                pinyinSet.add(py);
            }
        }
        List<String> artistPinyins = Collections.unmodifiableList(new ArrayList<>(pinyinSet));

        // Signature: SHA-256 of title key, comma-joined artist keys and version name
        StringBuilder payload = new StringBuilder();
        // Newlines separate the three parts; the payload is, for example, "song\na,b\nLIVE".
        payload.append(normalizedTitleStr).append("\n");
        StringBuilder joined = new StringBuilder();
        Iterator<String> iterator = artistKeys.iterator();
        if (iterator.hasNext()) {
            joined.append(iterator.next());
            while (iterator.hasNext()) {
                joined.append(',').append(iterator.next());
            }
        }
        String payloadText = payload.append(joined.toString()).append("\n").append(resolvedVersion.name()).toString();
        String signatureHash;
        try {
            // Hashing is over the UTF-8 bytes, so the 32-byte digest becomes a 64-character
            // lower-case hex string below.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(payloadText.getBytes(StandardCharsets.UTF_8));
            char[] digits = "0123456789abcdef".toCharArray();
            // Each byte becomes two hex digits, high nibble first; masking with 0xFF turns
            // negative Java bytes into 0 to 255 before the shift.
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i] & 0xFF;
                out[i * 2] = digits[value >>> 4];
                out[i * 2 + 1] = digits[value & 0x0F];
            }
            signatureHash = new String(out);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }

        // Argument order places the artist key list in the artists field and the artist pinyin
        // list in artistKeys.
        return new TrackKey(cleaned.isEmpty() ? normalizedInputTitle.trim() : cleaned,
                normalizedTitleStr, pinyinTitleStr, artistKeys, artistPinyins,
                resolvedVersion, signatureHash);
    }

    /**
     * True when the score is at least 0.9; with exactly one side lacking artists, a title
     * similarity of 0.95 or more gives exactly 0.90 and passes.
     */
    public final boolean matches(TrackKey other) {
        return matchScore(this, other) >= 0.9;
    }

    /**
     * Score from 0 to 1; a null left returns 0, a version mismatch returns 0 however alike the
     * titles are, and equal signatures return 1 without further work.
     */
    public static double matchScore(TrackKey left, TrackKey right) {
        if (left == null) {
            return 0D;
        }

        if (left.versionTag != right.versionTag) {
            return 0D;
        }
        if (left.signatureHash.equals(right.signatureHash)) {
            return 1D;
        }

        double titleSimilarity;
        if (left.normalizedTitle.equals(right.normalizedTitle)) {
            titleSimilarity = 1D;
        } else {
            titleSimilarity = similarity(left.normalizedTitle, right.normalizedTitle);

            // Pinyin can only raise the title score and is capped at 0.96, so identical readings
            // in different characters score below an exact title match.
            if (!left.pinyinTitle.isEmpty() && !right.pinyinTitle.isEmpty()) {
                if (left.pinyinTitle.equals(right.pinyinTitle)) {
                    titleSimilarity = Math.max(titleSimilarity, 0.96D);
                } else {
                    double pinyinSim = similarity(left.pinyinTitle, right.pinyinTitle);
                    titleSimilarity = Math.max(titleSimilarity, pinyinSim * 0.96D);
                }
            }
        }

        // Scaling by 0.7 caps these scores under 0.49, so a weak title match can never reach the
        // matches threshold whatever the artists.
        if (titleSimilarity < 0.7D) {
            return titleSimilarity * 0.7D;
        }
        List<String> leftArtists = left.artists;
        List<String> rightArtists = right.artists;
        // With no artist information on either side, the title alone decides.
        if (leftArtists.isEmpty() && rightArtists.isEmpty()) {
            return titleSimilarity;
        }
        // With artists on only one side, the 0.85 factor means, for example, a title of 0.9 gives
        // 0.765.
        if (leftArtists.isEmpty() || rightArtists.isEmpty()) {
            return titleSimilarity >= 0.95D ? 0.90D : titleSimilarity * 0.85D;
        }

        double artistSimilarity;
        if (leftArtists.equals(rightArtists)) {
            artistSimilarity = 1D;
        } else {
            // Counts exact key overlap; both lists come from sorted sets, so duplicates do not
            // inflate the count.
            int directIntersection = 0;
            for (String artist : leftArtists) {
                if (rightArtists.contains(artist)) {
                    directIntersection++;
                }
            }
            int directUnion = leftArtists.size() + rightArtists.size() - directIntersection;
            double directJaccard = directUnion > 0 ? (double) directIntersection / (double) directUnion : 0D;
            int minArtistCount = Math.min(leftArtists.size(), rightArtists.size());
            double containmentRatio = minArtistCount > 0 ? (double) directIntersection / (double) minArtistCount : 0D;
            // Containment favors a subset: left [a,b] and right [a] give Jaccard 0.5 but
            // containment 1.0, so directScore is 0.92.
            double directScore = Math.max(directJaccard, containmentRatio * 0.92D);

            List<String> leftKeys = left.artistKeys;
            List<String> rightKeys = right.artistKeys;
            // The second lists, which hold pinyin as create fills them, give a Jaccard capped at
            // 0.95, so the same artist written in different characters still scores.
            if (!leftKeys.isEmpty() && !rightKeys.isEmpty()) {
                int keyIntersection = 0;
                for (String key : leftKeys) {
                    if (rightKeys.contains(key)) {
                        keyIntersection++;
                    }
                }
                int keyUnion = leftKeys.size() + rightKeys.size() - keyIntersection;
                double keyJaccard = keyUnion > 0 ? (double) keyIntersection / (double) keyUnion : 0D;
                directScore = Math.max(directScore, keyJaccard * 0.95D);
            }
            artistSimilarity = directScore;
        }

        // Title weighs 0.65 and artists 0.35; title 0.8 with artists 0.5 gives 0.52 plus 0.175,
        // that is 0.695.
        double base = 0.65D * titleSimilarity + 0.35D * artistSimilarity;
        // An exact title with strong artist overlap is lifted to at least 0.93; title 1.0 with
        // artists 0.80 would otherwise be 0.93 as well, and anything below is raised to it.
        if (titleSimilarity >= 0.99D && artistSimilarity >= 0.80D) {
            return Math.min(1.0D, Math.max(base, 0.93D));
        }
        return Math.min(1.0D, base);
    }

    /**
     * Adds match and pinyin keys for the whole value, each separator part, the part without
     * brackets, its words, and each bracket content; "Alpha & Beta (AB)" yields alphabetaab,
     * alpha, betaab, beta and ab.
     */
    public static void addKeys(String value, TreeSet<String> keys, TreeSet<String> pinyinKeys) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        addKey(value, keys, pinyinKeys);
        String[] parts = ARTIST_SEPARATOR_PATTERN.split(value);
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                addKey(trimmed, keys, pinyinKeys);

                // Brackets are replaced with a space rather than deleted so the words around them
                // do not merge.
                String outer = BRACKET_GROUP_PATTERN.matcher(trimmed).replaceAll(" ").trim();
                if (!outer.isEmpty()) {
                    addKey(outer, keys, pinyinKeys);
                    String[] outerParts = outer.split("\\s+");
                    if (outerParts.length > 1) {
                        for (String op : outerParts) {
                            String opKey = toMatchKey(op);
                            if (opKey.length() >= 2) {
                                addKey(op, keys, pinyinKeys);
                            }
                        }
                    }
                }

                // Bracket contents often hold another spelling of the name; contents shorter than
                // two match-key characters are skipped.
                Matcher bracketMatcher = BRACKET_GROUP_PATTERN.matcher(trimmed);
                while (bracketMatcher.find()) {
                    for (int g = 1; g <= 3; g++) {
                        String group = bracketMatcher.group(g);
                        if (group != null) {
                            String inner = toMatchKey(group);
                            if (inner.length() >= 2) {
                                addKey(group, keys, pinyinKeys);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the value's match key equals a key, or its non-empty pinyin equals a key's pinyin;
     * empty input or an empty key set gives false.
     */
    public static boolean matchesAnyKey(String value, TreeSet<String> mainKeys) {
        if (value == null || value.isEmpty() || mainKeys.isEmpty()) {
            return false;
        }
        String normalized = toMatchKey(value);
        String pinyin = toPinyin(value);
        for (String key : mainKeys) {
            if (key.equals(normalized)) {
                return true;
            }
            // Pinyin is recomputed for every key on each call, so the cost grows with the number
            // of keys.
            if (!pinyin.isEmpty() && pinyin.equals(toPinyin(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is added when the value has no match key, for example only punctuation; pinyin is
     * added only when non-empty.
     */
    public static void addKey(String value, TreeSet<String> keys, TreeSet<String> pinyinKeys) {
        String match = toMatchKey(value);
        if (match.isEmpty()) {
            return;
        }
        keys.add(match);
        String pinyin = toPinyin(value);
        if (!pinyin.isEmpty()) {
            pinyinKeys.add(pinyin);
        }
    }

    /**
     * Adds only match keys of the separator parts, not of the whole string, so "A / B" gives "a"
     * and "b" but not "ab".
     */
    public static void addSplitKeys(String value, TreeSet<String> keys) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        String[] parts = ARTIST_SEPARATOR_PATTERN.split(value);
        for (String part : parts) {
            String key = toMatchKey(part);
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
    }

    /**
     * Returns sorted, distinct, unmodifiable artist match keys; null or blank input gives an empty
     * list.
     */
    public static List<String> toArtistKeys(String artist) {
        TreeSet<String> keys = new TreeSet<>();
        addSplitKeys(normalizeText(artist), keys);
        return Collections.unmodifiableList(new ArrayList<>(keys));
    }

    /**
     * Normalizes, then converts each char to the first toneless pinyin reading from the library,
     * keeping ASCII letters and digits lower-cased and dropping everything else; "Ab 1!" gives
     * "ab1".
     */
    public static String toPinyin(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        String str = normalizeText(value);
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder(str.length() * 2);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            try {
                // Only the first reading is used for characters with several, and "u:" is replaced
                // by "v"; a library exception sends the char to the ASCII fallback below.
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (pinyin != null && pinyin.length > 0 && pinyin[0] != null) {
                    sb.append(pinyin[0].replace("u:", "v"));
                    continue;
                }
            } catch (Exception ignored) {
            }
            // Characters with no reading that are not ASCII alphanumerics are dropped, so
            // punctuation and other scripts leave no trace.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Normalized Levenshtein similarity; two empty strings score 1, one empty side scores 0, and
     * "abc" against "abd" has distance 1 over length 3, giving about 0.667.
     */
    public static double similarity(String left, String right) {
        if (left.isEmpty() && right.isEmpty()) {
            return 1D;
        }
        if (left.isEmpty() || right.isEmpty()) {
            return 0D;
        }
        if (left.equals(right)) {
            return 1D;
        }

        int leftLength = left.length();
        int rightLength = right.length();
        // Only two rows are kept, so memory is proportional to the right string while time is the
        // product of both lengths.
        int[] previous = new int[rightLength + 1];
        int[] current = new int[rightLength + 1];

        for (int col = 0; col <= rightLength; col++) {
            previous[col] = col;
        }
        for (int row = 1; row <= leftLength; row++) {
            current[0] = row;
            char leftChar = left.charAt(row - 1);
            for (int col = 1; col <= rightLength; col++) {
                int cost = leftChar == right.charAt(col - 1) ? 0 : 1;
                int insert = current[col - 1] + 1;
                int delete = previous[col] + 1;
                int replace = previous[col - 1] + cost;
                current[col] = Math.min(Math.min(insert, delete), replace);
            }
            // Swapping rows lets previous always hold the last completed row without copying.
            int[] swap = previous;
            previous = current;
            current = swap;
        }

        // After the final swap, previous holds the last row, whose final cell is the full edit
        // distance.
        int distance = previous[rightLength];
        return 1D - (double) distance / (double) Math.max(leftLength, rightLength);
    }

    /**
     * Maps single traditional chars to simplified ones; entries that are not exactly one char are
     * skipped.
     */
    public static Map<Character, Character> buildTraditionalMap() {
        String[][] entries = {
                {"愛", "爱"}, {"戀", "恋"}, {"夢", "梦"}, {"風", "风"},
                {"雲", "云"}, {"聲", "声"}, {"樂", "乐"}, {"聽", "听"},
                {"說", "说"}, {"誰", "谁"}, {"這", "这"}, {"個", "个"},
                {"時", "时"}, {"間", "间"}, {"裏", "里"}, {"裡", "里"},
                {"後", "后"}, {"來", "来"}, {"對", "对"}, {"錯", "错"},
                {"開", "开"}, {"關", "关"}, {"門", "门"}, {"長", "长"},
                {"東", "东"}, {"紅", "红"}, {"藍", "蓝"}, {"綠", "绿"},
                {"黃", "黄"}, {"銀", "银"}, {"飛", "飞"}, {"鳥", "鸟"},
                {"魚", "鱼"}, {"龍", "龙"}, {"鳳", "凤"}, {"葉", "叶"},
                {"樹", "树"}, {"陽", "阳"}, {"陰", "阴"}, {"歲", "岁"},
                {"華", "华"}, {"國", "国"}, {"語", "语"}, {"粵", "粤"},
                {"臺", "台"}, {"灣", "湾"}, {"島", "岛"}, {"車", "车"},
                {"機", "机"}, {"電", "电"}, {"視", "视"}, {"劇", "剧"},
                {"詞", "词"}, {"調", "调"}, {"韻", "韵"}, {"響", "响"},
                {"鳴", "鸣"}, {"彈", "弹"}, {"鐘", "钟"}, {"畫", "画"},
                {"詩", "诗"}, {"書", "书"}, {"寫", "写"}, {"記", "记"},
                {"憶", "忆"}, {"願", "愿"}, {"淚", "泪"}, {"歡", "欢"},
                {"傷", "伤"}, {"麗", "丽"}, {"溫", "温"}, {"靜", "静"},
                {"動", "动"}, {"輕", "轻"}, {"遠", "远"}, {"舊", "旧"},
                {"實", "实"}, {"虛", "虚"}, {"滿", "满"}, {"無", "无"},
                {"與", "与"}, {"為", "为"}, {"從", "从"}, {"給", "给"},
                {"讓", "让"}, {"將", "将"}, {"會", "会"}, {"應", "应"},
                {"該", "该"}, {"還", "还"}, {"經", "经"}, {"過", "过"},
                {"嗎", "吗"}, {"邊", "边"}, {"頭", "头"}, {"臉", "脸"},
                {"緣", "缘"}, {"運", "运"}, {"離", "离"}, {"別", "别"},
                {"見", "见"}, {"尋", "寻"}, {"飄", "飘"}, {"塵", "尘"},
                {"煙", "烟"}, {"霧", "雾"}, {"熱", "热"}, {"節", "节"},
                {"慶", "庆"}, {"禮", "礼"}, {"號", "号"}, {"碼", "码"},
                {"雙", "双"}, {"單", "单"}, {"獨", "独"}, {"難", "难"},
                {"變", "变"}, {"轉", "转"}, {"輪", "轮"}, {"迴", "回"},
                {"歸", "归"}, {"終", "终"}, {"恆", "恒"}, {"暫", "暂"},
                {"萬", "万"}, {"億", "亿"}, {"兩", "两"}, {"幾", "几"},
                {"許", "许"}, {"麼", "么"}, {"樣", "样"}, {"極", "极"},
                {"點", "点"}, {"線", "线"}, {"體", "体"}, {"輝", "辉"},
                {"燦", "灿"}, {"爛", "烂"}, {"閃", "闪"}, {"謝", "谢"},
                {"擁", "拥"}, {"親", "亲"}, {"牽", "牵"}, {"掛", "挂"},
                {"隨", "随"}, {"禱", "祷"}, {"聖", "圣"}, {"靈", "灵"},
                {"劍", "剑"}, {"戰", "战"}, {"爭", "争"}, {"勝", "胜"},
                {"敗", "败"}, {"裝", "装"}, {"飾", "饰"}, {"髮", "发"},
                {"絲", "丝"}, {"蒼", "苍"}, {"軌", "轨"}, {"跡", "迹"},
                {"歷", "历"}, {"傳", "传"}, {"選", "选"}, {"專", "专"},
                {"輯", "辑"}, {"現", "现"}, {"場", "场"}, {"純", "纯"},
                {"鋼", "钢"}, {"編", "编"}, {"製", "制"}, {"發", "发"},
                {"錄", "录"}, {"屬", "属"}, {"紀", "纪"}, {"週", "周"},
                {"蓮", "莲"}, {"蘭", "兰"}, {"櫻", "樱"}, {"楓", "枫"},
                {"蘋", "苹"}, {"檸", "柠"}, {"遊", "游"}, {"戲", "戏"},
                {"榮", "荣"}, {"驕", "骄"}, {"氣", "气"}, {"堅", "坚"},
                {"棄", "弃"}, {"擇", "择"}, {"決", "决"}, {"約", "约"},
                {"諾", "诺"}, {"謊", "谎"}, {"話", "话"}, {"鬧", "闹"},
                {"鐵", "铁"}, {"達", "达"}, {"樓", "楼"}, {"鈴", "铃"},
                {"噹", "当"}, {"顏", "颜"}, {"寶", "宝"}, {"鑽", "钻"},
                {"燈", "灯"}, {"燭", "烛"}, {"蠟", "蜡"}, {"癡", "痴"},
                {"倫", "伦"}, {"陳", "陈"}, {"張", "张"}, {"劉", "刘"},
                {"傑", "杰"}, {"蘇", "苏"}, {"計", "计"}, {"劃", "划"},
                {"館", "馆"}, {"閉", "闭"}, {"鄧", "邓"}, {"學", "学"},
                {"謙", "谦"}, {"瀧", "泷"}, {"靚", "靓"}, {"穎", "颖"},
                {"羅", "罗"}, {"趙", "赵"}, {"媽", "妈"}, {"際", "际"},
                {"橋", "桥"}, {"壇", "坛"}, {"孫", "孙"}, {"蕭", "萧"},
                {"亞", "亚"}, {"軒", "轩"}, {"瑋", "玮"}, {"楊", "杨"},
                {"盧", "卢"}, {"廣", "广"}, {"韋", "韦"}, {"團", "团"},
                {"兒", "儿"}, {"嵐", "岚"}, {"齊", "齐"}, {"啟", "启"},
                {"賢", "贤"}, {"譚", "谭"}, {"詠", "咏"}, {"艷", "艳"},
                {"鄭", "郑"}, {"嚴", "严"}, {"馮", "冯"}, {"吳", "吴"},
                {"馬", "马"}, {"蔣", "蒋"}, {"韓", "韩"}, {"鄒", "邹"},
                {"鍾", "钟"}, {"賴", "赖"}, {"莊", "庄"}, {"麥", "麦"},
                {"歐", "欧"}, {"陸", "陆"}, {"費", "费"}, {"湯", "汤"},
                {"喬", "乔"}, {"連", "连"}, {"龐", "庞"}, {"龔", "龚"},
                {"畢", "毕"}, {"竇", "窦"}, {"懷", "怀"}, {"鬱", "郁"},
                {"瓊", "琼"}, {"瑤", "瑶"}, {"藝", "艺"}, {"騰", "腾"},
                {"鴻", "鸿"}, {"鵬", "鹏"}, {"鶴", "鹤"}, {"鷹", "鹰"},
                {"鷗", "鸥"}, {"鍵", "键"}, {"盤", "盘"}, {"譜", "谱"},
                {"講", "讲"}, {"談", "谈"}, {"論", "论"}, {"問", "问"},
                {"讀", "读"}, {"載", "载"}, {"晝", "昼"}, {"曉", "晓"},
                {"網", "网"}, {"絡", "络"}, {"銅", "铜"}, {"瑪", "玛"},
                {"燒", "烧"}, {"凍", "冻"}, {"涼", "凉"}, {"濤", "涛"},
                {"峽", "峡"}, {"灘", "滩"}, {"鎮", "镇"}, {"鄉", "乡"},
                {"區", "区"}, {"閣", "阁"}, {"牆", "墙"}, {"鏡", "镜"},
                {"廳", "厅"}, {"園", "园"}, {"廟", "庙"}, {"艦", "舰"},
                {"強", "强"}, {"驚", "惊"}, {"亂", "乱"}, {"煩", "烦"},
                {"惱", "恼"}, {"憂", "忧"}, {"帥", "帅"}, {"俠", "侠"},
                {"姊", "姐"}, {"醜", "丑"}, {"潔", "洁"}, {"淨", "净"},
                {"淺", "浅"}, {"濃", "浓"}, {"遲", "迟"}, {"總", "总"},
                {"爾", "尔"}, {"僅", "仅"}, {"頁", "页"}, {"冊", "册"},
                {"於", "于"}, {"雖", "虽"}, {"並", "并"}, {"沒", "没"},
                {"們", "们"}, {"眾", "众"}, {"內", "内"}, {"處", "处"},
                {"圓", "圆"}, {"環", "环"}, {"繞", "绕"}, {"圍", "围"},
                {"隱", "隐"}, {"顯", "显"}, {"鎖", "锁"}, {"鑰", "钥"},
                {"斷", "断"}, {"續", "续"}, {"進", "进"}, {"趕", "赶"},
                {"護", "护"}, {"衛", "卫"}, {"養", "养"}, {"習", "习"},
                {"練", "练"}, {"慮", "虑"}, {"幫", "帮"}, {"義", "义"},
                {"報", "报"}, {"價", "价"}, {"錢", "钱"}, {"幣", "币"},
                {"買", "买"}, {"賣", "卖"}, {"購", "购"}, {"換", "换"},
                {"贈", "赠"}, {"賀", "贺"}, {"壽", "寿"}, {"財", "财"},
                {"貴", "贵"}, {"窮", "穷"}, {"貧", "贫"}, {"鹹", "咸"},
                {"鮮", "鲜"}, {"飲", "饮"}, {"飯", "饭"}, {"鹽", "盐"},
                {"麵", "面"}, {"餅", "饼"}, {"薔", "蔷"}, {"峯", "峰"},
                {"漢", "汉"}, {"緯", "纬"}, {"態", "态"}, {"證", "证"},
                {"術", "术"}, {"覺", "觉"}, {"遙", "遥"}, {"卻", "却"},
                {"數", "数"}, {"據", "据"}, {"員", "员"}, {"隻", "只"},
                {"凱", "凯"}, {"澤", "泽"}, {"偉", "伟"}, {"銘", "铭"},
                {"彥", "彦"}, {"嬌", "娇"}, {"嘆", "叹"}, {"頂", "顶"},
                {"順", "顺"}, {"須", "须"}, {"領", "领"}, {"題", "题"},
                {"額", "额"}, {"類", "类"}, {"顆", "颗"}, {"餘", "余"},
                {"飽", "饱"}, {"騎", "骑"}, {"騙", "骗"}, {"騷", "骚"},
                {"驅", "驱"}, {"駿", "骏"}, {"魯", "鲁"}, {"鴉", "鸦"},
                {"鴨", "鸭"}, {"鴿", "鸽"}, {"鵝", "鹅"}, {"黨", "党"}
        };
        Map<Character, Character> map = new HashMap<>(entries.length * 2);
        for (String[] entry : entries) {
            if (entry[0].length() != 1 || entry[1].length() != 1) {
                continue;
            }
            char from = entry[0].charAt(0);
            char to = entry[1].charAt(0);
            // A repeated source char fails fast instead of letting a later entry silently replace
            // an earlier one.
            if (map.containsKey(from)) {
                throw new IllegalStateException("Duplicate TRAD_TO_SIMP key: " + from);
            }
            map.put(from, to);
        }
        // Wrapped as unmodifiable because the map is a shared public static constant.
        return Collections.unmodifiableMap(map);
    }
}
