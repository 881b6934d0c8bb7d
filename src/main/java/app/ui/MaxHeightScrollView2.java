/*
 * Caps the scroll view's measured height at 78% of the window height, and also at the parent's
 * offered size when there is one.
 */
package app.ui;

import android.content.Context;
import android.widget.ScrollView;

/** ScrollView that caps its height at a fraction of the available window height. */
public final class MaxHeightScrollView2 extends ScrollView {
  public final UiBuilder factory;

  public MaxHeightScrollView2(Context context, UiBuilder factory) {
    super(context);
    this.factory = factory;
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // With no host view this falls back to the window bounds or the display metrics.
    int parentHeight = ScreenUtils.getViewHeight(factory.context, null);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    // For example, a window 2000 tall gives 1560; if the parent offers 1200, the cap becomes 1200.
    int maxHeight = Math.max(1, Math.round(Math.max(1, parentHeight) * 0.78f));
    if (heightMode != MeasureSpec.UNSPECIFIED && heightSize > 0) {
      maxHeight = Math.max(1, Math.min(maxHeight, heightSize));
    }
    // AT_MOST lets short content wrap below the cap, even when the parent asked for an exact size.
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
