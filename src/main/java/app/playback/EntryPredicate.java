/*
 * Tests whether a map entry's cached value is stale, so callers can filter cache maps. The kind
 * picks which cache entry type the value is cast to, and the threshold is passed to that entry's
 * isFresh check.
 */
package app.playback;

import app.player.ui.StreamResolver;

import java.util.Map;
import java.util.function.Predicate;

public final class EntryPredicate implements Predicate {
   public final int kind;
   public final long threshold;

   public EntryPredicate(long threshold, int kind) {
      this.kind = kind;
      this.threshold = threshold;
   }

   @Override
   public final boolean test(Object obj) {
      int kind = this.kind;
      long threshold = this.threshold;
      switch (kind) {
         case 0:
            Map.Entry repositoryEntry = (Map.Entry)obj;
            MusicRepository.CacheEntry cached = (MusicRepository.CacheEntry)repositoryEntry.getValue();
            return !cached.isFresh(threshold);
         default:
            Map.Entry entry = (Map.Entry)obj;
            // A missing value also returns true here, while kind 0 expects a non-null
            // MusicRepository.CacheEntry.
            return entry.getValue() == null ? true : !((StreamResolver.CacheEntry)entry.getValue()).isFresh(threshold);
      }
   }
}
