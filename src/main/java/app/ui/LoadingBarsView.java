/*
 * Draws three rounded bars standing on the bottom edge. While active they rise and fall out of
 * step; otherwise they sit at fixed heights. The animator runs only while the view is active,
 * attached and visible. setActive, attach, detach and visibility changes each start or cancel it,
 * and every animation frame stores the phase and redraws.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.zalveria.R;

public final class LoadingBarsView extends View
{
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF barRect = new RectF();
    public ValueAnimator animator;
    /**
     * Animation angle in radians, from 0 to 2π, updated each frame.
     */
    public float phase;
    public boolean active;

    public LoadingBarsView(Context context)
    {
        super(context);
        barPaint.setColor(context.getColor(R.color.accent));
        barPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * A repeated call with the same value does nothing. Turning the view off cancels the animator
     * and redraws the bars at their resting heights.
     */
    public void setActive(boolean active)
    {
        if (this.active == active)
        {
            return;
        }
        this.active = active;
        if (active && isAttachedToWindow() && getVisibility() == VISIBLE)
        {
            startAnimation();
        }
        else if (animator != null)
        {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    public void setBarColor(int color)
    {
        barPaint.setColor(color);
        invalidate();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (active && getVisibility() == VISIBLE)
        {
            startAnimation();
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        if (animator != null)
        {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && active && isAttachedToWindow())
        {
            startAnimation();
        }
        else if (animator != null)
        {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int contentWidth = getWidth() - horizontalPadding;
        int contentHeight = getHeight() - verticalPadding;
        if (contentWidth <= 0 || contentHeight <= 0)
        {
            return;
        }

        // Each bar is a fifth of the width and the two gaps share the rest, so a 50 px width gives
        // 10 px bars starting at 0, 20 and 40.
        float barWidth = Math.max(2f, contentWidth / 5f);
        float gap = (contentWidth - barWidth * 3f) / 2f;
        float startX = getPaddingLeft();
        float baseY = getHeight() - getPaddingBottom();
        float radius = barWidth / 2f;
        float[] baseHeights = {0.45f, 0.85f, 0.6f};
        // Offsets about a third of a cycle apart keep the three bars out of phase.
        float[] phaseOffsets = {0f, 2.1f, 4.2f};
        for (int index = 0; index < 3; index++)
        {
            // While active, each height swings between 25% and 97% of the content height.
            float normalizedHeight = active
                    ? 0.25f + 0.72f * (0.5f + 0.5f * (float) Math.sin(phase + phaseOffsets[index]))
                    : baseHeights[index];
            // A bar is never shorter than its width, so rounding the corners by half the width
            // always gives a full pill shape.
            float barHeight = Math.max(barWidth, contentHeight * normalizedHeight);
            float left = startX + index * (barWidth + gap);
            barRect.set(left, baseY - barHeight, left + barWidth, baseY);
            canvas.drawRoundRect(barRect, radius, radius, barPaint);
        }
    }

    /**
     * Does nothing when an animator already exists, so the several callbacks that start it never
     * create a second one.
     */
    public void startAnimation()
    {
        if (animator != null)
        {
            return;
        }
        // One sine cycle every 900 ms, repeated until cancelled; the linear interpolator keeps the
        // motion even.
        animator = ValueAnimator.ofFloat(0f, (float) (Math.PI * 2d));
        animator.setDuration(900L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }
}
