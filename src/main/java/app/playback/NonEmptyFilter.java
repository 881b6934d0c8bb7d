/*
 * Predicate that reports whether a loaded value has content, with the check chosen by kind.
 */
package app.playback;

import com.zalveria.source.MusicModels;

import java.util.List;
import java.util.function.Predicate;

/** 按 kind 选择判定方式的非空过滤器。 */
public final class NonEmptyFilter implements Predicate {
    public final int kind;

    public NonEmptyFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object item) {
        // Kind 0 tests a PageResult's items, kind 1 a plain List, and kind 2 a SearchBundle's
        // playlists, artists or albums, not its candidates. Null fails in every kind, and any
        // other kind returns false.
        switch (kind) {
            case 0:
                return item != null && !((MusicModels.PageResult) item).items.isEmpty();
            case 1:
                return item != null && !((List) item).isEmpty();
            case 2:
                MusicModels.SearchBundle bundle = (MusicModels.SearchBundle) item;
                return item != null && (!bundle.playlists.isEmpty()
                        || !bundle.artists.isEmpty() || !bundle.albums.isEmpty());
            default:
                MusicModels.ChartDetail detail = (MusicModels.ChartDetail) item;
                return false;
        }
    }
}
