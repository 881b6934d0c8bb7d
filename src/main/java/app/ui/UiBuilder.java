/*
 * Builds the app's views in code through one instance bound to a Context and the player flag.
 * Every colour lookup passes through color(), which swaps in the player palette. Most sizes pass
 * through dimension(), which resolves to whole pixels. Small builders such as verticalColumn,
 * styledText, roundedBackground and rippleBackground are composed by the larger ones (buttons,
 * rows, toolbar, empty state, header), so a change in one alters every caller. Click handling goes
 * through makeClickable. errorMessage and ExactMeasureView are static and need no builder
 * instance.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;

import app.result.LoadResult;
import app.roam.ClickHandler;
import com.zalveria.R;
import errors.ErrorCodes;

/**
 * Builds the app's views in code. Sizes come from R.dimen in px, colours from R.color. With
 * player set, the card, text, outline and background colours map to their player_* surface.
 */
public final class UiBuilder {
    /**
     * Public; every view and resource lookup in this class uses this Context.
     */
    public final Context context;
    /**
     * Fixed at construction. When true, color() remaps surface and text colours through
     * playerColor, so one builder never mixes both palettes.
     */
    private final boolean player;

    public UiBuilder(Context context, boolean player) {
        this.context = context;
        this.player = player;
    }

    // ---- resources
    public int color(int res) { return context.getColor(player ? playerColor(res) : res); }
    /**
     * Resolves to whole pixels, so every margin, padding, radius and icon size passed through here
     * is an int. Text sizes instead use getDimension to keep fractional pixels.
     */
    public int dimension(int res) { return context.getResources().getDimensionPixelSize(res); }

    /**
     * Remaps only eight resources: card, the three text colours, the two outlines, background and
     * surface_subtle. Any other id, such as R.color.accent, comes back unchanged, so accents look
     * the same in both palettes. Example: text_secondary and text_muted both become
     * player_text_muted.
     */
    private static int playerColor(int res) {
        return res == R.color.card ? R.color.player_surface : res == R.color.text_primary ? R.color.player_text
            : res == R.color.text_secondary || res == R.color.text_muted ? R.color.player_text_muted
            : res == R.color.outline || res == R.color.outline_soft ? R.color.player_outline
            : res == R.color.background ? R.color.player_bg_base : res == R.color.surface_subtle ? R.color.player_glass_fill : res;
    }

