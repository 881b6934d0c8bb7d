/*
 * Turns window insets into padding and margins for a dialog sheet. It works out the top, bottom,
 * left and right insets by API level, always taking the larger of the system insets and the
 * display cutout's safe insets. The top and side values go into the arrays shared with
 * DialogPositioner, and the bottom inset is added to paddedView's bottom padding. The callback
 * then runs so the sheet is repositioned with the fresh values.
 */
package app.ui;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

/** Insets listener that stores top/side insets and applies padding + triggers a position update. */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
  public final int[] topInset;
  public final int[] sideInsets;
  public final View paddedView;
  public final int paddingLeft, paddingTop, paddingRight, basePaddingBottom;
  public final Runnable insetsCallback;

  public InsetsPaddingListener(int[] topInset, int[] sideInsets, LinearLayout paddedView, int paddingLeft, int paddingTop, int paddingRight, int basePaddingBottom, DialogPositioner insetsCallback) {
    this.topInset = topInset;
    this.sideInsets = sideInsets;
    this.paddedView = paddedView;
    this.paddingLeft = paddingLeft;
    this.paddingTop = paddingTop;
    this.paddingRight = paddingRight;
    this.basePaddingBottom = basePaddingBottom;
    this.insetsCallback = insetsCallback;
  }

  @Override
  public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    int topInset, bottomInset, leftInset, rightInset;
    // On API 30 and up, the top inset also considers status-bar insets that ignore visibility, so
    // a hidden status bar still reserves its space.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // For each edge take the larger of the reported insets and the cutout's safe inset.
      int windowInsetTypes = WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout();
      Insets currentWindow = insets.getInsets(windowInsetTypes);
      Insets stableWindow = insets.getInsetsIgnoringVisibility(
              WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout());
      // The IME is included here, so while the keyboard is shown the bottom padding grows by its
      // height.
      Insets currentContent = insets.getInsets(
              WindowInsets.Type.navigationBars() | WindowInsets.Type.ime()
                      | WindowInsets.Type.displayCutout());
      DisplayCutout cutout = insets.getDisplayCutout();
      // Without a cutout, every safe inset counts as 0.
      int cutoutTop = cutout != null ? cutout.getSafeInsetTop() : 0;
      int cutoutBottom = cutout != null ? cutout.getSafeInsetBottom() : 0;
      int cutoutLeft = cutout != null ? cutout.getSafeInsetLeft() : 0;
      int cutoutRight = cutout != null ? cutout.getSafeInsetRight() : 0;
      // For example, a current top of 0 (status bar hidden), a stable top of 96 and a cutout top
      // of 110 give 110.
      topInset = Math.max(Math.max(0, Math.max(currentWindow.top, stableWindow.top)), Math.max(0, cutoutTop));
      bottomInset = Math.max(Math.max(0, currentContent.bottom), Math.max(0, cutoutBottom));
      leftInset = Math.max(Math.max(0, currentContent.left), Math.max(0, cutoutLeft));
      rightInset = Math.max(Math.max(0, currentContent.right), Math.max(0, cutoutRight));
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      DisplayCutout cutout = insets.getDisplayCutout();
      int cutoutTop = cutout != null ? cutout.getSafeInsetTop() : 0;
      int cutoutBottom = cutout != null ? cutout.getSafeInsetBottom() : 0;
      int cutoutLeft = cutout != null ? cutout.getSafeInsetLeft() : 0;
      int cutoutRight = cutout != null ? cutout.getSafeInsetRight() : 0;
      topInset = Math.max(Math.max(0, insets.getSystemWindowInsetTop()), Math.max(0, cutoutTop));
      bottomInset = Math.max(Math.max(0, insets.getSystemWindowInsetBottom()), Math.max(0, cutoutBottom));
      leftInset = Math.max(Math.max(0, insets.getSystemWindowInsetLeft()), Math.max(0, cutoutLeft));
      rightInset = Math.max(Math.max(0, insets.getSystemWindowInsetRight()), Math.max(0, cutoutRight));
    } else {
      topInset = Math.max(0, insets.getSystemWindowInsetTop());
      bottomInset = Math.max(0, insets.getSystemWindowInsetBottom());
      leftInset = Math.max(0, insets.getSystemWindowInsetLeft());
      rightInset = Math.max(0, insets.getSystemWindowInsetRight());
    }
    // These must be stored before the callback runs, because DialogPositioner reads them in run().
    this.topInset[0] = topInset;
    sideInsets[0] = leftInset;
    sideInsets[1] = rightInset;
    if (paddedView != null) {
      // Only the bottom padding absorbs an inset, for example a base of 24 plus 48 gives 72. The
      // side insets reach the sheet as margins through DialogPositioner instead.
      int bottom = basePaddingBottom + bottomInset;
      paddedView.setPadding(paddingLeft, paddingTop, paddingRight, bottom);
    }
    insetsCallback.run();
    // The insets are returned unconsumed, so child views still receive them.
    return insets;
  }
}
