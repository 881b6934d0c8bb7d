/*
 * ScrollView whose height is capped at 56% of the value from ScreenUtils.getViewHeight, while the
 * width spec passes through unchanged.
 */
package app.ui;

import android.content.Context;
import android.widget.ScrollView;

public final class MaxHeightScrollView extends ScrollView {
    public final UiBuilder themeHelper;

    public MaxHeightScrollView(Context context, UiBuilder themeHelper) {
        super(context);
        this.themeHelper = themeHelper;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenHeight = ScreenUtils.getViewHeight(themeHelper.context, null);
        // Clamped to at least 1 px before and after scaling; a height of 2000 gives an AT_MOST
        // limit of 1120, so shorter content keeps its own height.
        int maxHeight = Math.round(Math.max(1, screenHeight) * 0.56f);
        int maxHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(1, maxHeight), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, maxHeightSpec);
    }
}
