/*
 * Fetcher that asks one MusicSource for a detail result using the captured query: kind 0 for
 * charts, 1 for playlists, 2 for albums, and any other kind for artists.
 */
package app.playback;

import app.result.LoadResult;
import com.zalveria.source.MusicSource;

public final class SourceFetchTask implements MusicRepository.Fetcher {
   public final int kind;
   public final String query;

   /**
    * The query comes first and the kind second, the reverse of the field order.
    */
   public SourceFetchTask(String query, int kind) {
      this.kind = kind;
      this.query = query;
   }

   @Override
   public final LoadResult fetch(MusicSource source) {
      int kind = this.kind;
      String query = this.query;
      switch (kind) {
         case 0:
            return source.getChartDetail(query);
         case 1:
            return source.getPlaylistDetail(query);
         case 2:
            return source.getAlbumDetail(query);
         default:
            return source.getArtistDetail(query);
      }
   }
}
