/*
 * Renders time-synced lyrics as a vertically scrolling, centered list on an Android canvas. It
 * highlights the line that is playing and, for word-timed lines, fills each word with the
 * highlight color as playback passes through it. The setters and size changes call rebuildLines,
 * which turns the lyric data into measured rows whose positions are row centers in content space.
 * syncPosition then picks the current line by start time and moves scrollOffset toward it, and
 * onDraw maps each row against scrollOffset so the chosen row sits at the view's vertical middle.
 * Dragging or flinging sets seeking, and while seeking onDraw shows the nearest row's start time
 * and a play button whose tap seeks the player.
 */
package com.zalveria.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import androidx.media3.exoplayer.analytics.n_2;

import com.zalveria.R;
import com.zalveria.source.MusicModels;

import app.roam.AnimatorUpdateDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.player.ui.LyricParser;
import app.player.ui.ActionListener;

/**
 * Row sizes depend on width, font scale and the translation and romanization flags, so each path
 * that changes one of these calls rebuildLines before scrolling or drawing.
 */
public final class LyricView extends View {
    /**
     * Declares no methods; onTouchEvent reaches the player by casting the registered listener to
     * ActionListener, so any listener passed to setOnSeekListener must be one.
     */
    public interface SeekListener {
    }

    /**
     * Zero, used as the lyric offset when there is no lyric data and as the starting row index in
     * updateNearestLine.
     */
    public static final int DEFAULT_VALUE = 0;

    public final OverScroller scroller;
    public final int touchSlop;
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    public final int textColor;
    public final int highlightColor;
    public final int mutedColor;
    /**
     * Transparent at both ends and the text color in between; with gradientStops and the DST_IN
     * mask, rows fade out over the top and bottom 14% of the view height.
     */
    public final int[] gradientColors;
    public final float activeTextSize;
    public final float normalTextSize;
    public final float translationTextSize;
    public final float horizontalPadding;
    public final float lineGap;
    public final float translationGap;
    public final float timeMargin;
    public final float timeGap;
    public final float seekButtonSize;
    public final String emptyText;
    public final String instrumentalText;

    public final TextPaint activeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint highlightTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint normalTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint translationTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint hintTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint timestampPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint buttonFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint buttonStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint playIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * DST_IN keeps what was already drawn into the layer only where the gradient is opaque,
     * scaling its alpha by the gradient's alpha.
     */
    public final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public final RectF buttonRect = new RectF();
    public final float[] gradientStops = {0f, 0.14f, 0.86f, 1f};
    /**
     * Scratch builder reused by measureSegment to join word texts, so it is cleared before each
     * use.
     */
    public final StringBuilder timeBuilder = new StringBuilder();
    /**
     * Fixed five-character mm:ss buffer that onDraw fills for times under 100 minutes, so no
     * string is built on each frame.
     */
    public final char[] timeChars = new char[5];

    /**
     * Cached shader for the size in gradientWidth and gradientHeight; updateGradient replaces it
     * only when the view size changes.
     */
    public LinearGradient gradient;
    public int gradientWidth;
    public int gradientHeight;
    /**
     * May be null; each reader checks it, and rebuildLines yields no rows for null data or data
     * without lines.
     */
    public MusicModels.LyricData lyricData;
    /**
     * Holds one LyricRow per lyric line in order, so a row index equals the line's index in
     * lyricData.lines.
     */
    public final ArrayList rows = new ArrayList();
    /**
     * Second last formatted for the seek timestamp; the starting value of -1 forces formatting on
     * the first seeking frame.
     */
    public long lastShownSecond = -1L;
    /**
     * Last position passed to syncPosition, clamped to zero and without the lyric offset applied.
     */
    public long positionMs;
    /**
     * Width the rows were laid out for; onSizeChanged rebuilds only when the new width differs.
     */
    public int layoutWidth;
    /**
     * Index of the last line whose start time has passed, or -1 before the first line or when
     * there is no data.
     */
    public int currentLine = -1;
    /**
     * Row whose center is closest to scrollOffset, kept current during drags and flings; -1 when
     * there are no rows.
     */
    public int nearestLine = -1;
    public float fontScale = 1f;
    /**
     * Content-space Y that is drawn at the view's vertical center; the drag and fling paths keep
     * it between 0 and maxScrollOffset.
     */
    public float scrollOffset;
    /**
     * Sum of all row heights and the gaps between them after the last rebuild, without a trailing
     * gap.
     */
    public float maxScrollOffset;
    public float downX;
    public float downY;
    public float lastTouchY;
    public float timeWidth;
    public String timeString = "";
    /**
     * True only while a vertical drag is in progress; cleared on up, cancel and each new down.
     */
    public boolean scrolling;
    public boolean showRomanization;
    public boolean showTranslation = true;
    /**
     * Set when a drag starts and left set after the finger lifts, so the seek overlay stays up for
     * a later tap; onTouchEvent clears it on a tap, and setLyricData clears it too.
     */
    public boolean seeking;
    /**
     * Posted with a 3000 ms delay when a drag ends or is cancelled; removed on each new touch, on
     * a seek tap, on new lyric data and on detach.
     */
    public final n_2 snapBackRunnable = new n_2(12, this);
    public ValueAnimator scrollAnimator;
    public VelocityTracker velocityTracker;
    public View.OnClickListener clickListener;
    public SeekListener seekListener;

