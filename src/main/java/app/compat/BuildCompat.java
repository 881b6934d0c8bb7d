/*
 * Reports whether the device runs API level 33 or later, or a level 32 preview build whose
 * codename sorts at or after Tiramisu.
 */
package app.compat;

import android.os.Build;

import java.util.Locale;

public final class BuildCompat {
   public static boolean isTiramisuOrLater() {
      int sdkInt = Build.VERSION.SDK_INT;
      boolean result = true;
      if (sdkInt < 33) {
         label34: {
            if (sdkInt >= 32) {
               String codename = Build.VERSION.CODENAME;
               String releaseCodename = "REL";
               boolean isPreview;
               if (!releaseCodename.equals(codename)) {
                  Locale locale = Locale.ROOT;
                  // This is a case-insensitive lexical compare under Locale.ROOT, so a codename
                  // such as "TIRAMISU" compares equal and passes.
                  isPreview = codename.toUpperCase(locale).compareTo("Tiramisu".toUpperCase(locale)) >= 0;
               } else {
                  isPreview = false;
               }

               if (isPreview) {
                  // Breaking out skips result = false, so result stays true.
                  break label34;
               }
            }

            result = false;
         }
      }

      return result;
   }
}