    // ---- containers
    public LinearLayout verticalColumn() {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public LinearLayout horizontalRow() {
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Centres children vertically, so icons and text of different heights line up in one row.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public LinearLayout pageColumn() {
        LinearLayout l = verticalColumn();
        // Goes through color(), so in player mode the page takes player_bg_base.
        l.setBackgroundColor(color(R.color.background));
        return l;
    }

    /** A rounded card column without padding, for rows separated by dividers. */
    public LinearLayout cardColumn() {
        LinearLayout l = verticalColumn();
        // The rounded GradientDrawable serves as the view's outline. Clipping to it keeps
        // children, such as full-width rows, inside the rounded corners.
        l.setBackground(roundedBackground(R.color.card, R.dimen.radius_card));
        l.setClipToOutline(true);
        return l;
    }

    public LinearLayout card() {
        LinearLayout l = cardColumn();
        padCard(l);
        return l;
    }

    public ScrollView scrollable(View content) {
        ScrollView s = new ScrollView(context);
        // Lets content shorter than the screen stretch to the viewport height.
        s.setFillViewport(true);
        s.setVerticalScrollBarEnabled(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the content spans the full width at its
        // natural height, which the ScrollView scrolls.
        s.addView(content, new FrameLayout.LayoutParams(-1, -2));
        return s;
    }

    public MaxWidthFrameLayout constrainWidth(View child, int maxWidthRes) {
        // The max width is resolved to pixels here. The child is laid out full width and centred
        // horizontally in the frame.
        MaxWidthFrameLayout f = new MaxWidthFrameLayout(context, dimension(maxWidthRes));
        f.addView(child, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));
        return f;
    }

    /** Banner image with a gradient scrim (alphas a1, a2, a3 of the card colour) over it; children 0 and 1. */
    public FrameLayout imageHeader(int drawableRes, int radiusRes, int a1, int a2, int a3, GradientDrawable.Orientation orientation) {
        FrameLayout f = new FrameLayout(context);
        // The background and clipCorners use the same radius, so the image and the scrim are cut
        // to the header's rounded shape.
        f.setBackground(roundedBackground(R.color.card, radiusRes));
        clipCorners(f, radiusRes);
        // Measured like ExactMeasureView, so the bitmap never sets the header's height.
        ImageView image = new ImageView(context) {
            // exact() gives 0 for non-exact specs: with an AT_MOST 800 px height the image
            // measures 0, and with EXACTLY 400 it measures 400.
            @Override protected void onMeasure(int w, int h) { setMeasuredDimension(exact(w), exact(h)); }
        };
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(drawableRes);
        // Added first, so it draws underneath the scrim that is added next.
        f.addView(image, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new ExactMeasureView(context);
        // The scrim takes the card colour at the three given alphas. With 0, 128 and 255 it runs
        // from fully clear, through half opaque, to solid card along orientation.
        scrim.setBackground(gradientOverlay(R.color.card, a1, a2, a3, radiusRes, orientation));
        f.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        return f;
    }

    // ---- layout helpers
    public void setPaddingRes(View v, int horizontalRes, int verticalRes) {
        // Each value applies to both sides of its axis: horizontalRes to left and right,
        // verticalRes to top and bottom.
        int h = dimension(horizontalRes), vv = dimension(verticalRes);
        v.setPadding(h, vv, h, vv);
    }

    public void addWithBottomMargin(LinearLayout parent, View child) {
        // Each child spans the parent's width at its natural height, with a fixed space_12 gap
        // below it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dimension(R.dimen.space_12);
        parent.addView(child, lp);
    }

    public void padCard(View v) { setPaddingRes(v, R.dimen.space_md, R.dimen.space_12); }

    public void clipCorners(View v, int radiusRes) {
        // Resolved once, at call time. The provider reads the view's current width and height
        // whenever the outline is rebuilt, so the outline follows resizes.
        final float radius = dimension(radiusRes);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) { outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius); }
        });
        // Without clipping, the outline only shapes shadows. With it, the drawn content is cut to
        // the rounded rectangle.
        v.setClipToOutline(true);
    }

    public void setLeadingIcon(TextView v, int iconRes, int tintRes, int sizeRes) {
        // mutate() gives this drawable its own state, so the tint set below does not spread to
        // other views that use the same icon resource.
        Drawable d = context.getDrawable(iconRes).mutate();
        int size = dimension(sizeRes);
        // setCompoundDrawablesRelative uses the bounds already set on the drawable, so they must
        // be set to the requested square first.
        d.setBounds(0, 0, size, size);
        d.setTint(color(tintRes));
        // Relative placement puts the icon at the start side, which is the right side in
        // right-to-left layouts.
        v.setCompoundDrawablesRelative(d, null, null, null);
        v.setCompoundDrawablePadding(dimension(R.dimen.space_6));
    }

    // ---- text
    public TextView styledText(CharSequence text, int sizeRes, int colorRes) {
        TextView t = new TextView(context);
        t.setText(text);
        // Sets the size in raw pixels from getDimension, keeping the fractional px that
        // dimension() would round away.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(sizeRes));
        t.setTextColor(color(colorRes));
        return t;
    }

    /**
     * Changes only the style and keeps the current font family. Returns t so the calls can be
     * chained.
     */
    private TextView bold(TextView t) { t.setTypeface(null, Typeface.BOLD); return t; }
    public TextView title(CharSequence text) { return bold(styledText(text, R.dimen.text_title, R.color.text_primary)); }
    public TextView heroTitle(CharSequence text) { return bold(styledText(text, R.dimen.text_hero, R.color.text_primary)); }
    public TextView caption(CharSequence text) { return styledText(text, R.dimen.text_caption, R.color.text_secondary); }
    public TextView captionRes(int res) { return caption(context.getText(res)); }
    public TextView sectionHeader(int res) { return sectionHeader(context.getText(res)); }

    public TextView sectionHeader(CharSequence text) {
        TextView t = bold(styledText(text, R.dimen.text_subtitle, R.color.text_primary));
        // Vertical padding only: space_xs above and space_sm below, with no horizontal inset.
        t.setPadding(0, dimension(R.dimen.space_xs), 0, dimension(R.dimen.space_sm));
        return t;
    }

    public TextView badge(CharSequence text, int textColorRes, int bgColorRes) {
        TextView t = bold(styledText(text, R.dimen.text_tag, textColorRes));
        t.setSingleLine(true);
        setPaddingRes(t, R.dimen.space_sm, R.dimen.space_xxs);
        t.setBackground(roundedBackground(bgColorRes, R.dimen.radius_pill));
        return t;
    }

    public TextView chip(CharSequence text, boolean selected, Runnable action) {
        // Selection switches three things together: accent text, bold weight and a
        // primary_container fill. Unselected chips use text_secondary, normal weight and
        // surface_subtle.
        TextView t = styledText(text, R.dimen.text_caption, selected ? R.color.accent : R.color.text_secondary);
        t.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        // Keeps at least chip_height of tap height, even for short text.
        t.setMinHeight(dimension(R.dimen.chip_height));
        setPaddingRes(t, R.dimen.space_12, R.dimen.space_xs);
        t.setBackground(rippleBackground(roundedBackground(selected ? R.color.primary_container : R.color.surface_subtle, R.dimen.radius_chip)));
        makeClickable(t, action);
        return t;
    }

    public View chevronLink(CharSequence text, Runnable action) {
        LinearLayout row = horizontalRow();
        // At least touch_min tall, so the small caption still gives a full-size tap target.
        row.setMinimumHeight(dimension(R.dimen.touch_min));
        setPaddingRes(row, R.dimen.space_12, R.dimen.space_xs);
        row.addView(styledText(text, R.dimen.text_caption, R.color.accent));
        row.addView(tintedIcon(R.drawable.ic_chevron_right, R.color.accent, R.dimen.icon_xs));
        row.setBackground(rippleBackground(roundedBackground(R.color.transparent, R.dimen.radius_pill)));
        makeClickable(row, action);
        return row;
    }

    // ---- buttons
    private Button button(CharSequence text, int iconRes, int textColorRes, Drawable bg, Runnable action) {
        // defStyleAttr 0 applies no theme button style. The padding, background and colours set
        // below are the only styling.
        Button b = new Button(context, null, 0);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_body));
        b.setTextColor(color(textColorRes));
        b.setTypeface(null, Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dimension(R.dimen.touch_min));
        b.setSingleLine(true);
        // Single line with an end ellipsis, so long labels shorten instead of wrapping past
        // touch_min height.
        b.setEllipsize(TextUtils.TruncateAt.END);
        setPaddingRes(b, R.dimen.space_14, R.dimen.space_6);
        b.setBackground(rippleBackground(bg));
        // iconRes 0 means no icon. Otherwise the icon is tinted with the text colour, so it
        // matches the label in every variant.
        if (iconRes != 0) setLeadingIcon(b, iconRes, textColorRes, R.dimen.icon_sm);
        makeClickable(b, action);
        return b;
    }

    /**
     * The variants differ only in text colour and background: an accent fill with on_primary text,
     * a surface_subtle fill, a transparent fill, or a transparent fill with an outline stroke.
     */
    public Button primaryButton(CharSequence text, int iconRes, Runnable action) { return button(text, iconRes, R.color.on_primary, roundedBackground(R.color.accent, R.dimen.radius_pill), action); }
    public Button secondaryButton(CharSequence text, int iconRes, Runnable action) { return button(text, iconRes, R.color.text_primary, roundedBackground(R.color.surface_subtle, R.dimen.radius_pill), action); }
    public Button textButton(CharSequence text, int iconRes, Runnable action) { return button(text, iconRes, R.color.accent, roundedBackground(R.color.transparent, R.dimen.radius_pill), action); }
    /**
     * Takes a string resource and never shows an icon.
     */
    public Button outlinedButton(int textRes, Runnable action) { return button(context.getText(textRes), 0, R.color.accent, strokedBackground(R.color.transparent, R.color.outline, R.dimen.radius_pill), action); }
    public Button primaryButtonRes(int textRes, int iconRes, Runnable action) { return primaryButton(context.getText(textRes), iconRes, action); }
    public Button secondaryButtonRes(int textRes, int iconRes, Runnable action) { return secondaryButton(context.getText(textRes), iconRes, action); }
    public Button textButtonRes(int textRes, Runnable action) { return textButton(context.getText(textRes), 0, action); }

    public ImageView iconButton(int iconRes, int tintRes, int descRes, Runnable action) {
        ImageView v = new ImageView(context);
        // CENTER draws the icon unscaled, in the middle of the touch_min square.
        v.setScaleType(ImageView.ScaleType.CENTER);
        v.setImageResource(iconRes);
        v.setColorFilter(color(tintRes));
        v.setContentDescription(context.getText(descRes));
        // Null content with an oval mask: nothing is drawn at rest, and the press ripple is
        // clipped to a circle.
        v.setBackground(circleRipple(null));
        int size = dimension(R.dimen.touch_min);
        // These are LinearLayout params, so a parent of another layout type would need its own
        // params.
        v.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        makeClickable(v, action);
        return v;
    }

    public ImageView backIcon(int iconRes, int descRes, Runnable action) { return iconButton(iconRes, R.color.text_primary, descRes, action); }

    public ImageView tintedIcon(int iconRes, int tintRes, int sizeRes) {
        ImageView v = new ImageView(context);
        // FIT_CENTER scales the icon into the sizeRes square and keeps its aspect ratio, unlike
        // iconButton's unscaled CENTER.
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setImageResource(iconRes);
        v.setColorFilter(color(tintRes));
        int size = dimension(sizeRes);
        v.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return v;
    }

    /** The app icon, rounded, carrying LinearLayout params of sizePx square. */
    public View appIconView(int sizePx, int radiusRes) {
        ImageView v = new ImageView(context);
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        v.setImageResource(R.drawable.ic_app);
        v.setBackground(roundedBackground(R.color.card, radiusRes));
        clipCorners(v, radiusRes);
        // sizePx is already in pixels, not a dimension resource, unlike the other sizing arguments
        // in this class.
        v.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
        return v;
    }

    // ---- rows and inputs
    public EditText textField(int hintRes, String text) {
        EditText e = new EditText(context);
        e.setHint(hintRes);
        e.setText(text);
        // The hint and text colours go through color(), so player mode swaps them too.
        e.setHintTextColor(color(R.color.text_muted));
        e.setTextColor(color(R.color.text_primary));
        e.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_body));
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        e.setSingleLine(true);
        e.setMinHeight(dimension(R.dimen.touch_min));
        setPaddingRes(e, R.dimen.space_12, R.dimen.space_sm);
        e.setBackground(roundedBackground(R.color.surface_subtle, R.dimen.radius_card));
        return e;
    }

    /** Row with a leading icon and a title (plus subtitle when non-null) taking the free width. */
    private LinearLayout itemRow(int iconRes, int titleRes, CharSequence subtitle) {
        LinearLayout row = horizontalRow();
        // The row_height minimum keeps rows the same height whether or not a subtitle is shown.
        row.setMinimumHeight(dimension(R.dimen.row_height));
        setPaddingRes(row, R.dimen.space_md, R.dimen.space_sm);
        ImageView icon = tintedIcon(iconRes, R.color.accent, R.dimen.icon_sm);
        ((LinearLayout.LayoutParams) icon.getLayoutParams()).setMarginEnd(dimension(R.dimen.space_md));
        row.addView(icon);
        LinearLayout texts = verticalColumn();
        texts.addView(styledText(context.getText(titleRes), R.dimen.text_body, R.color.text_primary));
        if (subtitle != null) texts.addView(caption(subtitle));
        // Width 0 with weight 1 gives the text column all the space left after the icon and any
        // trailing views, which pushes those views to the end.
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /** The chevron is always the row's last child. */
    public LinearLayout listItem(int iconRes, int titleRes, CharSequence subtitle, CharSequence value, Runnable action) {
        LinearLayout row = itemRow(iconRes, titleRes, subtitle);
        // A null value adds nothing, so the chevron follows the text column directly.
        if (value != null) {
            TextView v = styledText(value, R.dimen.text_caption, R.color.text_muted);
            v.setSingleLine(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginStart(dimension(R.dimen.space_sm));
            row.addView(v, lp);
        }
        row.addView(tintedIcon(R.drawable.ic_chevron_right, R.color.text_muted, R.dimen.icon_sm));
        row.setBackground(rippleBackground(roundedBackground(R.color.transparent, R.dimen.radius_xs)));
        // The whole row takes the tap, not just the chevron.
        makeClickable(row, action);
        return row;
    }

    /** Adds the row to parent; a tap on the row toggles the switch, which reports to onChange. */
    public Switch switchRow(LinearLayout parent, int iconRes, int titleRes, CharSequence subtitle, boolean checked, Consumer<Boolean> onChange) {
        LinearLayout row = itemRow(iconRes, titleRes, subtitle);
        Switch s = new Switch(context);
        // The checked state is set before the listener is attached, so the initial value never
        // reaches onChange.
        s.setChecked(checked);
        s.setOnCheckedChangeListener(new CheckedListener(onChange));
        row.addView(s);
        row.setBackground(rippleBackground(roundedBackground(R.color.transparent, R.dimen.radius_xs)));
        row.setOnClickListener(new ClickHandler(6, s));
        // Unlike listItem, this method adds the row itself, and the caller receives the Switch
        // rather than the row.
        parent.addView(row);
        return s;
    }

    public LinearLayout emptyState(int illustrationRes, int titleRes, int bodyRes) {
        LinearLayout column = verticalColumn();
        // Centres the illustration horizontally. The full-width title and body centre their own
        // text.
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        setPaddingRes(column, R.dimen.space_lg, R.dimen.space_xl);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(illustrationRes);
        int size = dimension(R.dimen.illustration_size);
        column.addView(image, new LinearLayout.LayoutParams(size, size));
        TextView t = title(context.getText(titleRes));
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        // space_md above the title; the body below gets space_xs.
        tlp.topMargin = dimension(R.dimen.space_md);
        column.addView(t, tlp);
        TextView body = captionRes(bodyRes);
        body.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = dimension(R.dimen.space_xs);
        column.addView(body, blp);
        return column;
    }

    /** Back button only when onBack is non-null, then the title, then the actions. */
    public LinearLayout toolbar(CharSequence title, Runnable onBack, View... actions) {
        LinearLayout bar = horizontalRow();
        bar.setBackgroundColor(color(R.color.background));
        bar.setMinimumHeight(dimension(R.dimen.toolbar_height));
        setPaddingRes(bar, R.dimen.space_xs, R.dimen.space_xs);
        if (onBack != null) bar.addView(backIcon(R.drawable.ic_back, R.string.back, onBack));
        TextView t = title(title);
        // Single line with an end ellipsis, so a long title stays within its weighted width.
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        // The start margin depends on the back icon: space_xs next to it, or space_12 from the bar
        // edge when there is none.
        lp.setMarginStart(dimension(onBack != null ? R.dimen.space_xs : R.dimen.space_12));
        bar.addView(t, lp);
        // Actions are added in the given order after the weighted title, so they sit at the end.
        // With no actions, the bar holds just the title and the optional back icon.
        for (View action : actions) bar.addView(action);
        return bar;
    }

    public LinearLayout toolbarRes(int titleRes, Runnable onBack, View... actions) { return toolbar(context.getText(titleRes), onBack, actions); }

    // ---- dividers
    public View hairline() {
        View v = new View(context);
        v.setBackgroundColor(color(R.color.divider_hairline));
        // Height is at least 1 px, so a hairline dimension that resolves to 0 px still shows.
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, dimension(R.dimen.hairline_height))));
        return v;
    }

    public View divider(int startInsetRes) {
        View v = hairline();
        ((LinearLayout.LayoutParams) v.getLayoutParams()).setMarginStart(dimension(startInsetRes));
        return v;
    }

    // ---- drawables
    private ColorStateList rippleColor() { return ColorStateList.valueOf(0x33000000 | (color(R.color.accent) & 0xFFFFFF)); }
    public Drawable rippleBackground(Drawable content) { return new RippleDrawable(rippleColor(), content, null); }
    /**
     * The oval mask bounds the ripple to a circle inside the view's bounds.
     */
    public Drawable circleRipple(Drawable content) { return new RippleDrawable(rippleColor(), content, new ShapeDrawable(new OvalShape())); }

    public GradientDrawable roundedBackground(int colorRes, int radiusRes) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color(colorRes));
        g.setCornerRadius(dimension(radiusRes));
        return g;
    }

    public GradientDrawable strokedBackground(int fillRes, int strokeRes, int radiusRes) {
        GradientDrawable g = roundedBackground(fillRes, radiusRes);
        // The stroke is at least 1 px wide, even if stroke_width resolves to 0.
        g.setStroke(Math.max(1, dimension(R.dimen.stroke_width)), color(strokeRes));
        return g;
    }

    public GradientDrawable ovalStroke(int fillRes, int strokeRes, int widthRes) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color(fillRes));
        g.setStroke(Math.max(1, dimension(widthRes)), color(strokeRes));
        return g;
    }

    /** radiusRes 0 leaves the corners square. */
    public GradientDrawable verticalGradient(int topRes, int bottomRes, int radiusRes) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color(topRes), color(bottomRes)});
        if (radiusRes != 0) g.setCornerRadius(dimension(radiusRes));
        return g;
    }

    /** One colour at alphas a1, a2, a3 (0–255) along orientation; radiusRes 0 leaves the corners square. */
    public GradientDrawable gradientOverlay(int colorRes, int a1, int a2, int a3, int radiusRes, GradientDrawable.Orientation orientation) {
        // Drops the colour's own alpha and keeps its RGB, so only a1, a2 and a3 decide
        // transparency.
        int c = color(colorRes) & 0xFFFFFF;
        // Each alpha is shifted into the top byte. A white card 0xFFFFFF with alphas 0, 128 and
        // 255 gives 0x00FFFFFF, 0x80FFFFFF and 0xFFFFFFFF.
        GradientDrawable g = new GradientDrawable(orientation, new int[]{a1 << 24 | c, a2 << 24 | c, a3 << 24 | c});
        if (radiusRes != 0) g.setCornerRadius(dimension(radiusRes));
        return g;
    }

    // ---- statics
    /** Press-scale, then run the action (ClickHandler kind 5). */
    public static void makeClickable(View v, Runnable action) { v.setOnClickListener(new ClickHandler(5, action)); }

    /** Text for a failed load by error category, as StateViews.errorState; null or code 0 gives the generic text. */
    public static String errorMessage(Context context, LoadResult<?> result) {
        // Code 0 is treated like a missing result: no specific category.
        if (result == null || result.code == 0) return context.getString(R.string.error_generic);
        // Categories 1, 3, 4 and 5 each have their own text. Category 2 and any other value fall
        // to error_unavailable.
        switch (ErrorCodes.categorize(result.code)) {
            case 1: return context.getString(R.string.error_network);
            case 3: return context.getString(R.string.error_not_found);
            case 4: return context.getString(R.string.error_parse);
            case 5: return context.getString(R.string.error_cancelled);
            default: return context.getString(R.string.error_unavailable);
        }
    }

    /**
     * Returns the size only for an EXACTLY spec; AT_MOST and UNSPECIFIED give 0. Example: EXACTLY
     * 360 gives 360, and AT_MOST 360 gives 0.
     */
    private static int exact(int spec) { return View.MeasureSpec.getMode(spec) == View.MeasureSpec.EXACTLY ? View.MeasureSpec.getSize(spec) : 0; }

    /** Takes its size only from an exact spec, so as an overlay it never sizes its parent. */
    public static class ExactMeasureView extends View {
        public ExactMeasureView(Context context) { super(context); }
        @Override protected void onMeasure(int w, int h) { setMeasuredDimension(exact(w), exact(h)); }
    }
}
