/*
 * Contract each music source implements: identity and priority, the capability set and qualities
 * it offers, and loaders for charts, playlists, albums, artists, lyrics, play streams and search.
 * Every loader wraps its model from MusicModels in a LoadResult.
 */
package com.zalveria.source;

import java.util.List;
import java.util.Set;

import com.zalveria.source.MusicModels.AlbumDetail;
import com.zalveria.source.MusicModels.ArtistDetail;
import com.zalveria.source.MusicModels.Capability;
import com.zalveria.source.MusicModels.ChartDetail;
import com.zalveria.source.MusicModels.ChartSummary;
import com.zalveria.source.MusicModels.LyricData;
import com.zalveria.source.MusicModels.PageResult;
import com.zalveria.source.MusicModels.PlayStream;
import com.zalveria.source.MusicModels.PlaylistDetail;
import com.zalveria.source.MusicModels.PlaylistSummary;
import com.zalveria.source.MusicModels.Quality;
import com.zalveria.source.MusicModels.SearchBundle;

import app.result.LoadResult;

public interface MusicSource {

    String getSourceId();

    /**
     * Priority is a plain int; this interface does not say whether higher or lower ranks first.
     */
    int getPriority();

    Set<Capability> getCapabilities();

    List<Quality> getAvailableQualities();

    LoadResult<List<ChartSummary>> getCharts();

    LoadResult<ChartDetail> getChartDetail(String chartId);

    LoadResult<PlaylistDetail> getPlaylistDetail(String playlistId);

    /**
     * Takes a candidate id and the requested quality; the returned PlayStream records the quality
     * it carries.
     */
    LoadResult<PlayStream> getPlayStream(String candidateId, Quality quality);

    LoadResult<LyricData> getLyrics(String candidateId);

    LoadResult<ArtistDetail> getArtistDetail(String artistId);

    LoadResult<AlbumDetail> getAlbumDetail(String albumId);

    /** One page of the playlists of a category. */
    LoadResult<PageResult<PlaylistSummary>> search(int page, String keyword);

    /** One page of songs, playlists, artists or albums (type song/playlist/artist/album). */
    LoadResult<SearchBundle> search(String keyword, int page, String type);
}
