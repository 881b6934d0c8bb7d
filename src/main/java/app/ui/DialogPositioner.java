/*
 * Keeps a dialog's sheet pinned bottom-centre inside its container, sized to the screen's sheet
 * width and to maxHeight, each clamped to the room left after the insets. The side insets and top
 * inset arrive through one-element arrays shared with InsetsPaddingListener, which writes them and
 * then calls run(). Each run recomputes width, height, gravity and margins, and writes them back
 * only when one of them differs.
 */
package app.ui;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Runnable that positions and sizes the dialog sheet, applying the max width and max height. */
public final class DialogPositioner implements Runnable {
  public final Dialog dialog;
  public final View sheet;
  public final UiBuilder factory;
  public final FrameLayout container;
  public final int[] sideInsets;
  public final int[] topInset;
  public final int maxHeight;

  public DialogPositioner(Dialog dialog, LinearLayout sheet, int[] sideInsets, UiBuilder factory, FrameLayout container, int[] topInset, int maxHeight) {
    this.dialog = dialog;
    this.sheet = sheet;
    this.sideInsets = sideInsets;
    this.factory = factory;
    this.container = container;
    this.topInset = topInset;
    this.maxHeight = maxHeight;
  }

  @Override
  public void run() {
    // A dismissed dialog gets no layout changes.
    if (!dialog.isShowing()) return;
    final View contentView = sheet;
    ViewGroup.LayoutParams layout = contentView.getLayoutParams();
    // Only FrameLayout params are adjusted; with any other params type the sheet is left as it is.
    if (layout instanceof FrameLayout.LayoutParams) {
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout;
      int insetLeft = sideInsets[0];
      int insetRight = sideInsets[1];
      // On screens that are not wide this is MATCH_PARENT, which is negative, so the clamp below
      // is skipped and the sheet keeps full width.
      int nextWidth = ScreenUtils.getSheetWidth(factory.context, container);
      // Before the container is laid out its width is 0, so availableWidth is 0 and no clamp
      // applies. For example, width 1000 with insets 40 and 60 gives 900, so a sheet width of 1200
      // becomes 900.
      int availableWidth =
              container.getWidth() > 0
                      ? Math.max(1, container.getWidth() - insetLeft - insetRight) : 0;
      if (nextWidth > 0 && availableWidth > 0) {
        nextWidth = Math.min(nextWidth, availableWidth);
      }
      int availableHeight =
              container.getHeight() <= 0
                      ? 0 : Math.max(1, container.getHeight() - Math.max(0, topInset[0]));
      // A maxHeight of zero or less, such as MATCH_PARENT or WRAP_CONTENT, is kept unchanged. A
      // positive value is clamped: container height 2000 with top inset 80 leaves 1920, so 2400
      // becomes 1920.
      int nextHeight = maxHeight;
      if (nextHeight > 0 && availableHeight > 0) {
        nextHeight = Math.max(1, Math.min(nextHeight, availableHeight));
      }
      // Comparing all six fields means a repeat call with unchanged insets requests no new layout.
      if (params.width != nextWidth
              || params.height != nextHeight
              || params.gravity != (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)
              || params.topMargin != topInset[0]
              || params.leftMargin != insetLeft
              || params.rightMargin != insetRight) {
        params.width = nextWidth;
        params.height = nextHeight;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.topMargin = topInset[0];
        params.leftMargin = insetLeft;
        params.rightMargin = insetRight;
        contentView.setLayoutParams(params);
      }
    }
  }
}
