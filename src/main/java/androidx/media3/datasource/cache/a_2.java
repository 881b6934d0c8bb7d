/*
 * Orders items from highest to lowest by one numeric key chosen by kind. Each case compares o2
 * against o1, so larger keys sort first. Kinds 3 to 5 share the default branch.
 */
package androidx.media3.datasource.cache;

import app.playback.MusicProfile;
import app.playback.SearchAggregator;

import com.zalveria.source.MusicModels;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** The app's descending comparators: 2 quality bitrate, 3-5 weight, 6 a group's first weight, 7 entry value, 8 candidate score. */
public final class a_2 implements Comparator {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (kind) {
            case 2:
                // For 320 and 128 kbps, compare(q128, q320) is positive, so the 320 entry sorts
                // first.
                return Integer.compare(((MusicModels.Quality) o2).bitrateKbps, ((MusicModels.Quality) o1).bitrateKbps);
            case 6:
                // Each element is a list ranked by its first entry, so an empty list throws here.
                return Double.compare(((MusicProfile.WeightedValue) ((List) o2).get(0)).weight,
                        ((MusicProfile.WeightedValue) ((List) o1).get(0)).weight);
            case 7:
                // Entry values must be non-null Doubles, because a null throws
                // NullPointerException on unboxing.
                return Double.compare((Double) ((Map.Entry) o2).getValue(), (Double) ((Map.Entry) o1).getValue());
            case 8:
                // The score is recomputed on every comparison.
                return Integer.compare(SearchAggregator.scoreCandidate((MusicModels.TrackCandidate) o2),
                        SearchAggregator.scoreCandidate((MusicModels.TrackCandidate) o1));
            default:
                return Double.compare(((MusicProfile.WeightedValue) o2).weight, ((MusicProfile.WeightedValue) o1).weight);
        }
    }
}
