/*
 * Comparator with two modes chosen by kind. Kind 0 orders items by a String id taken from
 * keyFunction, with lookup and extra as id-to-Integer maps. Any other kind orders StreamResolver
 * resolve requests by the resolver's candidate score, with lookup mapping a sourceKey to its
 * MusicSource and extra holding the quality policy.
 */
package app.playback;

import com.zalveria.source.MusicModels;
import com.zalveria.source.MusicSource;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class TrackComparator implements Comparator {
   public final int kind;
   public final Object keyFunction;
   public final Map lookup;
   public final Object extra;

   public TrackComparator(Object keyFunction, HashMap lookup, Serializable extra, int kind) {
      this.kind = kind;
      this.keyFunction = keyFunction;
      this.lookup = lookup;
      this.extra = extra;
   }

   @Override
   public final int compare(Object o1, Object o2) {
      int kind = this.kind;
      Map lookup = this.lookup;
      Object extra = this.extra;
      Object keyFunction = this.keyFunction;
      switch (kind) {
         case 0:
            Function keyFn = (Function)keyFunction;
            Map order = (Map)extra;
            String id1 = (String)keyFn.apply(o1);
            String id2 = (String)keyFn.apply(o2);
            // Higher lookup value first, then the earlier position in the order map.
            int idx1 = Integer.compare((Integer)lookup.getOrDefault(id2, 0), (Integer)lookup.getOrDefault(id1, 0));
            // Missing lookup values count as 0 and missing order positions as Integer.MAX_VALUE,
            // so unlisted ids go last. Example: if A and B both have lookup 3, with order A=2 and
            // B=0, B sorts before A.
            return idx1 != 0 ? idx1 : Integer.compare((Integer)order.getOrDefault(id1, Integer.MAX_VALUE), (Integer)order.getOrDefault(id2, Integer.MAX_VALUE));
         default:
            StreamResolver resolver = (StreamResolver)keyFunction;
            MusicModels.Quality policy = (MusicModels.Quality)extra;
            StreamResolver.ResolveRequest a = (StreamResolver.ResolveRequest)o1;
            StreamResolver.ResolveRequest b = (StreamResolver.ResolveRequest)o2;
            List qualityOrder = StreamResolver.qualityOrder;
            resolver.getClass();
            // b is scored before a, so higher scores come first; scores of 7 for a and 9 for b
            // give a positive result and b sorts ahead.
            return Double.compare(resolver.scoreCandidate(b, (MusicSource)lookup.get(b.sourceKey), policy), resolver.scoreCandidate(a, (MusicSource)lookup.get(a.sourceKey), policy));
      }
   }
}
