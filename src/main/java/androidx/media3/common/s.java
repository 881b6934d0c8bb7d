package androidx.media3.common;

import app.playback.MusicRepository;
import app.result.LoadResult;

import com.zalveria.source.MusicSource;

/** The app's fetcher of one source's playlist page for a category (kind 2). */
public final class s implements MusicRepository.Fetcher {
    public final String categoryId;
    public final int page;

    public s(String categoryId, int page, int kind) {
        this.categoryId = categoryId;
        this.page = page;
    }

    @Override
    public final LoadResult fetch(MusicSource source) {
        return source.search(page, categoryId);
    }
}
