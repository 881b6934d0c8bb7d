/*
 * Holds the data access object, search aggregator, source supplier and executor for track search.
 * It also holds the regular expressions that pull a title and artist out of a free-text line, with
 * results stored in ParsedTitle: list prefixes, "A - B" splits, book-title brackets and trailing
 * durations.
 */
package app.playback;

import app.concurrent.AppExecutors;
import com.zalveria.data.MusicDao;
import com.zalveria.source.MusicSource;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * 曲目搜索：持有数据访问、搜索聚合器、源列表与执行器，以及标题解析用的正则。
 */
public final class TrackSearcher {
    /** 行首的序号 / 列表符号，如 "[1]"、"1."、"-" */
    public static final Pattern LIST_PREFIX_PATTERN = Pattern.compile("^\\s*(?:\\[\\d+\\]|\\d+\\s*[.\u3001)\uff0e]|[-*\u2022])\\s*");
    /** "A - B" 形式，以破折号分隔两段 */
    public static final Pattern DASH_SPLIT_PATTERN = Pattern.compile("^(.+?)\\s+[-\u2014\u2013]+\\s+(.+?)$");
    /** "《标题》其余" 形式 */
    public static final Pattern BOOK_TITLE_PATTERN = Pattern.compile("^\u300a([^\u300b]+)\u300b\\s*(.*)$");
    /** 行尾的时长标记，如 "(3:45)" */
    public static final Pattern DURATION_SUFFIX_PATTERN = Pattern.compile("\\s*[(\\[\u3010]\\d{1,2}:\\d{2}[)\\]\u3011]\\s*$");

    public final MusicDao dao;
    public final SearchAggregator searchAggregator;
    public final Supplier<List<MusicSource>> sourcesSupplier;
    public final ExecutorService executor;

    public TrackSearcher(MusicDao dao, SearchAggregator searchAggregator, Supplier<List<MusicSource>> sourcesSupplier,
                         ExecutorService executor) {
        this.dao = dao;
        this.searchAggregator = searchAggregator;
        this.sourcesSupplier = sourcesSupplier;
        // A null executor falls back to the shared network executor, so the executor field is
        // never null.
        this.executor = executor == null ? AppExecutors.netExecutor : executor;
    }

    /** 解析出的标题 / 艺术家 */
    public static final class ParsedTitle {
        /**
         * The unparsed input line is kept next to the extracted title and artist, so the original
         * text stays available after parsing.
         */
        public final String rawLine;
        public final String title;
        public final String artist;
        public ParsedTitle(String rawLine, String title, String artist) {
            this.rawLine = rawLine;
            this.title = title;
            this.artist = artist;
        }
    }
}
