/*
 * Draws a turntable: a static record cached in an offscreen bitmap sized from the padded content
 * area, a rotating cover (a bitmap shader, or a placeholder clipped to a circle), a fixed hub, and
 * a tonearm whose swing follows playProgress. setPlaying animates playProgress and starts or stops
 * the spin animator, which is also gated by window attachment and visibility; detaching cancels
 * every animator and frees the cached bitmap. A horizontal drag shifts the disc by swipeOffset,
 * and release settles it back and either skips, reloads through the controller, or delivers a
 * click. onDraw calls renderDisc itself before reading discRadius, so the cache is rebuilt lazily
 * whenever the content size changes.
 */
package com.zalveria.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;

import com.zalveria.R;

/**
 * Vinyl record spinner drawn entirely on the canvas, with an optional
 * album-cover bitmap. A horizontal swipe skips to the next song or reloads
 * the current one.
 */
public final class VinylDiscView extends View {

    /**
     * Declares no methods; on swipe release the view casts the stored listener to ActivityCallback
     * to reach the controller, so any listener passed in must be of that type.
     */
    public interface OnSwipeListener {}

    /**
     * Density-scaled pixel distance a finger must move horizontally before a drag becomes a swipe.
     */
    public final int touchSlop;
    /**
     * Density-scaled pixels per second; release tests compare the horizontal velocity against
     * three times this value.
     */
    public final int minFlingVelocity;
    /**
     * Eight colors with null positions in the SweepGradient, so they are spaced evenly around the
     * circle and alternate dark and bright for the sheen.
     */
    public final int[] sweepColors;
    public final Drawable placeholderDrawable;

    /**
     * Holds the padded content size the bitmap was built for, not the bitmap's own square side; -1
     * marks the cache as invalid so the next renderDisc rebuilds it.
     */
    public Bitmap discBitmap;
    public int discBitmapWidth = -1;
    public int discBitmapHeight = -1;
    /**
     * Half the bitmap's side; onDraw subtracts it from the disc center to place the bitmap.
     */
    public float discBitmapCenter;
    /**
     * Radius computed by renderDisc; onDraw scales the cover, hub and tonearm from it.
     */
    public float discRadius;

    // Album-cover bitmap and the shader that paints it.
    public Bitmap coverBitmap;
    /**
     * Created by setCoverBitmap; onDraw replaces its local matrix each pass to fit and center the
     * cover.
     */
    public BitmapShader coverShader;

    // Paints are initialized once from resources, then reused by every drawing pass.
    public final Paint glassRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint groovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint armShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint armPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Matrix, paths and rect are reset and refilled on every draw instead of being allocated per
     * frame.
     */
    public final Matrix shaderMatrix = new Matrix();
    public final Path armPath = new Path();
    public final Path clipPath = new Path();
    public final RectF gripRect = new RectF();

    /**
     * Degrees in [0, 360), written by the spin animator and applied to the cover region only.
     */
    public float discAngle;
    // 0 = idle, 1 = full playing. Animated by setPlaying().
    public float playProgress;

    /**
     * Logical play state, kept even while the spin animator is stopped for a hidden or detached
     * view.
     */
    public boolean playing;
    public ValueAnimator spinAnimator;
    public ValueAnimator playAnimator;
    /**
     * Uptime base for the spin angle; shifted forward on each full revolution.
     */
    public long spinStartTime;

    // Swipe tracking state (single touch slot, finger-down → finger-up).
    public float downX;
    public float downY;
    /**
     * Horizontal pixel shift added to the disc center; the tonearm does not use it.
     */
    public float swipeOffset;
    public boolean swiping;
    public VelocityTracker velocityTracker;
    public ValueAnimator settleAnimator;

    /**
     * Receives clicks instead of View's own handler; onTouchEvent calls it on a release that never
     * became a swipe.
     */
    public View.OnClickListener clickListener;
    public OnSwipeListener swipeListener;

