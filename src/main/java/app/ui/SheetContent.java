package app.ui;

import android.content.res.Configuration;
import android.widget.LinearLayout;

/** Content contract for an app-level bottom sheet implementation. */
public interface SheetContent {
  /**
   * The root view that may contain static or dynamic nested scrollable content.
   */
  LinearLayout getContainer();

  /** Called when the sheet is presented by the hosting dialog. */
  default void onShow() {
  }

  /** Called when the hosting dialog is hidden. */
  default void onHide() {
  }

  /** Called when the hosting dialog is dismissed. */
  default void onDismiss() {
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
