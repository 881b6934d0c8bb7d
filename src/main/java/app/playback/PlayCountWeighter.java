/*
 * Turns a track into the double stored under its canonicalId in the given map, or 0.0 when the id
 * is absent, for use as a sort or weighting key.
 */
package app.playback;

import com.zalveria.source.MusicModels;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToDoubleFunction;

public final class PlayCountWeighter implements ToDoubleFunction {
   public final int kind;
   public final Map counts;

   public PlayCountWeighter(HashMap counts, int kind) {
      this.kind = kind;
      this.counts = counts;
   }

   @Override
   public final double applyAsDouble(Object o) {
      Double fallback = 0.0;
      int kind = this.kind;
      Map counts = this.counts;
      // Both kinds do the same lookup, so kind does not change the result; map values must be
      // Double or the cast throws ClassCastException.
      switch (kind) {
         case 0:
            MusicModels.CanonicalTrack track = (MusicModels.CanonicalTrack)o;
            return (Double)counts.getOrDefault(track.canonicalId, fallback);
         default:
            MusicModels.CanonicalTrack other = (MusicModels.CanonicalTrack)o;
            return (Double)counts.getOrDefault(other.canonicalId, fallback);
      }
   }
}