    /**
     * One laid-out lyric line; lines with timed words get segments and null layouts, and lines
     * without words get both layouts and an empty segment list.
     */
    public static final class LyricRow {
        public final MusicModels.LyricLine line;
        public final StaticLayout layout;
        public final StaticLayout fallbackLayout;
        public final StaticLayout translationLayout;
        public final List<LyricSegment> segments;
        /**
         * At least one active-font line spacing; it covers the main text plus the translation
         * block and its gap.
         */
        public final float height;
        /**
         * Center of the row in content coordinates, not its top edge; onDraw subtracts half the
         * height to get the drawing top.
         */
        public float top;

        public LyricRow(MusicModels.LyricLine line, StaticLayout layout, StaticLayout fallbackLayout, StaticLayout translationLayout, List<LyricSegment> segments, float height) {
            this.line = line;
            this.layout = layout;
            this.fallbackLayout = fallbackLayout;
            this.translationLayout = translationLayout;
            this.segments = segments;
            this.height = height;
        }
    }

    /**
     * One wrapped display line of timed words, built by rebuildLines.
     */
    public static final class LyricSegment {
        public final ArrayList items = new ArrayList();
        /**
         * Sum of the item widths measured with activeTextPaint; used to center the word-by-word
         * drawing of the active row.
         */
        public float width;
        /**
         * Joined word text and its width under normalTextPaint, filled by measureSegment for
         * drawing the row when it is not active.
         */
        public String text = "";
        public float textWidth;
    }

    public static final class LyricWordItem {
        public final MusicModels.LyricWord word;
        /**
         * Width under activeTextPaint; onDraw advances x by it and scales it by the sung fraction
         * to clip the highlight.
         */
        public final float wordWidth;

        public LyricWordItem(MusicModels.LyricWord word, float wordWidth) {
            this.word = word;
            this.wordWidth = wordWidth;
        }
    }

    public LyricView(Context context) {
        super(context);
        OverScroller scroller = new OverScroller(context);
        this.scroller = scroller;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        textColor = context.getColor(R.color.player_text);
        highlightColor = context.getColor(R.color.crystal_shimmer);
        int mutedLyricColor = context.getColor(R.color.player_text_muted);
        mutedColor = mutedLyricColor;
        int outlineColor = context.getColor(R.color.player_outline);
        int buttonFillColor = context.getColor(R.color.player_glass_fill);
        int transparentColor = context.getColor(R.color.transparent);
        gradientColors = new int[]{transparentColor, textColor, textColor, transparentColor};
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        activeTextSize = context.getResources().getDimension(R.dimen.lyric_active_size);
        normalTextSize = context.getResources().getDimension(R.dimen.lyric_normal_size);
        translationTextSize = context.getResources().getDimension(R.dimen.lyric_translation_size);
        horizontalPadding = context.getResources().getDimension(R.dimen.space_xl);
        lineGap = context.getResources().getDimension(R.dimen.space_md);
        translationGap = context.getResources().getDimension(R.dimen.space_xs);
        timeMargin = context.getResources().getDimension(R.dimen.space_md);
        timeGap = context.getResources().getDimension(R.dimen.space_sm);
        seekButtonSize = context.getResources().getDimension(R.dimen.space_xl);
        emptyText = context.getString(R.string.player_lyrics_empty);
        instrumentalText = context.getString(R.string.player_lyrics_instrumental);
        activeTextPaint.setColor(textColor);
        activeTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        highlightTextPaint.setColor(highlightColor);
        highlightTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        normalTextPaint.setColor(mutedLyricColor);
        translationTextPaint.setColor(mutedLyricColor);
        hintTextPaint.setColor(mutedLyricColor);
        hintTextPaint.setTextAlign(Paint.Align.CENTER);
        timestampPaint.setColor(highlightColor);
        timestampPaint.setTextSize(context.getResources().getDimension(R.dimen.text_micro));
        timestampPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        guidePaint.setColor(outlineColor);
        // The stroke is at least 1 px so a very thin dimension still draws a visible line.
        guidePaint.setStrokeWidth(Math.max(1f, context.getResources().getDimension(R.dimen.stroke_width)));
        buttonFillPaint.setColor(buttonFillColor);
        buttonFillPaint.setStyle(Paint.Style.FILL);
        buttonStrokePaint.setColor(highlightColor);
        buttonStrokePaint.setStyle(Paint.Style.STROKE);
        buttonStrokePaint.setStrokeWidth(Math.max(1f, context.getResources().getDimension(R.dimen.stroke_width)));
        playIconPaint.setColor(highlightColor);
        playIconPaint.setStyle(Paint.Style.FILL);
        // Sizes the text paints from the dimensions and the current font scale, which is 1 at
        // construction.
        updateTextSizes();
        // Clickable so the view receives the whole touch stream, including the up event that
        // counts as a click.
        setClickable(true);
    }

