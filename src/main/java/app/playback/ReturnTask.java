package app.playback;

import androidx.work.impl.WorkDatabase;
import app.work.IdSequence;

import java.util.concurrent.Callable;

/**
 * Callable that defers one call. Kinds 0–2 ask the repository for ranked tracks, charts or the 12
 * recent tracks. Any other kind takes the next id of the named sequence in the work database.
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
         case 2:
            return ((MusicRepository)target).getRecentTracks(12);
         default:
            androidx.lifecycle.f owner = (androidx.lifecycle.f)target;
            return IdSequence.nextId((WorkDatabase) owner.b, "next_alarm_manager_id");
      }
   }
}
