/*
 * Wraps a scrolling child and turns a downward drag, begun while the child is at its top, into a
 * refresh request. onInterceptTouchEvent decides once per gesture whether to take it over.
 * onTouchEvent moves and rotates the floating indicator with the finger and, on release, calls
 * onRefresh if the pull was long enough. requestDisallowInterceptTouchEvent keeps the child from
 * blocking that decision. setRefreshing shows the indicator and spins it in a loop until
 * refreshing is turned off.
 */
package app.ui;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalveria.R;

public final class PullToRefreshLayout extends FrameLayout
{
    public final View contentView;

    public final Runnable onRefresh;

    public final FrameLayout indicatorContainer;

    public final ImageView spinner;

    public final UiBuilder builder;

    /**
     * Start point of the current gesture; the pull distance is measured from downY.
     */
    public float downX;
    public float downY;

    /**
     * dragging means this layout owns the gesture, and blocked means a sideways move handed the
     * gesture to the child. Both reset on each ACTION_DOWN.
     */
    public boolean dragging;
    public boolean blocked;
    public boolean refreshing;

    public int headerInset;

    public PullToRefreshLayout(UiBuilder builder, ViewGroup content, Runnable onRefresh)
    {
        super(builder.context);
        this.builder = builder;
        this.contentView = content;
        this.onRefresh = onRefresh;
        // The content is added first, so the indicator added later draws above it.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorContainer = new FrameLayout(builder.context);
        indicatorContainer.setBackground(builder.strokedBackground(R.color.card, R.color.outline_soft, R.dimen.radius_pill));
        indicatorContainer.setElevation(builder.dimension(R.dimen.elevation_floating));
        // Hidden until a pull or a refresh makes it visible.
        indicatorContainer.setVisibility(GONE);
        spinner = new ImageView(builder.context);
        spinner.setImageResource(R.drawable.frost_crystal);
        int indicatorSize = builder.dimension(R.dimen.icon_lg);
        indicatorContainer.addView(spinner, new FrameLayout.LayoutParams(indicatorSize, indicatorSize, Gravity.CENTER));
        int size = builder.dimension(R.dimen.touch_min);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = builder.dimension(R.dimen.space_sm);
        addView(indicatorContainer, params);
    }

    /**
     * Negative insets count as 0, and an unchanged value does nothing. Otherwise the indicator's
     * top margin becomes space_sm plus the inset, so it sits below a header.
     */
    public void setHeaderInset(int inset)
    {
        int clamped = Math.max(0, inset);
        if (headerInset == clamped)
        {
            return;
        }
        headerInset = clamped;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicatorContainer.getLayoutParams();
        params.topMargin = builder.dimension(R.dimen.space_sm) + headerInset;
        indicatorContainer.setLayoutParams(params);
    }

    public void setRefreshing(boolean refreshing)
    {
        this.refreshing = refreshing;
        // Cancelling first stops any running spin before the visibility reset and a new loop.
        spinner.animate().cancel();
        indicatorContainer.setVisibility(refreshing ? VISIBLE : GONE);
        indicatorContainer.setTranslationY(0f);
        if (refreshing)
        {
            startSpinning();
        }
    }

    /**
     * Stops the spin loop but leaves the indicator's visibility unchanged.
     */
    public void cancelRefresh()
    {
        refreshing = false;
        spinner.animate().cancel();
    }

    /**
     * Each 360° turn starts the next one when it ends; the chain stops once refreshing is false.
     */
    public void startSpinning()
    {
        if (!refreshing)
        {
            return;
        }
        spinner.animate().rotationBy(360f).setDuration(900L).withEndAction(this::startSpinning).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
            blocked = false;
        }
        else if (action == MotionEvent.ACTION_MOVE && !dragging && !blocked)
        {
            float dx = Math.abs(event.getX() - downX);
            float dy = event.getY() - downY;
            float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // A sideways move larger than the vertical one blocks the pull for the rest of this
            // gesture.
            if (dx > touchSlop && dx > Math.abs(dy))
            {
                blocked = true;
                return false;
            }
            // Only a downward move past the touch slop counts, and only when no refresh is running
            // and the content cannot scroll further up.
            if (!refreshing && (contentView == null || !contentView.canScrollVertically(-1)) && dy > touchSlop)
            {
                dragging = true;
                return true;
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!dragging)
        {
            return super.onTouchEvent(event);
        }
        // Upward motion counts as no pull. The indicator follows at 40% of the finger distance,
        // capped at space_xl, and turns 1.8° per pixel. A 100 px pull moves it 40 px (if under the
        // cap) and rotates it 180°.
        float pull = Math.max(0f, event.getY() - downY);
        indicatorContainer.setVisibility(VISIBLE);
        indicatorContainer.setTranslationY(Math.min(builder.dimension(R.dimen.space_xl), pull * 0.4f));
        spinner.setRotation(pull * 1.8f);
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            dragging = false;
            indicatorContainer.animate().translationY(0f).setDuration(150).start();
            // A release at least touch_min below the start runs the refresh and leaves the
            // indicator showing; a shorter pull hides it.
            if (pull >= builder.dimension(R.dimen.touch_min) && onRefresh != null)
            {
                onRefresh.run();
            }
            else
            {
                indicatorContainer.setVisibility(GONE);
            }
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
        {
            dragging = false;
            indicatorContainer.setVisibility(GONE);
        }
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
        // Keep intercepting while the content is at its top so a pull can still start.
        if (disallowIntercept && !refreshing && !blocked && (contentView == null || !contentView.canScrollVertically(-1)))
        {
            // Once the gesture is blocked, a refresh is running, or the content has scrolled, the
            // request passes through to the normal handling.
            return;
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
