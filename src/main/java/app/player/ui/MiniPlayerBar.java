/*
 * Shows the current track in a bottom bar with a spinning cover disc, a title and subtitle, a play
 * button ringed by progress, and a queue icon. While attached to a window, the bar registers
 * itself as a ResolveCallback on the MusicPlayerController held in controller. onResult then
 * updates text, icon, animations and cover, and onProgress feeds the ring. Horizontal swipes are
 * claimed in onInterceptTouchEvent and acted on in onTouchEvent; the two share downX, downY and
 * swiping. Both nested views start their animators only when asked to spin while attached and
 * visible, and they cancel them on detach.
 */
package app.player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.playback.PlaybackController;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;
import app.roam.AnimatorUpdateDispatcher;
import app.roam.ClickHandler;
import app.roam.ResultConsumer;
import app.ui.UiBuilder;

import com.zalveria.R;
import com.zalveria.player.CoverArt;
import com.zalveria.player.MusicPlayerController;

public final class MiniPlayerBar extends FrameLayout implements ResolveCallback {

    public final UiBuilder uiFactory;
    public final CoverDiscView discView;
    public final TextView titleView;
    public final TextView artistView;
    public final PlayProgressButton playButton;
    /**
     * Platform touch slop in pixels. Swipe detection multiplies it by 1.5 to start intercepting
     * and by 3 to act on release.
     */
    public final int touchSlop;

    /**
     * Must be assigned before the bar is attached. onAttachedToWindow is the only place the
     * listener is registered, so a later assignment takes effect only at the next attach. It is
     * cast to MusicPlayerController wherever it is used.
     */
    public PlaybackController controller;
    public Runnable action;
    /**
     * Keeps the listener from being added or removed twice across repeated attach and detach
     * calls.
     */
    public boolean attachedToPlayer;
    public float downX;
    public float downY;
    /**
     * Set only once a move passes the horizontal-swipe test. While it is false, onTouchEvent
     * defers to the normal click handling.
     */
    public boolean swiping;
    // Deduped cover loading: only re-decode when the artwork URL changes.
    public String loadedCoverUrl = "";

