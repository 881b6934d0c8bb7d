package app.search;

import app.playback.SearchAggregator;
import app.playback.TrackSearcher;
import app.result.LoadResult;

import com.zalveria.source.MusicModels;
import com.zalveria.source.MusicSource;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Matches one pasted playlist line: of the songs found by its title, the first whose title (and artist, when
 * the line has one) contains the line's, compared loosely. No such song gives an unmatched item.
 * Only kind 1 exists.
 */
public final class MatchCallable implements Callable<MusicModels.ImportMatchItem> {
    public final TrackSearcher searcher;
    public final TrackSearcher.ParsedTitle line;
    public final List<MusicSource> sources;

    public MatchCallable(TrackSearcher searcher, TrackSearcher.ParsedTitle line, List<MusicSource> sources, int kind) {
        this.searcher = searcher;
        this.line = line;
        this.sources = sources;
    }

    @Override
    public final MusicModels.ImportMatchItem call() {
        TrackSearcher.ParsedTitle p = line;
        String title = SearchAggregator.normalizeLoose(p.title), artist = SearchAggregator.normalizeLoose(p.artist);
        LoadResult<MusicModels.SearchBundle> result = searcher.searchAggregator.search(sources, p.title, 1);
        if (result.isSuccess() && result.value != null) {
            for (MusicModels.CanonicalTrack song : result.value.songs) {
                if (!title.isEmpty() && SearchAggregator.normalizeLoose(song.title).contains(title)
                        && SearchAggregator.normalizeLoose(song.artist).contains(artist)) {
                    return new MusicModels.ImportMatchItem(p.rawLine, true, song);
                }
            }
        }
        return new MusicModels.ImportMatchItem(p.rawLine, false, null);
    }
}
