package app.ui;

import android.content.res.Configuration;
import android.widget.LinearLayout;

/** A page in MainActivity's page container: its root view and the hooks called as it is shown, left and released. */
public interface SheetContent {
  /**
   * The root view that may contain static or dynamic nested scrollable content.
   */
  LinearLayout getContainer();

  /** Called when the page is left but kept, on the back stack or as a cached tab. */
  default void onPause() {
  }

  /** Called once when the page is released. */
  default void onDestroy() {
  }

  /** Called each time the page is attached and shown. */
  default void onResume() {
  }

  /**
   * Returns false by default. An override returning true reports the back press as handled.
   */
  default boolean onBackPressed() {
    return false;
  }

  default void onConfigurationChanged(Configuration newConfig) {
  }
}