    /**
     * The bar starts GONE, and onResult makes it visible once a track is present. The row, not the
     * outer frame, carries the ripple and the click handler. Taps on the disc or the text area
     * therefore reach the row, while the play and queue buttons handle their own clicks.
     */
    public MiniPlayerBar(Context context, UiBuilder uiFactory) {
        super(context);
        this.uiFactory = uiFactory;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(uiFactory.color(R.color.card));
        setVisibility(GONE);

        ViewGroup content = uiFactory.verticalColumn();
        content.addView(uiFactory.hairline());

        LinearLayout row = uiFactory.horizontalRow();
        row.setMinimumHeight(uiFactory.dimension(R.dimen.mini_player_height));
        uiFactory.setPaddingRes(row, R.dimen.space_md, R.dimen.space_xs);
        row.setBackground(
            uiFactory.rippleBackground(
                uiFactory.roundedBackground(R.color.card, R.dimen.radius_xs)
            )
        );
        discView = new CoverDiscView(context);
        int coverSize = uiFactory.dimension(R.dimen.mini_vinyl_size);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(coverSize, coverSize);
        coverParams.rightMargin = uiFactory.dimension(R.dimen.space_12);
        row.addView(discView, coverParams);

        ViewGroup textColumn = uiFactory.verticalColumn();
        titleView = uiFactory.styledText("", R.dimen.text_body, R.color.text_primary);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(titleView);
        artistView = uiFactory.styledText("", R.dimen.text_micro, R.color.text_secondary);
        artistView.setSingleLine(true);
        artistView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams artistParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        artistParams.topMargin = uiFactory.dimension(R.dimen.space_xxs);
        textColumn.addView(artistView, artistParams);
        // Zero width with weight 1 gives the text column whatever space is left after the disc and
        // the two fixed touch_min squares. Long titles then ellipsize instead of pushing the
        // buttons out of the row.
        row.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Circular play/pause button with an elapsed-progress ring drawn behind the glyph, so
        // playback progress is conveyed by the button itself.
        playButton = new PlayProgressButton(context, uiFactory, new PlaybackTask(this, 0));
        int touchMin = uiFactory.dimension(R.dimen.touch_min);
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(touchMin, touchMin);
        playParams.leftMargin = uiFactory.dimension(R.dimen.space_xs);
        row.addView(playButton, playParams);

        ImageView queue = uiFactory.backIcon(R.drawable.ic_queue, R.string.player_queue, new PlaybackTask(this, 1));
        LinearLayout.LayoutParams queueParams = new LinearLayout.LayoutParams(touchMin, touchMin);
        queueParams.leftMargin = uiFactory.dimension(R.dimen.space_xxs);
        row.addView(queue, queueParams);

        content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));

        row.setOnClickListener(new ClickHandler(2, this));
    }

    /**
     * Turns position over duration into a fraction from 0 to 1, giving 0 when duration is zero or
     * negative. The ring is redrawn only when that fraction moved by more than 0.002, which is
     * under one degree of arc. For example, 30000 of 120000 ms gives 0.25; a next tick at 30100 ms
     * gives about 0.2508, a change of 0.0008, so the ring is left as drawn.
     */
    public void setProgress(long positionMs, long durationMs) {
        float progress = durationMs > 0 ? Math.max(0f, Math.min(1f, positionMs / (float) durationMs)) : 0f;
        PlayProgressButton button = playButton;
        float clamped = Math.max(0f, Math.min(1f, progress));
        if (Math.abs(button.progress - clamped) > 0.002f) {
            button.progress = clamped;
            button.invalidate();
        }
    }

    @Override
    public void onProgress(long positionMs, long durationMs) {
        setProgress(positionMs, durationMs);
    }

    @Override
    public void onResult(ResolveResult state) {
        // A null state, or a state without a track, hides the bar and stops both animators because
        // nothing is left to show.
        if (state == null || state.track == null) {
            setVisibility(GONE);
            discView.setSpinning(false);
            playButton.setPlaying(false);
            return;
        }
        setVisibility(VISIBLE);
        // title must be non-null, since isEmpty is called on it; an empty title shows the
        // unknown-title string.
        titleView.setText(state.track.title.isEmpty() ? uiFactory.context.getString(R.string.player_title_unknown) : state.track.title);
        // Subtitle priority is as follows. The buffering text in accent colour wins when crossfade
        // is set. Next comes an error message when result reports failure and shuffle is false.
        // Otherwise the artist is shown, falling back to the album and then to the unknown-artist
        // string. Because of the trimming, an artist made only of spaces counts as empty.
        if (state.crossfade) {
            artistView.setText(R.string.player_buffering);
            artistView.setTextColor(uiFactory.color(R.color.accent));
        } else if (state.result != null && !state.result.isSuccess() && !state.shuffle) {
            artistView.setText(UiBuilder.errorMessage(uiFactory.context, state.result));
            artistView.setTextColor(uiFactory.color(R.color.error));
        } else {
            String subtitle = state.track.artist == null ? "" : state.track.artist.trim();
            if (subtitle.isEmpty()) {
                subtitle = state.track.album == null ? "" : state.track.album.trim();
            }
            artistView.setText(subtitle.isEmpty() ? uiFactory.context.getString(R.string.player_artist_unknown) : subtitle);
            artistView.setTextColor(uiFactory.color(R.color.text_secondary));
        }
        // Icon follows the playing flag; the ring spins while buffering.
        playButton.updateIcon(state.shuffle);
        playButton.setPlaying(state.crossfade);
        // Disc spin follows playback, not buffering.
        discView.setSpinning(state.shuffle);
        setProgress(state.positionMs, state.bufferedMs);
        // A null cover URL becomes an empty string, so it compares equal to the initial
        // loadedCoverUrl and to earlier empty values. Only a change of URL clears the disc or
        // starts an async load, and the URL is handed to the consumer along with the bar.
        String coverUrl = state.track.coverUrl != null ? state.track.coverUrl : "";
        if (!coverUrl.equals(loadedCoverUrl)) {
            // Stored before the load completes, so further results for the same track do not start
            // duplicate loads while one is pending.
            loadedCoverUrl = coverUrl;
            if (coverUrl.isEmpty()) { discView.setCover(null); }
            else { CoverArt.loadImageAsync(getContext(), coverUrl, new ResultConsumer(this, coverUrl, 2)); }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (controller != null && !attachedToPlayer) {
            ((MusicPlayerController) controller).addListener(this);
            attachedToPlayer = true;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters the listener and stops both animators so no callbacks or animation frames
        // reach a detached view. The spinning and playing flags are cleared as well, so the next
        // onResult has to turn them back on.
        if (controller != null && attachedToPlayer) {
            ((MusicPlayerController) controller).removeListener(this);
            attachedToPlayer = false;
        }
        discView.setSpinning(false);
        playButton.setPlaying(false);
        super.onDetachedFromWindow();
    }

    // A horizontal swipe on the bar changes tracks; other gestures pass through.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // ACTION_DOWN is never intercepted, so the play button, the queue icon and the row still
        // receive ordinary taps.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                // A move is taken over when horizontal travel exceeds 1.5 slops and is more than
                // 1.4 times the vertical travel. With a slop of 8 px, dx 15 and dy 6 passes (15 >
                // 12 and 15 > 8.4), while dx 15 and dy 12 fails (15 < 16.8).
                if (dx > touchSlop * 1.5f && dx > dy * 1.4f) {
                    swiping = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures not claimed as a swipe go to the default handling; once a gesture is claimed,
        // every one of its events is consumed here.
        if (!swiping) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                swiping = false;
                // On release, the signed travel from downX must exceed three slops, which is 24 px
                // at a slop of 8. A leftward swipe calls reportEarlySkip and then
                // playNextTrack(false), and a rightward one calls reloadCurrent. Shorter swipes,
                // or a missing controller, end with nothing done.
                if (controller != null && Math.abs(dx) > touchSlop * 3f) {
                    if (dx < 0) {
                        MusicPlayerController player = (MusicPlayerController) controller;
                        player.reportEarlySkip();
                        player.playNextTrack(false);
                    }
                    else { ((MusicPlayerController) controller).reloadCurrent(); }
                }
                return true;
            // A cancelled gesture drops the swipe without acting on it.
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                return true;
            default:
                return true;
        }
    }

    // Vinyl disc: outer rim, the rotating cover (or placeholder) circle and a center hole.
    public static final class CoverDiscView extends View {
        public final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Reused on every frame to scale and centre the cover inside its circle, so drawing
         * allocates nothing.
         */
        public final Matrix shaderMatrix = new Matrix();
        public final Path clipPath = new Path();
        public final Drawable placeholder;
        public Bitmap coverBitmap;
        public BitmapShader coverShader;
        /**
         * Angle in degrees applied around the centre in onDraw before the cover is drawn. The
         * cover shader and the placeholder turn with it; the rim is drawn before the rotation and
         * the spindle hole after it is undone.
         */
        public float rotation;
        public boolean spinning;
        public android.animation.ValueAnimator spinAnimator;
        public long spinStartTime;

        public CoverDiscView(Context context) {
            super(context);
            rimPaint.setColor(context.getColor(R.color.vinyl_rim));
            rimPaint.setStyle(Paint.Style.FILL);
            centerPaint.setColor(context.getColor(R.color.card));
            centerPaint.setStyle(Paint.Style.FILL);
            placeholder = context.getDrawable(R.drawable.cover_placeholder);
        }

        /**
         * A null or recycled bitmap clears the shader, which makes onDraw fall back to the
         * placeholder. Otherwise a clamped BitmapShader is built once here, and only its local
         * matrix changes per frame.
         */
        public void setCover(Bitmap bitmap) {
            coverBitmap = bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                coverShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                coverPaint.setShader(coverShader);
            } else {
                coverShader = null;
                coverPaint.setShader(null);
            }
            invalidate();
        }

        /**
         * Repeated values are ignored. Turning spinning on while detached or not visible only
         * records the flag, and onAttachedToWindow starts the animator later. Turning it off
         * cancels the animator and drops it.
         */
        public void setSpinning(boolean spinning) {
            if (this.spinning == spinning) return;
            this.spinning = spinning;
            if (spinning && isAttachedToWindow() && getVisibility() == VISIBLE) {
                startSpin();
            } else if (spinAnimator != null) {
                spinAnimator.cancel();
                spinAnimator = null;
            }
        }

        /**
         * An existing animator is kept, so a second call does nothing. The new animator runs 0 to
         * 1 once per second with a linear interpolator, repeats forever and reports updates to the
         * dispatcher. spinStartTime records the wall-clock start.
         */
        public void startSpin() {
            if (spinAnimator != null) return;
            spinStartTime = System.currentTimeMillis();
            spinAnimator = android.animation.ValueAnimator.ofFloat(0f, 1f);
            spinAnimator.setDuration(1000L);
            spinAnimator.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            spinAnimator.setInterpolator(new LinearInterpolator());
            spinAnimator.addUpdateListener(new AnimatorUpdateDispatcher(this, 3));
            spinAnimator.start();
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (spinning && getVisibility() == VISIBLE) startSpin();
        }

        @Override
        public void onDetachedFromWindow() {
            if (spinAnimator != null) { spinAnimator.cancel(); spinAnimator = null; }
            super.onDetachedFromWindow();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) return;
            float cx = width * 0.5f;
            float cy = height * 0.5f;
            // For a 48 px square, outerR is 24 and coverR is 18.72 (78 percent), and the spindle
            // hole radius is about 3 (16 percent of coverR, at least 2). The 4 px floor keeps the
            // cover circle drawable on tiny views.
            float outerR = Math.min(width, height) * 0.5f;
            canvas.drawCircle(cx, cy, outerR, rimPaint);
            // Cover artwork fills most of the disc so the album is clearly
            // recognisable; a thin rim remains as the "vinyl edge".
            float coverR = Math.max(4f, outerR * 0.78f);
            canvas.save();
            canvas.rotate(rotation, cx, cy);
            if (coverBitmap != null && !coverBitmap.isRecycled() && coverShader != null) {
                float coverSizeTarget = coverR * 2f;
                // Centre-crop scaling: the larger of the two ratios makes the bitmap's shorter
                // side fill the circle's diameter. For a 300x200 bitmap with coverR 18.72, the
                // target is 37.44 and the ratios are 0.125 and 0.187. A scale of 0.187 gives about
                // 56x37, and the translation then centres that on cx, cy.
                float scale = Math.max(coverSizeTarget / coverBitmap.getWidth(), coverSizeTarget / coverBitmap.getHeight());
                shaderMatrix.reset();
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(
                    cx - coverBitmap.getWidth() * scale * 0.5f,
                    cy - coverBitmap.getHeight() * scale * 0.5f
                );
                coverShader.setLocalMatrix(shaderMatrix);
                canvas.drawCircle(cx, cy, coverR, coverPaint);
            } else if (placeholder != null) {
                // Placeholder drawn clipped to the cover circle.
                int save = canvas.save();
                // half is the rounded cover radius, at least 1, and falls back to 1 when coverR is
                // not finite. The placeholder bounds are a square of side 2*half around the
                // rounded centre. The inner save pairs with restoreToCount, so the clip is removed
                // before the outer restore undoes the rotation.
                int half = Float.isFinite(coverR) && coverR > 0f ? Math.max(1, Math.round(coverR)) : 1;
                int centerX = Math.round(cx);
                int centerY = Math.round(cy);
                clipPath.reset();
                clipPath.addCircle(cx, cy, coverR, Path.Direction.CW);
                canvas.clipPath(clipPath);
                placeholder.setBounds(centerX - half, centerY - half, centerX + half, centerY + half);
                placeholder.draw(canvas);
                canvas.restoreToCount(save);
            }
            canvas.restore();
            // Center spindle hole.
            canvas.drawCircle(cx, cy, Math.max(2f, coverR * 0.16f), centerPaint);
        }
    }

    // Circular play/pause button whose ring fills clockwise with playback progress;
    // while buffering an open arc sweeps around the ring instead.
    public static final class PlayProgressButton extends FrameLayout {
        public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF arcBounds = new RectF();
        public final ImageView icon;
        public final float buttonSize;
        /**
         * Fraction from 0 to 1 drawn as the clockwise arc. MiniPlayerBar.setProgress writes it
         * directly and calls invalidate itself.
         */
        public float progress;
        /**
         * While true, onDraw shows the moving 96 degree arc instead of progress, and the animator
         * runs whenever the view is attached and visible.
         */
        public boolean playing;
        // Start angle of the indeterminate arc (driven 0→360 by spinAnimator).
        public float startAngle;
        public android.animation.ValueAnimator spinAnimator;

        public PlayProgressButton(Context ctx, UiBuilder ui, PlaybackTask click) {
            super(ctx);
            // ViewGroups skip onDraw by default; this flag lets the ring painting run.
            setWillNotDraw(false);
            setBackground(ui.circleRipple(null));
            buttonSize = ui.dimension(R.dimen.mini_play_btn_size);
            // The ring stroke is 1.6 times the stroke_width dimension and never under 2 px. Track
            // and progress paints share it so both arcs line up.
            float ringStroke = Math.max(2f, ui.dimension(R.dimen.stroke_width) * 1.6f);
            trackPaint.setColor(ui.color(R.color.outline));
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(ringStroke);
            progressPaint.setColor(ui.color(R.color.accent));
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setStrokeWidth(ringStroke);
            icon = new ImageView(ctx);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageResource(R.drawable.ic_play);
            icon.setColorFilter(ui.color(R.color.text_primary));
            int iconSize = ui.dimension(R.dimen.icon_sm);
            addView(icon, new LayoutParams(iconSize, iconSize, Gravity.CENTER));
            // Sets the play icon and the play content description, so the button is labelled
            // before the first state arrives.
            updateIcon(false);
            UiBuilder.makeClickable(this, click);
        }

        // Indeterminate ring while the track is loading.
        public void setPlaying(boolean next) {
            // The same value returns early without a redraw. A change starts or cancels the sweep
            // and always invalidates, so onDraw switches between the sweep and the progress arc.
            if (playing == next) return;
            playing = next;
            if (next && isAttachedToWindow() && getVisibility() == VISIBLE) {
                startSpin();
            } else if (spinAnimator != null) {
                spinAnimator.cancel();
                spinAnimator = null;
            }
            invalidate();
        }

        public void updateIcon(boolean isPlaying) {
            icon.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
            setContentDescription(getContext().getString(isPlaying ? R.string.player_pause : R.string.player_play));
        }

        /**
         * Does nothing if an animator already exists, so setPlaying and the visibility and attach
         * callbacks cannot stack animators. The sweep makes one full turn every 900 ms, linear,
         * repeated forever.
         */
        public void startSpin() {
            if (spinAnimator != null) return;
            spinAnimator = android.animation.ValueAnimator.ofFloat(0f, 360f);
            spinAnimator.setDuration(900);
            spinAnimator.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            spinAnimator.setInterpolator(new LinearInterpolator());
            spinAnimator.addUpdateListener(new AnimatorUpdateDispatcher(this, 2));
            spinAnimator.start();
        }

        @Override
        public void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            if (visibility == VISIBLE && playing && isAttachedToWindow()) startSpin();
            else if (spinAnimator != null) { spinAnimator.cancel(); spinAnimator = null; }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (playing && getVisibility() == VISIBLE) startSpin();
        }

        @Override
        public void onDetachedFromWindow() {
            if (spinAnimator != null) { spinAnimator.cancel(); spinAnimator = null; }
            super.onDetachedFromWindow();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) return;
            float stroke = trackPaint.getStrokeWidth();
            // The radius is half the smaller of buttonSize and the view's shorter side minus two
            // strokes, so the stroke stays inside the bounds. For a 48 px view with a 3 px stroke
            // and buttonSize 40, min(40, 42) / 2 = 20.
            float radius = Math.min((float) buttonSize, Math.min(width, height) - stroke * 2f) * 0.5f;
            if (radius <= 0f) return;
            float cx = width * 0.5f;
            float cy = height * 0.5f;
            arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawCircle(cx, cy, radius, trackPaint);
            // The sweep takes precedence over progress. Angles are offset by -90 so arcs start at
            // twelve o'clock: progress 0.25 draws 90 degrees clockwise from the top, and zero
            // progress leaves only the track circle.
            if (playing) {
                canvas.drawArc(arcBounds, startAngle - 90f, 96f, false, progressPaint);
            } else if (progress > 0f) {
                canvas.drawArc(arcBounds, -90f, progress * 360f, false, progressPaint);
            }
        }
    }
}