    /**
     * Builds a centered layout with a 1.15 line-spacing multiplier and no extra font padding, so
     * its height covers only the text lines; used for plain lines and translations.
     */
    public static StaticLayout buildLayout(String text, TextPaint textPaint, int width) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width).setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.15f).setIncludePad(false).build();
    }

    @Override
    public final void computeScroll() {
        // While a fling started in onTouchEvent runs, copies the scroller's Y into scrollOffset
        // clamped to 0 through maxScrollOffset, and keeps nearestLine in step so the seek
        // timestamp follows the fling.
        if (scroller.computeScrollOffset()) {
            scrollOffset = Math.max(0f, Math.min(Math.max(0f, maxScrollOffset), scroller.getCurrY()));
            updateNearestLine();
            postInvalidateOnAnimation();
        }
    }

    /**
     * Minutes are not wrapped into hours: 125000 ms gives 02:05, and 6000000 ms gives 100:00.
     * Negative input gives 00:00.
     */
    public static String formatTime(long milliseconds) {
        long seconds = Math.max(0L, milliseconds / 1000L);
        long minutes = seconds / 60L;
        seconds %= 60L;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    public float getFontScale() {
        return fontScale;
    }

    /**
     * Joins the words of the segment into its text and measures that text with normalTextPaint,
     * the paint used when the row is not active.
     */
    public final void measureSegment(LyricSegment segment) {
        timeBuilder.setLength(0);

        for (int index = 0; index < segment.items.size(); index++) {
            timeBuilder.append(((LyricWordItem) segment.items.get(index)).word.text);
        }

        segment.text = timeBuilder.toString();
        segment.textWidth = normalTextPaint.measureText(segment.text);
    }

    /**
     * Each row's top is set to the center of its slot, and the running top advances by the row
     * height plus lineGap. Example with two rows of height 60 and a lineGap of 16: the centers are
     * 30 and 106, the running top ends at 152, and maxScrollOffset becomes 136.
     */
    public final void rebuildLines() {
        rows.clear();
        maxScrollOffset = 0f;
        int width = getWidth();
        // With no width yet or no lines, rows stay empty and onDraw shows the hint; layoutWidth is
        // still recorded so onSizeChanged can tell when a rebuild is due.
        if (width <= 0 || lyricData == null || lyricData.lines.isEmpty()) {
            layoutWidth = width;
            return;
        }

        layoutWidth = width;
        // Leaves horizontalPadding on each side, but never less than 80 px of content width.
        int contentWidth = Math.max(80, Math.round(width - horizontalPadding * 2f));
        float top = 0f;

        for (MusicModels.LyricLine line : lyricData.lines) {
            String text = line.text != null ? line.text : "";
            // Lines without timed words are laid out twice, in the normal paint and in the bold
            // active paint, because the active row is drawn with the active font size.
            StaticLayout mainLayout = line.words.isEmpty() ? buildLayout(text, normalTextPaint, contentWidth) : null;
            StaticLayout fallbackLayout = line.words.isEmpty() ? buildLayout(text, activeTextPaint, contentWidth) : null;
            List<LyricSegment> segments = Collections.emptyList();
            if (!line.words.isEmpty()) {
                segments = new ArrayList<>();
                LyricSegment segment = new LyricSegment();

                // Wrap timed words into segments that fit the content width
                for (MusicModels.LyricWord word : line.words) {
                    String wordText = word.text != null ? word.text : "";
                    float wordWidth = activeTextPaint.measureText(wordText);
                    // A segment is closed only when it already holds a word, so a word wider than
                    // contentWidth still gets a segment of its own. Example with contentWidth 300
                    // and three 120 px words: the first two reach 240, the third would reach 360,
                    // so it starts a second segment.
                    if (!segment.items.isEmpty() && segment.width + wordWidth > contentWidth) {
                        measureSegment(segment);
                        segments.add(segment);
                        segment = new LyricSegment();
                    }
                    segment.items.add(new LyricWordItem(word, wordWidth));
                    segment.width += wordWidth;
                }

                if (!segment.items.isEmpty()) {
                    measureSegment(segment);
                    segments.add(segment);
                }
            }

            // Translation and romanization share one layout, translation first, with a newline
            // between them when both are shown.
            StringBuilder translationBuilder = new StringBuilder();
            if (showTranslation && line.translation != null && !line.translation.isEmpty()) {
                translationBuilder.append(line.translation);
            }
            if (showRomanization && line.romanization != null && !line.romanization.isEmpty()) {
                if (translationBuilder.length() > 0) {
                    translationBuilder.append('\n');
                }
                translationBuilder.append(line.romanization);
            }

            String translationText = translationBuilder.toString();
            StaticLayout translationLayout = translationText.isEmpty() ? null : buildLayout(translationText, translationTextPaint, contentWidth);
            float mainHeight;
            // Word-timed rows take one active-font line spacing per segment, which matches how
            // onDraw steps from segment to segment.
            if (!segments.isEmpty()) {
                mainHeight = segments.size() * activeTextPaint.getFontSpacing();
            } else {
                mainHeight = mainLayout.getHeight();
            }

            float translationHeight = translationLayout != null ? translationLayout.getHeight() + translationGap : 0f;
            // The floor of one line spacing keeps a line with no text from collapsing to zero
            // height.
            float rowHeight = Math.max(activeTextPaint.getFontSpacing(), mainHeight + translationHeight);
            LyricRow row = new LyricRow(line, mainLayout, fallbackLayout, translationLayout, segments, rowHeight);
            row.top = top + rowHeight * 0.5f;
            rows.add(row);
            top += rowHeight + lineGap;
        }

        maxScrollOffset = Math.max(0f, top - lineGap);
    }

    /**
     * Clamps the index into the row range, so -1 targets the first row; the target is a row
     * center, which onDraw places at the view's vertical middle.
     */
    public final void scrollToLine(int index, boolean animate) {
        if (rows.isEmpty()) {
            return;
        }

        float target = ((LyricRow) rows.get(Math.max(0, Math.min(rows.size() - 1, index)))).top;
        // Cancels any running animator so two animations never drive the scroll at once.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }

        // Animates over 260 ms only when requested and the view has height; otherwise it jumps to
        // the target and redraws.
        if (animate && getHeight() > 0) {
            scrollAnimator = ValueAnimator.ofFloat(scrollOffset, target);
            scrollAnimator.setDuration(260L);
            scrollAnimator.setInterpolator(new DecelerateInterpolator());
            scrollAnimator.addUpdateListener(new AnimatorUpdateDispatcher(this, 1));
            scrollAnimator.start();
        } else {
            scrollOffset = target;
            invalidate();
        }
    }

    /**
     * Finds currentLine by a binary search over start times, which relies on lyricData.lines being
     * sorted by startMs. Example with lines starting at 0, 5000 and 9000 ms, position 7000 and
     * offset 0: middle 1 qualifies, so low becomes 2; middle 2 fails, so high becomes 1, leaving
     * index 1.
     */
    public final void syncPosition(long timeMs) {
        positionMs = Math.max(0L, timeMs);
        if (lyricData != null && !lyricData.lines.isEmpty()) {
            List<MusicModels.LyricLine> lines = lyricData.lines;
            // The offset is added to playback time here and subtracted from a line's start when
            // seeking, so both directions stay consistent.
            long lyricTime = positionMs + lyricData.offsetMs;
            int index = -1;
            // Binary search for the last line that has already started
            if (lyricTime >= lines.get(0).startMs) {
                index = 0;
                int low = 0;
                int high = lines.size() - 1;
                while (low <= high) {
                    int middle = (low + high) >>> 1;
                    if (lines.get(middle).startMs <= lyricTime) {
                        index = middle;
                        low = middle + 1;
                    } else {
                        high = middle - 1;
                    }
                }
            }
            boolean changed = index != currentLine;
            currentLine = index;
            // The list follows playback only when the line changes and the user is neither
            // dragging nor browsing in seeking mode, so it never jumps under the finger.
            if (changed && !seeking && !scrolling) {
                scrollToLine(index, true);
            }

            // Redraws on every call because word highlights advance even when the line stays the
            // same.
            invalidate();
        }
    }

    public final void updateGradient(int width, int height) {
        // Skips zero sizes and rebuilds the shader only when none exists or the size has changed.
        if (width > 0 && height > 0 && (gradient == null || gradientWidth != width || gradientHeight != height)) {
            gradientWidth = width;
            gradientHeight = height;
            gradient = new LinearGradient(0f, 0f, 0f, height, gradientColors, gradientStops, Shader.TileMode.CLAMP);
            maskPaint.setShader(gradient);
        }
    }

    /**
     * Scans every row for the center closest to scrollOffset; the strict comparison keeps the
     * earlier row on a tie.
     */
    public final void updateNearestLine() {
        if (rows.isEmpty()) {
            nearestLine = -1;
        } else {
            float closest = Float.MAX_VALUE;
            int index = DEFAULT_VALUE;

            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                float distance = Math.abs(((LyricRow) rows.get(rowIndex)).top - scrollOffset);
                if (distance < closest) {
                    closest = distance;
                    index = rowIndex;
                }
            }

            nearestLine = index;
        }
    }

    /**
     * Row layouts and widths keep the sizes they were measured at, so setFontScale rebuilds the
     * rows after calling this.
     */
    public final void updateTextSizes() {
        activeTextPaint.setTextSize(activeTextSize * getFontScale());
        highlightTextPaint.setTextSize(activeTextSize * getFontScale());
        normalTextPaint.setTextSize(normalTextSize * getFontScale());
        translationTextPaint.setTextSize(translationTextSize * getFontScale());
        hintTextPaint.setTextSize(normalTextSize * getFontScale());
    }

    /**
     * Drops pending posts, stops the animation and the fling, and returns the velocity tracker to
     * its pool, so nothing keeps running for a detached view.
     */
    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(snapBackRunnable);
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }

        scroller.forceFinished(true);
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * With no rows, draws only the hint. Otherwise it draws the visible rows into an offscreen
     * layer, masks the layer with the vertical gradient, and then, outside the mask, draws the
     * seek timestamp, guide line and play button.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            if (rows.isEmpty()) {
                // LyricParser.isPureMusic chooses between the instrumental message and the plain
                // empty message.
                String emptyMessage = LyricParser.isPureMusic(lyricData) ? instrumentalText : emptyText;
                hintTextPaint.setAlpha(200);
                canvas.drawText(emptyMessage, width * 0.5f, height * 0.5f, hintTextPaint);
            } else {
                updateGradient(width, height);
                float centerY = height * 0.5f;
                int lyricOffset = lyricData != null ? lyricData.offsetMs : DEFAULT_VALUE;
                // The offscreen layer lets the DST_IN mask at the end fade only the lyrics, not
                // whatever lies under the view.
                int layer = canvas.saveLayer(0f, 0f, width, height, null);

                for (int index = 0; index < rows.size(); index++) {
                    LyricRow row = (LyricRow) rows.get(index);
                    // Converts the row center from content space to view space; when scrollOffset
                    // equals row.top, the row's center lands on centerY.
                    float top = row.top - row.height * 0.5f - scrollOffset + centerY;
                    // Skips rows lying more than 40 px beyond either edge.
                    if (top + row.height >= -40f && top <= height + 40) {
                        boolean activeLine = index == currentLine;
                        boolean focusedLine = seeking && index == nearestLine;
                        // Fade grows with the row center's distance from the middle and reaches 1
                        // at 52% of the height. Other rows get round(215 × (1 − 0.72 × fade)),
                        // which is 215 at the middle and 60 at full fade; the active row and the
                        // focused row use 255.
                        float fade = Math.min(1f, Math.abs(top + row.height * 0.5f - centerY) / (height * 0.52f));
                        int alpha = !activeLine && !focusedLine ? Math.round(215f * (1f - fade * 0.72f)) : 255;
                        StaticLayout mainLayout = row.layout;
                        StaticLayout fallbackLayout = row.fallbackLayout;
                        List segments = row.segments;
                        int segmentSeparator;
                        // Active word-timed row: each word is drawn in the muted color, then drawn
                        // again in the highlight color, clipped to the sung fraction.
                        if (activeLine && !segments.isEmpty()) {
                            float lineHeight = activeTextPaint.getFontSpacing();
                            float ascent = -activeTextPaint.ascent();
                            // Both active branches change activeTextPaint's color and alpha, so
                            // each one sets them again on every frame.
                            activeTextPaint.setColor(mutedColor);
                            activeTextPaint.setAlpha(200);
                            highlightTextPaint.setColor(highlightColor);
                            highlightTextPaint.setAlpha(255);

                            for (segmentSeparator = 0; segmentSeparator < segments.size(); segmentSeparator++) {
                                LyricSegment segment = (LyricSegment) segments.get(segmentSeparator);
                                float left = (width - segment.width) * 0.5f;
                                // Segments stack down from the row's top by one active line
                                // spacing, matching mainHeight in rebuildLines.
                                float baseY = top + segmentSeparator * lineHeight;
                                float baseline = baseY + ascent;

                                for (int wordIndex = 0; wordIndex < segment.items.size(); wordIndex++) {
                                    LyricWordItem item = (LyricWordItem) segment.items.get(wordIndex);
                                    canvas.drawText(item.word.text, left, baseline, activeTextPaint);
                                    // Fraction of the word already sung, used to clip the highlight
                                    float progress;
                                    if (item.word != null) {
                                        long lyricTime = positionMs + lyricOffset;
                                        long startMs = item.word.startMs;
                                        if (lyricTime > startMs) {
                                            long durationMs = item.word.durationMs;
                                            // Example: a word starting at 1000 ms and lasting 500
                                            // ms, at lyric time 1250, gives progress 0.5, so half
                                            // its width is clipped in. A duration of zero or less,
                                            // or a time past the end, gives full highlight.
                                            if (durationMs > 0L && lyricTime < startMs + durationMs) {
                                                progress = Math.max(0f, Math.min(1f, (float) (lyricTime - startMs) / durationMs));
                                            } else {
                                                progress = 1f;
                                            }
                                        } else {
                                            progress = 0f;
                                        }
                                    } else {
                                        progress = 0f;
                                    }
                                    float wordWidth = item.wordWidth;
                                    if (progress > 0f) {
                                        canvas.save();
                                        // The clip reaches 6 px below the line so descenders of
                                        // the highlighted glyphs are not cut off.
                                        canvas.clipRect(left, baseY, left + wordWidth * progress, baseY + lineHeight + 6f);
                                        canvas.drawText(item.word.text, left, baseline, highlightTextPaint);
                                        canvas.restore();
                                    }

                                    // x advances by the active-font width, the same widths summed
                                    // into segment.width, so the drawn row stays centered.
                                    left += wordWidth;
                                }
                            }
                        } else if (!segments.isEmpty()) {
                            // Non-active word-timed rows draw each segment's joined text in one
                            // call, centered by textWidth; the focused row in seeking mode uses
                            // the full text color.
                            normalTextPaint.setColor(focusedLine ? textColor : mutedColor);
                            normalTextPaint.setAlpha(alpha);
                            // Spacing comes from activeTextPaint even though the text uses
                            // normalTextPaint, so the row fills the height reserved in
                            // rebuildLines.
                            float lineHeight = activeTextPaint.getFontSpacing();
                            float ascent = -normalTextPaint.ascent();

                            for (segmentSeparator = 0; segmentSeparator < segments.size(); segmentSeparator++) {
                                LyricSegment segment = (LyricSegment) segments.get(segmentSeparator);
                                canvas.drawText(segment.text, (width - segment.textWidth) * 0.5f, top + segmentSeparator * lineHeight + ascent, normalTextPaint);
                            }
                        } else if (activeLine) {
                            // A plain active line uses the bold fallback layout in the highlight
                            // color; the layout centers its own text, so only a horizontal padding
                            // shift is needed.
                            activeTextPaint.setColor(highlightColor);
                            activeTextPaint.setAlpha(alpha);
                            if (fallbackLayout != null) {
                                canvas.save();
                                canvas.translate(horizontalPadding, top);
                                fallbackLayout.draw(canvas);
                                canvas.restore();
                            }
                        } else {
                            normalTextPaint.setColor(focusedLine ? textColor : mutedColor);
                            normalTextPaint.setAlpha(alpha);
                            if (mainLayout != null) {
                                canvas.save();
                                canvas.translate(horizontalPadding, top);
                                mainLayout.draw(canvas);
                                canvas.restore();
                            }
                        }

                        StaticLayout translationLayout = row.translationLayout;
                        if (translationLayout != null) {
                            // Recomputes the main text height from whichever layout was drawn, so
                            // the translation sits directly below it.
                            float mainHeight;
                            if (!segments.isEmpty()) {
                                mainHeight = segments.size() * activeTextPaint.getFontSpacing();
                            } else if (activeLine && fallbackLayout != null) {
                                mainHeight = fallbackLayout.getHeight();
                            } else {
                                mainHeight = mainLayout.getHeight();
                            }

                            // Translation alpha is capped at 230 so it stays dimmer than active
                            // text.
                            translationTextPaint.setAlpha(Math.min(230, alpha));
                            canvas.save();
                            canvas.translate(horizontalPadding, top + mainHeight + translationGap);
                            translationLayout.draw(canvas);
                            canvas.restore();
                        }
                    }
                }

                // Applies the gradient mask to everything drawn in the layer, then composites the
                // layer onto the canvas.
                canvas.drawRect(0f, 0f, width, height, maskPaint);
                canvas.restoreToCount(layer);
                // The seek overlay is drawn after the layer is restored, so the gradient does not
                // fade it.
                if (seeking && nearestLine >= 0 && nearestLine < rows.size()) {
                    // Converts the nearest row's start back to playback time by subtracting the
                    // offset, clamped at zero.
                    long lineMs = Math.max(0L, ((LyricRow) rows.get(nearestLine)).line.startMs - lyricOffset);
                    long seconds = Math.max(0L, lineMs / 1000L);
                    // Reformats only when the shown second changes; timeWidth keeps the width from
                    // the last format.
                    if (seconds != lastShownSecond) {
                        lastShownSecond = seconds;
                        long minutes = seconds / 60L;
                        long secondsOfMinute = seconds % 60L;
                        // Fill the "mm:ss" buffer directly to avoid allocating a string per frame
                        if (minutes < 100L) {
                            // Each digit is added to the character code of '0'. Example: 125 s
                            // gives minutes 2 and seconds 5, written as 02:05.
                            timeChars[0] = (char) (48 + minutes / 10L);
                            timeChars[1] = (char) (48 + minutes % 10L);
                            timeChars[2] = ':';
                            timeChars[3] = (char) (48 + secondsOfMinute / 10L);
                            timeChars[4] = (char) (48 + secondsOfMinute % 10L);
                            timeWidth = timestampPaint.measureText(timeChars, 0, timeChars.length);
                        } else {
                            timeString = formatTime(lineMs);
                            timeWidth = timestampPaint.measureText(timeString);
                        }
                    }

                    timestampPaint.setAlpha(240);
                    // Ascent is negative, so subtracting half of descent plus ascent lowers the
                    // baseline until the text is vertically centered on centerY.
                    float textHeight = timestampPaint.descent() + timestampPaint.ascent();
                    float timeY = centerY - textHeight * 0.5f;
                    // seconds < 6000 is the same test as minutes < 100, so this picks the storage
                    // that was filled above.
                    if (seconds < 6000L) {
                        canvas.drawText(timeChars, 0, 5, timeMargin, timeY, timestampPaint);
                    } else {
                        canvas.drawText(timeString, timeMargin, timeY, timestampPaint);
                    }

                    // The button is a square of seekButtonSize at the right margin, vertically
                    // centered; the guide line fills the gap between timestamp and button only
                    // when there is room.
                    float buttonLeft = width - timeMargin;
                    buttonRect.set(buttonLeft - seekButtonSize, centerY - seekButtonSize * 0.5f, buttonLeft, centerY + seekButtonSize * 0.5f);
                    float guideStart = timeMargin + timeWidth + timeGap;
                    float guideEnd = buttonRect.left - timeGap;
                    if (guideEnd > guideStart) {
                        guidePaint.setAlpha(150);
                        canvas.drawLine(guideStart, centerY, guideEnd, centerY, guidePaint);
                    }

                    // A corner radius of half the size turns the square into a circle.
                    canvas.drawRoundRect(buttonRect, seekButtonSize * 0.5f, seekButtonSize * 0.5f, buttonFillPaint);
                    canvas.drawRoundRect(buttonRect, seekButtonSize * 0.5f, seekButtonSize * 0.5f, buttonStrokePaint);
                    float centerX = buttonRect.centerX();
                    // textHeight is reused here to hold the button's center Y.
                    textHeight = buttonRect.centerY();
                    // Right-pointing triangle with vertices at (centerX − 0.45s, cy − s), (centerX
                    // + 0.85s, cy) and (centerX − 0.45s, cy + s), where s is 22% of the button
                    // size.
                    float iconSize = seekButtonSize * 0.22f;
                    path.reset();
                    float iconLeft = centerX - iconSize * 0.45f;
                    path.moveTo(iconLeft, textHeight - iconSize);
                    path.lineTo(centerX + iconSize * 0.85f, textHeight);
                    path.lineTo(iconLeft, textHeight + iconSize);
                    path.close();
                    canvas.drawPath(path, playIconPaint);
                }

            }
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateGradient(width, height);
        if (width != layoutWidth) {
            rebuildLines();
            scrollToLine(currentLine, false);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (rows.isEmpty()) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && clickListener != null) {
                clickListener.onClick(this);
            }

            return true;
        } else {
            int action = event.getActionMasked();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action != MotionEvent.ACTION_MOVE) {
                        if (action != MotionEvent.ACTION_CANCEL) {
                            return super.onTouchEvent(event);
                        } else {
                            // A cancel ends the drag without a fling and reposts the delayed
                            // runnable; seeking stays set.
                            scrolling = false;
                            if (velocityTracker != null) {
                                velocityTracker.recycle();
                                velocityTracker = null;
                            }

                            removeCallbacks(snapBackRunnable);
                            postDelayed(snapBackRunnable, 3000L);
                            return true;
                        }
                    } else {
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }

                        // Distances are measured from the down point to decide whether a drag
                        // begins.
                        float yDistance = event.getY() - downY;
                        float xDistance = event.getX() - downX;
                        // A drag begins only when vertical travel passes the touch slop and
                        // exceeds horizontal travel; it also turns on seeking, which shows the
                        // overlay.
                        if (!scrolling && Math.abs(yDistance) > touchSlop && Math.abs(yDistance) > Math.abs(xDistance)) {
                            scrolling = true;
                            seeking = true;
                            if (getParent() != null) {
                                // Asks the parents not to intercept the rest of this gesture, so a
                                // scrolling container cannot take over the vertical drag.
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }
                        }

                        if (scrolling) {
                            // Moving the finger up raises scrollOffset, so the content follows the
                            // finger; the result is clamped to 0 through maxScrollOffset.
                            scrollOffset = Math.max(0f, Math.min(Math.max(0f, maxScrollOffset), scrollOffset + (lastTouchY - event.getY())));
                            updateNearestLine();
                            invalidate();
                        }

                        // lastTouchY is updated even before a drag begins, so the first drag step
                        // covers only the motion since the previous event.
                        lastTouchY = event.getY();
                        return true;
                    }
                } else {
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        // Velocity is in pixels per second, capped at the platform's maximum fling
                        // velocity.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    }

                    if (scrolling) {
                        float yVelocity = velocityTracker != null ? velocityTracker.getYVelocity() : 0f;
                        if (Math.abs(yVelocity) > minFlingVelocity) {
                            // The velocity is negated because scrollOffset grows opposite to
                            // finger motion; the fling is bounded to 0 through maxScrollOffset,
                            // and computeScroll applies it frame by frame.
                            scroller.fling(0, Math.round(scrollOffset), 0, Math.round(-yVelocity), 0, 0, 0, Math.round(Math.max(0f, maxScrollOffset)));
                            postInvalidateOnAnimation();
                        }

                        removeCallbacks(snapBackRunnable);
                        postDelayed(snapBackRunnable, 3000L);
                    } else if (seeking && buttonRect.contains(event.getX(), event.getY())) {
                        removeCallbacks(snapBackRunnable);
                        seeking = false;
                        if (nearestLine >= 0 && nearestLine < rows.size()) {
                            MusicModels.LyricLine targetLine = ((LyricRow) rows.get(nearestLine)).line;
                            int offset = lyricData != null ? lyricData.offsetMs : DEFAULT_VALUE;
                            long targetMs = Math.max(0L, targetLine.startMs - offset);
                            if (seekListener != null) {
                                // The owning controller may be null, in which case no seek happens
                                // but the view still moves to the chosen line.
                                MusicPlayerController player = ((ActionListener) seekListener).owner.controller;
                                if (player != null) {
                                    player.seekTo(targetMs);
                                }
                            }

                            // currentLine moves at once, so the highlight shifts before the next
                            // syncPosition call.
                            currentLine = nearestLine;
                        }

                        scrollToLine(currentLine, true);
                        invalidate();
                    } else if (seeking) {
                        seeking = false;
                        removeCallbacks(snapBackRunnable);
                        scrollToLine(currentLine, true);
                        invalidate();
                    } else if (clickListener != null) {
                        clickListener.onClick(this);
                    }

                    scrolling = false;
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }

                    return true;
                }
            }

            // Only ACTION_DOWN reaches this point, after falling through the checks above.
            downX = event.getX();
            downY = event.getY();
            lastTouchY = event.getY();
            scrolling = false;
            // Touching stops the animated scroll and any fling, so the finger takes over the
            // scroll position.
            if (scrollAnimator != null) {
                scrollAnimator.cancel();
            }

            scroller.forceFinished(true);
            removeCallbacks(snapBackRunnable);
            // The tracker is reused across gestures and obtained only when none is held.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else {
                velocityTracker.clear();
            }

            velocityTracker.addMovement(event);
            return true;
        }
    }

    public void setFontScale(float scale) {
        // Clamps to 0.8 through 1.45 and ignores changes under 0.01 to avoid needless rebuilds;
        // for example, 2.0 becomes 1.45.
        float newScale = Math.max(0.8f, Math.min(1.45f, scale));
        if (Math.abs(fontScale - newScale) < 0.01f) {
            return;
        }
        fontScale = newScale;
        updateTextSizes();
        rebuildLines();
        // While seeking, the browsing position is kept instead of jumping back to the current
        // line.
        if (!seeking) {
            scrollToLine(currentLine, false);
        }

        invalidate();
    }

    /**
     * Resets the line, seeking state and scroll, then rebuilds. syncPosition with the last
     * position selects the matching line at once, and because currentLine starts at -1, any line
     * found triggers an animated scroll unless a drag is in progress.
     */
    public void setLyricData(MusicModels.LyricData lyricData) {
        this.lyricData = lyricData;
        currentLine = -1;
        seeking = false;
        removeCallbacks(snapBackRunnable);
        scroller.forceFinished(true);
        scrollOffset = 0f;
        rebuildLines();
        syncPosition(positionMs);
        invalidate();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnSeekListener(SeekListener listener) {
        seekListener = listener;
    }

    public void setShowRomanization(boolean showRomanization) {
        // Rebuilds only when the flag actually changes, since romanization text changes row
        // heights.
        if (this.showRomanization != showRomanization) {
            this.showRomanization = showRomanization;
            rebuildLines();
            if (!seeking) {
                scrollToLine(currentLine, false);
            }

            invalidate();
        }
    }

    public void setShowTranslation(boolean showTranslation) {
        // Rebuilds only when the flag actually changes, since translation text changes row
        // heights.
        if (this.showTranslation != showTranslation) {
            this.showTranslation = showTranslation;
            rebuildLines();
            if (!seeking) {
                scrollToLine(currentLine, false);
            }

            invalidate();
        }
    }
}
