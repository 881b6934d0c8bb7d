/*
 * FrameLayout that limits its content width to maxWidth pixels, not counting padding, while still
 * reporting the parent's full width when the parent fixes it exactly.
 */
package app.ui;

import android.content.Context;
import android.widget.FrameLayout;

public final class MaxWidthFrameLayout extends FrameLayout {
    public final int maxWidth;

    public MaxWidthFrameLayout(Context context, int maxWidth) {
        super(context);
        this.maxWidth = maxWidth;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentMode = MeasureSpec.getMode(widthMeasureSpec);
        int parentSize = MeasureSpec.getSize(widthMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int availableWidth = Math.max(0, parentSize - horizontalPadding);
        // Content width to use: maxWidth when no space is known, all available space when maxWidth
        // is not positive, else the smaller; parent 1000, padding 40, maxWidth 600 gives 600.
        int targetWidth = availableWidth <= 0 ? Math.max(0, maxWidth) : maxWidth <= 0 ? availableWidth : Math.min(availableWidth, maxWidth);
        if (parentMode == MeasureSpec.UNSPECIFIED || maxWidth <= 0 || targetWidth >= availableWidth) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int exactWidthSpec = MeasureSpec.makeMeasureSpec(targetWidth + horizontalPadding, parentMode);
        super.onMeasure(exactWidthSpec, heightMeasureSpec);
        // Under EXACTLY the view itself still reports the parent's width, 1000, while its children
        // were measured against 640.
        if (parentMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(parentSize, getMeasuredHeight());
        }
    }
}
