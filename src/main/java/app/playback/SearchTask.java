/*
 * Wraps one repository search as a Callable so it can run on an executor. The kind picks the
 * search, and the list and text captured at construction are passed through unchanged.
 */
package app.playback;

import java.util.List;
import java.util.concurrent.Callable;

public final class SearchTask implements Callable {
   public final int kind;
   public final MusicRepository source;
   public final List list;
   public final String text;

   public SearchTask(MusicRepository source, List list, String text, int kind) {
      this.kind = kind;
      this.source = source;
      this.list = list;
      this.text = text;
   }

   @Override
   public final Object call() {
      int kind = this.kind;
      String text = this.text;
      List list = this.list;
      MusicRepository repository = this.source;
      // Kinds 0 to 2 ask searchSources for playlists, artists or albums; any other kind goes to
      // searchHelper.search instead.
      switch (kind) {
         case 0:
            return repository.searchSources(list, text, "playlist", 1);
         case 1:
            return repository.searchSources(list, text, "artist", 1);
         case 2:
            return repository.searchSources(list, text, "album", 1);
         default:
            return repository.searchHelper.search(list, text, 1);
      }
   }
}
