/*
 * Picks which recommended playlist page to request for a refresh index and returns the
 * repository's LoadResult. call() first derives a portrait tag from the first user tag that hits
 * one of several keyword groups; if none hits, it keeps or clears a default tag by hour of day. It
 * then chooses between that tag and a rotating genre name, sets the sort order from the page's
 * parity, and falls back to an unfiltered order-1 request when the primary request yields nothing.
 */
package app.playback;

import com.zalveria.source.MusicModels;
import app.result.LoadResult;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** 按画像标签与刷新序号拉取推荐歌单，失败或为空时回退到默认页。 */
public final class GenrePageTask implements Callable<Object> {
    public final MusicRepository source;
    public final long page;
    public final List tags;
    public final int hourOfDay;

    public GenrePageTask(MusicRepository source, long page, List tags, int hourOfDay) {
        this.source = source;
        this.page = page;
        this.tags = tags;
        this.hourOfDay = hourOfDay;
    }

    @Override
    public final Object call() {
        MusicRepository repo = source;
        long effectivePage = page;
        // Zero or negative page indexes skip the tag logic entirely and ask for order 1 with an
        // empty tag.
        if (effectivePage <= 0) {
            return repo.playlists(1, "");
        }
        String portraitTag = "\u8f7b\u97f3\u4e50";
        portrait:
        {
            // Tags are scanned in list order, null entries are skipped, and the first matching
            // group wins. A match in the second keyword group leaves the default tag in place, and
            // any match jumps past the hour check below.
            if (tags != null) {
                for (String tag : (List<String>) tags) {
                    if (tag == null) {
                        continue;
                    }
                    String lower = tag.toLowerCase(Locale.ROOT);
                    if (lower.contains("acg") || lower.contains("\u52a8\u6f2b")
                            || lower.contains("\u4e8c\u6b21\u5143")) {
                        portraitTag = "ACG";
                        break portrait;
                    }
                    if (lower.contains("\u8f7b\u97f3\u4e50") || lower.contains("\u7eaf\u97f3\u4e50")
                            || lower.contains("\u94a2\u7434") || lower.contains("\u52a9\u7720")) {
                        break portrait;
                    }
                    if (lower.contains("\u6447\u6eda") || lower.contains("rock")) {
                        portraitTag = "\u6447\u6eda";
                        break portrait;
                    }
                    if (lower.contains("\u539f\u58f0") || lower.contains("ost")
                            || lower.contains("\u5f71\u89c6")) {
                        portraitTag = "\u539f\u58f0";
                        break portrait;
                    }
                    if (lower.contains("\u6d41\u884c") || lower.contains("\u534e\u8bed")) {
                        portraitTag = "\u6d41\u884c";
                        break portrait;
                    }
                }
            }
            // 没有匹配的画像标签时，只有 23 点到 6 点之间保留默认标签。
            if (hourOfDay < 23 && hourOfDay >= 6) {
                portraitTag = "";
            }
        }
        // The portrait tag is used only on pages 1, 4, 7 and so on. Other pages rotate genreNames
        // by page mod 6, so page 8 uses index 2. genreNames needs at least 6 entries.
        String primaryTag = portraitTag.isEmpty() || effectivePage % 3 != 1
                ? MusicRepository.genreNames[(int) Math.floorMod(effectivePage, (long) 6)]
                : portraitTag;
        // Even pages use order 2 and odd pages order 1, so page 4 gets order 2 and page 7 gets
        // order 1.
        int order = effectivePage % 2 == 0 ? 2 : 1;
        LoadResult primary = repo.playlists(order, primaryTag);
        // Falls back when the result failed, has no value, or its page holds no items. It does not
        // fall back when the request was already order 1 with an empty tag, so that request is
        // never repeated.
        if ((!primary.isSuccess() || primary.value == null
                || ((MusicModels.PageResult) primary.value).items.isEmpty())
                && (!primaryTag.isEmpty() || order > 1)) {
            return repo.playlists(1, "");
        }
        return primary;
    }
}
