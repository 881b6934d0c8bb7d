/*
 * Function whose behavior is picked by kind. Kinds 0 and 1 read the sourceId of a playlist or
 * chart summary. Any kind outside 0 to 6 wraps the given list in an unmodifiable view, which
 * reflects later changes to that list rather than copying it.
 */
package app.playback;

import com.zalveria.source.MusicModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class SourceIdMapper implements Function {
   public final int kind;

   public SourceIdMapper(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object apply(Object argument) {
      // An argument of the wrong type for the chosen kind throws ClassCastException from the cast.
      switch (this.kind) {
         case 0:
            return ((MusicModels.PlaylistSummary)argument).sourceId;
         case 1:
            return ((MusicModels.ChartSummary)argument).sourceId;
         case 2:
            String albumKeyword = (String)argument;
            return new ArrayList<>();
         case 3:
            String artistKeyword = (String)argument;
            return new ArrayList<>();
         case 4:
            String s = (String)argument;
            Pattern separator = MusicProfile.ARTIST_SEPARATOR;
            return new ArrayList<>();
         case 5:
            String artistName = (String)argument;
            Pattern artistSeparator = MusicProfile.ARTIST_SEPARATOR;
            return new ArrayList<>();
         case 6:
            String value = (String)argument;
            Pattern dashPattern = SearchAggregator.CJK_DASH_PATTERN;
            return new ArrayList<>();
         default:
            // The argument must be a List here; callers who keep the original list can still
            // change what this view shows.
            return Collections.unmodifiableList((List)argument);
      }
   }
}
