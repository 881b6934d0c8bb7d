/*
 * Produces either a ranking score for a search result or a source's health score, selected by
 * kind. For kind 0 the score is a sum of additive terms: text match against the query, then
 * version tag, album, duration, source count, best candidate confidence, top bitrate and cover.
 * Higher is better, and totals can be negative. Text matching uses the lowercased normalized title
 * and artist, a TrackKey title key and a list of artist keys, with helper checks from
 * SearchAggregator.
 */
package app.playback;

import com.zalveria.source.CircuitBreaker;
import com.zalveria.source.MusicModels;
import com.zalveria.source.MusicSource;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

/**
 * 候选打分器。
 *
 * kind 0：context 为查询词，按标题 / 艺术家命中、版本、专辑、时长、来源数、置信度、码率与封面
 * 给 CanonicalTrack 打分。
 * 其他：context 为 CircuitBreaker，返回它给源的分数。
 */
public final class CandidateScorer implements ToDoubleFunction<Object> {

    public final Object context;
    public final int kind;

    /**
     * kind picks the branch in applyAsDouble; context is cast without checks, so it must be a
     * String query for kind 0 and a CircuitBreaker for any other kind.
     */
    public CandidateScorer(int kind, Object context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public double applyAsDouble(Object obj) {
        switch (kind) {
            case 0: {
                String query = (String) context;
                MusicModels.CanonicalTrack ct = (MusicModels.CanonicalTrack) obj;
                String title = TrackKey.normalizeText(ct.title).toLowerCase(Locale.ROOT);
                String key = TrackKey.create(ct.title, ct.artist, null).title.toLowerCase(Locale.ROOT);
                String artist = TrackKey.normalizeText(ct.artist).toLowerCase(Locale.ROOT);
                List<String> artistKeys = TrackKey.toArtistKeys(ct.artist);
                // The query is split on runs of whitespace and empty pieces are dropped; a null or
                // empty query gives no parts.
                List<String> qParts = query == null || query.isEmpty() ? Collections.emptyList()
                        : java.util.Arrays.stream(query.split("\\s+"))
                                .filter(value -> !value.isEmpty())
                                .collect(java.util.stream.Collectors.toList());
                double score = 0;
                int titleParts = 0, artistParts = 0;
                boolean allMatch = true;
                boolean titleMatch = false, artistMatch = false;
                // Zero or one part uses the single-term rules; with no parts, q falls back to the
                // raw query, and a null or empty q gives 0 for the text terms.
                if (qParts.size() <= 1) {
                    String q = qParts.isEmpty() ? query : qParts.get(0);
                    if (q == null || q.isEmpty()) {
                        score = 0;
                    } else {
                        // The artist counts as hit when its text contains q or its artist keys
                        // contain the loosely normalized q; this value only feeds the penalty
                        // test.
                        boolean artistHit = !artist.isEmpty() && (artist.contains(q) || artistKeys.contains(SearchAggregator.normalizeLoose(q)));
                        // 艺术家未命中而标题像合作 / 翻唱版本时，以惩罚分代替标题分
                        double collaborationPenalty = (!artist.isEmpty() && !artistHit && title.contains(q) && (SearchAggregator.hasSeparator(title) || SearchAggregator.isCoverVersion(title, ct.versionTag)))
                                ? -55.0
                                : 0.0;
                        double titleScore = 0.0;
                        // Title tiers, best first: exact 120, prefix 75, substring 40, each
                        // checked against both the key and the title. Example: q "love" gives 75
                        // for title "love story" and 40 for "my love".
                        if (key.equals(q) || title.equals(q)) {
                            titleScore = 120.0;
                        } else if (key.startsWith(q) || title.startsWith(q)) {
                            titleScore = 75.0;
                        } else if (title.contains(q) || key.contains(q)) {
                            titleScore = 40.0;
                        }
                        double artistScore = 0.0;
                        // Artist tiers are exact 110, artist-key match 95 and substring 45; an
                        // empty artist adds nothing.
                        if (!artist.isEmpty()) {
                            if (artist.equals(q)) {
                                artistScore = 110.0;
                            } else if (artistKeys.contains(SearchAggregator.normalizeLoose(q))) {
                                artistScore = 95.0;
                            } else if (artist.contains(q)) {
                                artistScore = 45.0;
                            }
                        }
                        // The penalty replaces the title score instead of adding to it, and the
                        // artist score is still added. Example: q "jay" with artist "jay" and
                        // title "sunny day" gives 0 + 110.
                        score = (collaborationPenalty != 0.0 ? collaborationPenalty : titleScore) + artistScore;
                    }
                } else {
                    // 检测标题精确匹配
                    boolean titleExactMatch = key.equals(query) || title.equals(query);

                    // 检测艺术家精确匹配（归一化后别名匹配也算精确）
                    boolean artistExactMatch = false;
                    if (!artist.isEmpty()) {
                        if (artist.equals(query) || artistKeys.contains(SearchAggregator.normalizeLoose(query))) {
                            artistExactMatch = true;
                        }
                    }

                    // 艺术家匹配加分
                    if (artistExactMatch) {
                        // With several parts, the whole query string, spaces included, is compared
                        // first; the artist and title tiers use the same values as the single-term
                        // branch and add together.
                        score += artist.equals(query) ? 110.0 : 95.0;
                    } else if (!artist.isEmpty() && artist.contains(query)) {
                        score += 45.0;
                    }

                    if (titleExactMatch) score += 120.0;
                    else if (key.startsWith(query) || title.startsWith(query)) score += 75.0;
                    else if (title.contains(query) || key.contains(query)) score += 40.0;
                    // Each part is tested against the title or key and against the artist. A part
                    // that hits both sides counts toward titleParts and artistParts, and a part
                    // that misses both clears allMatch.
                    for (String qp : qParts) {
                        boolean tm = key.contains(qp) || title.contains(qp), am = !artist.isEmpty() && artist.contains(qp);
                        if (tm || am) { if (tm) { titleParts++; } if (am) { artistParts++; } }
                        else allMatch = false;
                        if (tm) titleMatch = true;
                        if (am) artistMatch = true;
                    }
                    // This bonus applies only when every part hits something and both the title
                    // and artist sides are covered; it is added on top of the tier scores above.
                    if (allMatch && titleMatch && artistMatch) {
                        String qTitleKey = SearchAggregator.normalizeLoose(key);
                        String qTitleKey2 = SearchAggregator.normalizeLoose(title);
                        boolean found = false;
                        // 尝试把查询词切成「艺术家 + 标题」两段
                        for (int i=1; i < qParts.size(); i++) {
                            // The split point i runs from 1 to size-1, and each split is tried
                            // both ways round, with the artist segment on the left or on the
                            // right; the first success stops the loop.
                            String left = SearchAggregator.joinRange(qParts, 0, i);
                            String right = SearchAggregator.joinRange(qParts, i, qParts.size());
                            if ((SearchAggregator.matchesValue(left, artist, artistKeys) && SearchAggregator.matchesEither(right, key, title, qTitleKey, qTitleKey2))
                                || (SearchAggregator.matchesValue(right, artist, artistKeys) && SearchAggregator.matchesEither(left, key, title, qTitleKey, qTitleKey2))) {
                                found = true;
                                break;
                            }
                        }
                        // A query that splits cleanly into artist and title adds 150; otherwise
                        // the full-coverage bonus is 100.
                        score += found ? 150.0 : 100.0;
                    } else if (!titleExactMatch && !artistExactMatch) {
                        // Reached when the bonus did not apply and neither side matched exactly.
                        // An artist miss on a title that looks like a collaboration or cover costs
                        // 55; otherwise each hit adds 15. Example: two title hits and one artist
                        // hit add 45.
                        if (!artist.isEmpty() && !artistMatch && titleMatch && (SearchAggregator.hasSeparator(title) || SearchAggregator.isCoverVersion(title, ct.versionTag)))
                            score -= 55.0;
                        else
                            score += titleParts * 15.0 + artistParts * 15.0;
                    }
                }
                // Any tag not listed costs 60, which is more than a remix or DJ version loses.
                switch (ct.versionTag) {
                    case ORIGINAL: score += 80; break;
                    case LIVE: score += 5; break;
                    case ACOUSTIC: score += 5; break;
                    case REMIX: score -= 30; break;
                    case DJ: score -= 30; break;
                    default: score -= 60; break;
                }
                String album = ct.album != null ? ct.album.trim() : "";
                String albumLower = album.toLowerCase(java.util.Locale.ROOT);
                // Placeholder albums earn nothing: blank, 未知专辑, or "unknown" / "unknown album" in
                // any letter case. A readable album adds 18.
                boolean hasReadableAlbum = !album.isEmpty() && !"未知专辑".equals(album)
                    && !"unknown".equals(albumLower) && !"unknown album".equals(albumLower);
                if (hasReadableAlbum) score += 18;
                // Durations from 2 to 8 minutes add 12, and positive durations under one minute
                // lose 45. Zero, 60–120 s and anything over 8 minutes are neutral.
                if (ct.durationMs >= 120_000 && ct.durationMs <= 480_000) score += 12;
                else if (ct.durationMs > 0 && ct.durationMs < 60_000) score -= 45;
                // Each unit of sourceCount adds 20.
                score += ct.sourceCount * 20;
                // Only the highest confidence among non-null candidates counts, scaled by 25; with
                // no candidates the term is 0.
                float bestConfidence = 0;
                if (ct.candidates != null && !ct.candidates.isEmpty()) {
                    for (MusicModels.TrackCandidate c : ct.candidates) {
                        if (c != null && c.confidence > bestConfidence) bestConfidence = c.confidence;
                    }
                }
                score += bestConfidence * 25.0;
                // Only the first listed quality is read; for example, 320 kbps adds 1.28 and 128
                // kbps adds 0.512.
                if (!ct.availableQualities.isEmpty()) score += ct.availableQualities.get(0).bitrateKbps / 250.0;
                // 有封面加分
                if (!ct.coverUrl.isEmpty()) {
                    score += 3;
                }
                
                return score;
            }
            default: {
                // Every kind other than 0 returns the breaker's score for the source, so obj must
                // be a MusicSource.
                return ((CircuitBreaker) context).score((MusicSource) obj);
            }
        }
    }
}
