package app.ui;

import android.content.Context;
import android.widget.ImageView;

public final class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Unless both specs are exact, the drawable is ignored. An exact side keeps its size, a
        // non-exact width measures 0, and a non-exact height follows the width.
        int width = resolveSize(0, widthMeasureSpec);
        int height = resolveSize(width, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