    public VinylDiscView(Context context) {
        super(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();

        // Resolve the palette once rather than calling getColor() on every drawing pass.
        int vinylRing = context.getColor(R.color.player_glass_fill);
        int vinylDeep = context.getColor(R.color.vinyl_deep);
        int vinylRim = context.getColor(R.color.vinyl_rim);
        int vinylGroove = context.getColor(R.color.vinyl_groove);
        int vinylSheenBright = context.getColor(R.color.vinyl_sheen_bright);
        int playerTrackBg = context.getColor(R.color.player_track_bg);
        int silverFrost = context.getColor(R.color.silver_frost);
        int playerBgBase = context.getColor(R.color.player_bg_base);
        int crystalShimmer = context.getColor(R.color.crystal_shimmer);
        int playerScrimBottom = context.getColor(R.color.player_scrim_bottom);

        sweepColors = new int[] {
                vinylDeep, vinylGroove, vinylSheenBright, vinylGroove,
                vinylDeep, vinylGroove, vinylSheenBright, vinylDeep
        };

        // Shown in place of the cover when no cover bitmap is set.
        placeholderDrawable = context.getDrawable(R.drawable.cover_placeholder);

        glassRingPaint.setColor(vinylRing);
        glassRingPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(vinylRim);
        rimPaint.setStyle(Paint.Style.FILL);
        groovePaint.setColor(vinylDeep);
        groovePaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(playerTrackBg);
        trackPaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(silverFrost);
        outlinePaint.setStyle(Paint.Style.STROKE);
        hubPaint.setColor(silverFrost);
        hubPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(playerBgBase);
        centerPaint.setStyle(Paint.Style.FILL);
        armShadowPaint.setColor(playerScrimBottom);
        armShadowPaint.setStyle(Paint.Style.STROKE);
        armShadowPaint.setStrokeCap(Paint.Cap.ROUND);
        armShadowPaint.setStrokeJoin(Paint.Join.ROUND);
        armPaint.setColor(silverFrost);
        armPaint.setStyle(Paint.Style.STROKE);
        armPaint.setStrokeCap(Paint.Cap.ROUND);
        armPaint.setStrokeJoin(Paint.Join.ROUND);
        headPaint.setColor(silverFrost);
        headPaint.setStyle(Paint.Style.FILL);
        gripPaint.setColor(crystalShimmer);
        gripPaint.setStyle(Paint.Style.FILL);

        // Marks the view clickable; the overridden onTouchEvent consumes every down, move, up and
        // cancel event itself.
        setClickable(true);
    }

    // Prerender the static record once for each stable view size; onDraw then
    // only has to blit the cached bitmap.
    public final void renderDisc(int width, int height) {
        // A collapsed content area drops the cache so no stale bitmap is drawn.
        if (width <= 0 || height <= 0) { releaseBitmap(); return; }
        // Reuses the cache when the content size is unchanged, which makes the per-frame call from
        // onDraw cheap.
        if (discBitmap != null && !discBitmap.isRecycled()
                && discBitmapWidth == width && discBitmapHeight == height) return;

        releaseBitmap();
        // The top reserve must match onDraw's formula. Example: width 1000, height 1200 gives
        // reserve min(144, 120) = 120, (1200 − 120) × 0.92 = 993.6, max = min(880, 993.6) = 880,
        // radius 440.
        float max = Math.min(width * 0.88f,
                (height - Math.min(height * 0.12f, 0.12f * width )) * 0.92f);
        float radius = Math.max(48f, max * 0.5f);
        float ringStroke = Math.max(4f, radius * 0.055f);
        // Continuing the example, ringStroke = 24.2, ceil(466.2) = 467, side 934, center 467; the
        // glass ring's outer edge, 440 + 10.89 + 12.1 = 462.99, fits inside. The 48 px minimum
        // radius can make the disc larger than the available space.
        int bitmapSize = Math.max(2, Math.round((float) Math.ceil(radius + ringStroke + 2f) * 2f));
        float center = bitmapSize * 0.5f;
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas offscreen = new Canvas(bitmap);

        glassRingPaint.setStrokeWidth(ringStroke);
        offscreen.drawCircle(center, center, radius + ringStroke * 0.45f, glassRingPaint);
        offscreen.drawCircle(center, center, radius, rimPaint);
        offscreen.drawCircle(center, center, radius * 0.945f, groovePaint);

        // A new gradient is built per render because its center depends on the bitmap size; alpha
        // 86 then dims the shaded sheen.
        sheenPaint.setShader(new SweepGradient(center, center, sweepColors, null));
        sheenPaint.setAlpha(86);
        offscreen.drawCircle(center, center, radius * 0.938f, sheenPaint);

        // Grooves run from 0.655R up to, but not including, 0.925R. For R = 440 the step is 9.68,
        // giving 13 rings from 288.2 to 404.36; indices 0, 3, 6, 9 and 12 draw at alpha 48, the
        // rest at 26.
        trackPaint.setStrokeWidth(Math.max(1f, radius * 0.0038f));
        float step = Math.max(2f, radius * 0.022f);
        int trackIndex = 0;
        for (float r = radius * 0.625f + radius * 0.03f; r < radius * 0.925f; r += step, trackIndex++) {
            trackPaint.setAlpha(trackIndex % 3 == 0 ? 48 : 26);
            offscreen.drawCircle(center, center, r, trackPaint);
        }

        // Fields are assigned only after drawing finishes, so the size check at the top stays
        // consistent with the cached bitmap.
        discBitmap = bitmap;
        discBitmapWidth = width;
        discBitmapHeight = height;
        discBitmapCenter = center;
        discRadius = radius;
    }

    /**
     * Resetting the size fields to -1 ensures the next renderDisc rebuilds even for the same
     * dimensions.
     */
    public final void releaseBitmap() {
        if (discBitmap != null) {
            if (!discBitmap.isRecycled()) discBitmap.recycle();
            discBitmap = null;
        }
        discBitmapWidth = -1;
        discBitmapHeight = -1;
    }

    /**
     * Animates swipeOffset from its current value to 0 over 180 ms, cancelling any earlier settle
     * so two animations never fight over the offset.
     */
    public final void settleSwipe() {
        if (settleAnimator != null) settleAnimator.cancel();
        settleAnimator = ValueAnimator.ofFloat(swipeOffset, 0f);
        settleAnimator.setDuration(180);
        settleAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        settleAnimator.addUpdateListener(animation -> {
            swipeOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        settleAnimator.start();
    }

    // Start the continuous spin animation. No-op if already running.
    public final void startSpin() {
        // The null guard makes repeated calls harmless; stopping code must null the field so the
        // spin can start again.
        if (spinAnimator != null) return;
        spinStartTime = SystemClock.uptimeMillis();
        spinAnimator = ValueAnimator.ofFloat(0f, 1f);
        spinAnimator.setDuration(1000);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        // The animator's own value is ignored and only provides frame ticks; the angle comes from
        // elapsed uptime at 20 s per turn, or 18° per second. Example: elapsed 25000 wraps to
        // 5000, spinStartTime moves forward accordingly, and the angle is 90°. Each start resets
        // the base, so the first frame after a restart draws angle 0.
        spinAnimator.addUpdateListener(animation -> {
            long elapsed = SystemClock.uptimeMillis() - spinStartTime;
            if (elapsed >= 20000L) {
                elapsed %= 20000L;
                spinStartTime = SystemClock.uptimeMillis() - elapsed;
            }
            discAngle = (elapsed / 20000f * 360f) % 360f;
            invalidate();
        });
        spinAnimator.start();
    }

    public float getDiscAngle() { return discAngle; }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes spinning only if play was requested and the view is visible.
        if (playing && getVisibility() == VISIBLE) startSpin();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Animators are nulled as well as cancelled so startSpin and setPlaying can recreate them
        // after reattachment; the bitmap is rebuilt by the next onDraw.
        if (spinAnimator != null) { spinAnimator.cancel(); spinAnimator = null; }
        if (playAnimator != null) { playAnimator.cancel(); playAnimator = null; }
        if (settleAnimator != null) { settleAnimator.cancel(); settleAnimator = null; }
        releaseBitmap();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Layout
        int cleanW = getWidth()  - getPaddingLeft() - getPaddingRight();
        int cleanH = getHeight() - getPaddingTop()  - getPaddingBottom();
        if (cleanW <= 0 || cleanH <= 0) return;
        renderDisc(cleanW, cleanH);
        // Space above the disc leaves room for the tonearm. Example: content 1000×1200 gives
        // reserve 120 and a center y of paddingTop + 120 + 540.
        float reserve = Math.min(cleanH * 0.12f, 0.12f * cleanW);
        float discR = discRadius;

        float discCx = getPaddingLeft() + cleanW * 0.5f;
        float discCy = getPaddingTop()  + reserve + (cleanH - reserve) * 0.5f;
        discCx += swipeOffset;

        // Cached non-rotating record, rim, inner groove, and sheen.
        if (discBitmap != null && !discBitmap.isRecycled())
            canvas.drawBitmap(discBitmap, discCx - discBitmapCenter,
                    discCy - discBitmapCenter, null);

        // Rotating artwork region
        canvas.save();
        // Only the cover and its outline rotate; the cached record is drawn before this and stays
        // fixed.
        canvas.rotate(discAngle, discCx, discCy);

        // The cover fills the area inside the grooves, which start 0.03R beyond it.
        float coverR = discR * 0.625f;
        if (coverBitmap != null && !coverBitmap.isRecycled() && coverShader != null) {
            // Center-crop scale: the larger ratio makes the shorter side span the diameter.
            // Example: a 500×300 cover with coverR 275 scales by max(1.1, 1.833) = 1.833, and the
            // overflow is cut off by the circle.
            float bodyScale = Math.max((coverR * 2f) / coverBitmap.getWidth(),
                    (coverR * 2f) / coverBitmap.getHeight());
            shaderMatrix.reset();
            shaderMatrix.setScale(bodyScale, bodyScale);
            shaderMatrix.postTranslate(
                    discCx - coverBitmap.getWidth()  * bodyScale * 0.5f,
                    discCy - coverBitmap.getHeight() * bodyScale * 0.5f);
            // The shader maps in canvas coordinates, so the rotation applied above spins the image
            // with the disc.
            coverShader.setLocalMatrix(shaderMatrix);
            canvas.drawCircle(discCx, discCy, coverR, coverPaint);
        } else if (placeholderDrawable != null) {
            int saveCount = canvas.save();
            // Non-finite or non-positive radii fall back to 1 so setBounds still gets a valid
            // square.
            int vinylCoverRadiusInt = Float.isFinite(coverR) && coverR > 0f ? Math.max(1, Math.round(coverR)) : 1;
            int cx = Math.round(discCx);
            int cy = Math.round(discCy);
            clipPath.reset();
            clipPath.addCircle(discCx, discCy, coverR, Path.Direction.CW);
            // The placeholder is square, so it is clipped to the cover circle inside its own save
            // level.
            canvas.clipPath(clipPath);
            placeholderDrawable.setBounds(cx - vinylCoverRadiusInt, cy - vinylCoverRadiusInt, cx + vinylCoverRadiusInt, cy + vinylCoverRadiusInt);
            placeholderDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        outlinePaint.setStrokeWidth(Math.max(2f, discR * 0.015f));
        outlinePaint.setAlpha(140);
        canvas.drawCircle(discCx, discCy, coverR, outlinePaint);

        // Ends the rotation so the hub and tonearm are drawn upright.
        canvas.restore();

        // Center hub (fixed, not rotated)
        float hubR = Math.max(8f, discR * 0.085f);
        float centerR = Math.max(4f, discR * 0.036f);
        hubPaint.setAlpha(210);
        canvas.drawCircle(discCx, discCy, hubR, hubPaint);
        canvas.drawCircle(discCx, discCy, centerR, centerPaint);

        // Tonearm pivot
        float pivotX = getPaddingLeft() + cleanW * 0.5f + discR * 0.16f;
        // The pivot sits 0.16R right of the unshifted center and 0.18R above the disc top, but
        // never closer than 14 px to the top padding.
        float pivotY = Math.max(getPaddingTop() + 14f, discCy - discR - discR * 0.18f);
        float headR = Math.max(8f, discR * 0.075f);

        // The tonearm rotates around its pivot; playProgress swings it onto the record.
        float progressAngle = playProgress * 34f + -32f;

        canvas.save();
        canvas.rotate(progressAngle, pivotX, pivotY);

        float tipX = pivotX + discR * 0.11f;
        float tipY = pivotY + discR * 0.72f;
        armPath.reset();
        armPath.moveTo(pivotX - discR * 0.06f, pivotY - discR * 0.11f);
        armPath.lineTo(pivotX + discR * 0.22f, pivotY + discR * 0.44f);
        armPath.lineTo(tipX, tipY);

        float armStroke = Math.max(3f, discR * 0.021f);
        // The shadow is drawn first, 2.5 px wider, so it shows as an edge around the arm stroke.
        armShadowPaint.setStrokeWidth(armStroke + 2.5f);
        armShadowPaint.setAlpha(85);
        canvas.drawPath(armPath, armShadowPaint);
        armPaint.setStrokeWidth(armStroke);
        armPaint.setAlpha(240);
        canvas.drawPath(armPath, armPaint);

        // Needle grip at the cartridge end.
        canvas.save();
        canvas.translate(tipX, tipY);
        canvas.rotate(18f);
        float gripW = Math.max(8f, discR * 0.062f);
        float gripH = Math.max(14f, discR * 0.105f);
        gripRect.set(-gripW * 0.5f, -gripH * 0.25f, gripW * 0.5f, gripH * 0.75f);
        canvas.drawRoundRect(gripRect, gripW * 0.28f, gripW * 0.28f, gripPaint);
        canvas.restore();
        canvas.restore();

        // Pivot
        headPaint.setAlpha(240);
        canvas.drawCircle(pivotX, pivotY, headR * 0.88f, headPaint);
        centerPaint.setAlpha(225);
        canvas.drawCircle(pivotX, pivotY, headR * 0.36f, centerPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int cleanW = w - getPaddingLeft() - getPaddingRight();
        int cleanH = h - getPaddingTop()  - getPaddingBottom();
        // Prebuilds the disc at layout time so the first frame does not pay for rendering.
        if (cleanW > 0 && cleanH > 0) renderDisc(cleanW, cleanH);
        else releaseBitmap();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running settle and restarts tracking from zero; returning
                // true keeps the move and up events coming.
                if (settleAnimator != null) { settleAnimator.cancel(); settleAnimator = null; }
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                swipeOffset = 0f;
                if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
                else velocityTracker.clear();
                velocityTracker.addMovement(event);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) velocityTracker.addMovement(event);
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Only enter swipe mode if horizontal movement exceeds touch slop
                // AND dominates vertical movement (guards against vertical scrolls).
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    // Stops scrolling parents from taking the gesture mid-swipe.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    // Clamp to 25% of view width; apply 0.6 resistance so the disc
                    // doesn't feel "thrown away" — it tracks the finger.
                    float maxSwipe = Math.max(40f, getWidth() * 0.25f);
                    // Example: width 1000 gives maxSwipe 250; dx 300 moves the disc 180 and dx 500
                    // is clamped to 250.
                    swipeOffset = Math.max(-maxSwipe, Math.min(maxSwipe, dx * 0.6f));
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                dx = event.getX() - downX;
                float vx = 0f;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    // Velocity is in pixels per second; the tracker is recycled here, so a later
                    // event starts a fresh one.
                    velocityTracker.computeCurrentVelocity(1000);
                    vx = velocityTracker.getXVelocity();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                if (swiping) {
                    // Decisions use the raw finger distance, not the damped offset. Example: width
                    // 1000 and slop 24 give a threshold of max(72, 160) = 160. Left means next and
                    // right means reload; when both tests hold, next wins.
                    float threshold = Math.max(touchSlop * 3f, getWidth() * 0.16f);
                    boolean next   = dx < -threshold || vx < -minFlingVelocity * 3f;
                    boolean reload = dx > threshold  || vx > minFlingVelocity * 3f;
                    if (next) {
                        settleSwipe();
                        if (swipeListener != null) {
                            // Does nothing if the activity has no controller yet; an early skip is
                            // reported before advancing.
                            MusicPlayerController c = ((ActivityCallback) swipeListener).activity.controller;
                            if (c != null) {
                                c.reportEarlySkip();
                                c.playNextTrack(false);
                            }
                        }
                    } else if (reload) {
                        settleSwipe();
                        if (swipeListener != null) {
                            MusicPlayerController c = ((ActivityCallback) swipeListener).activity.controller;
                            if (c != null) c.reloadCurrent();
                        }
                    } else {
                        // A swipe that is too short and too slow just springs back.
                        settleSwipe();
                    }
                } else if (clickListener != null) {
                    clickListener.onClick(this);
                }
                swiping = false;
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture springs back and never triggers a click or track change.
                if (velocityTracker != null) { velocityTracker.recycle(); velocityTracker = null; }
                swiping = false;
                settleSwipe();
                return true;
        }
        // Other actions, such as additional pointers, go to View's default handling.
        return super.onTouchEvent(event);
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Stop the spin animator while the view is hidden so an invisible
        // spinner doesn't burn CPU. The logical `playing` flag is left as is.
        if (visibility == VISIBLE && playing && isAttachedToWindow()) {
            startSpin();
        } else if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
    }

    public void setCoverBitmap(Bitmap bitmap) {
        // Setting the same reference again does nothing, so no new shader is built.
        if (coverBitmap == bitmap) return;
        coverBitmap = bitmap;
        // A null or recycled bitmap clears the shader, and onDraw then falls back to the
        // placeholder.
        if (bitmap != null && !bitmap.isRecycled()) {
            coverShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            coverPaint.setShader(coverShader);
        } else {
            coverShader = null;
            coverPaint.setShader(null);
        }
        invalidate();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Deliberately not passed to super; clicks are delivered only from onTouchEvent.
        clickListener = l;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    public void setPlaying(boolean p) {
        // Repeating the current state keeps an in-flight tonearm swing from restarting.
        if (playing == p) return;
        playing = p;
        float target = p ? 1f : 0f;
        if (playAnimator != null) playAnimator.cancel();
        // Starts from the current playProgress, so reversing mid-swing continues smoothly; pausing
        // at 0.6 animates 0.6 to 0 over 280 ms.
        playAnimator = ValueAnimator.ofFloat(playProgress, target);
        playAnimator.setDuration(280);
        playAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        playAnimator.addUpdateListener(animation -> {
            playProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        playAnimator.start();
        // Skip starting the spin animator if the view isn't on-screen — we
        // still animate `playProgress` so onDraw renders the correct idle
        // frame, but the spin loop won't run until the view is visible.
        if (p && isAttachedToWindow() && getVisibility() == VISIBLE) {
            startSpin();
        } else if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
    }
}
