/*
 * LongSupplier for the current wall-clock time in milliseconds. Every kind, default included,
 * returns System.currentTimeMillis(), so kind does not change the value; MusicProfile builds one
 * with kind 1 as its clock.
 */
package app.playback;

import java.util.function.LongSupplier;

public final class TimeSupplier implements LongSupplier {
   public final int kind;

   public TimeSupplier(int kind) {
      this.kind = kind;
   }

   @Override
   public final long getAsLong() {
      switch (this.kind) {
         case 0:
            return System.currentTimeMillis();
         case 1:
            return System.currentTimeMillis();
         case 2:
            return System.currentTimeMillis();
         case 3:
            return System.currentTimeMillis();
         case 4:
            return System.currentTimeMillis();
         case 5:
            return System.currentTimeMillis();
         case 6:
            return System.currentTimeMillis();
         default:
            return System.currentTimeMillis();
      }
   }
}
