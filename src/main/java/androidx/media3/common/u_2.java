package androidx.media3.common;

import app.playback.MusicRepository;
import app.result.LoadResult;

import com.zalveria.source.MusicSource;

/** The app's fetcher of one source's search page for a query and type (kind 2). */
public final class u_2 implements MusicRepository.Fetcher {
    public final String query;
    public final String type;
    public final int page;

    public u_2(String query, String type, int page, int kind) {
        this.query = query;
        this.type = type;
        this.page = page;
    }

    @Override
    public final LoadResult fetch(MusicSource source) {
        return source.search(query, page, type);
    }
}
