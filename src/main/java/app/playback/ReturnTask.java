package app.playback;

import java.util.concurrent.Callable;

/**
 * Callable that defers one call. Kinds 0–2 ask the repository for ranked tracks, charts or the 12
 * recent tracks.
 */
public final class ReturnTask implements Callable {
   public final int kind;
   public final Object target;

   public ReturnTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object call() {
      int kind = this.kind;
      Object target = this.target;
      switch (kind) {
         case 0:
            return ((MusicRepository)target).buildRankedTracks();
         case 1:
            return ((MusicRepository)target).getCharts();
         default:
            return ((MusicRepository)target).getRecentTracks(12);
      }
   }
}
