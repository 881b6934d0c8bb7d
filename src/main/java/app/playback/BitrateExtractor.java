/*
 * Maps an audio quality entry to its bitrate in kbps, so a list of qualities can be ranked or
 * compared by bitrate.
 */
package app.playback;

import com.zalveria.source.MusicModels;

import java.util.function.ToIntFunction;

/**
 * 取音质的码率（kbps）。
 */
public final class BitrateExtractor implements ToIntFunction<MusicModels.Quality> {

    @Override
    public int applyAsInt(MusicModels.Quality q) {
        return q.bitrateKbps;
    }
}
