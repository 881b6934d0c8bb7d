/*
 * Builds and drives a full-screen player panel with a fixed header and a swipeable sheet holding
 * the cover, title and artist, a lyric hint, a seek bar and a row of controls. Tracks collect in a
 * queue with no repeated canonical ids, filled by background tasks on AppExecutors.ioExecutor that
 * are keyed by the current scene or the current track. Player and resolve callbacks are posted
 * back to the main thread, where bindTrack rebinds every view from currentTrack. bindTrack
 * compares that track with the latest player snapshot in playback to choose between live position,
 * quality and state and static track metadata. The panel registers itself as a player listener in
 * onResume and removes itself in stopAnimations, so the two must stay paired.
 */
package app.roam;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.q_2;

import app.action.HostActivity;
import app.action.UiHelpers;
import app.concurrent.AppExecutors;
import app.result.LoadResult;
import app.discover.ActionRunnable;
import app.playback.MusicRepository;
import app.playback.ResolveCallback;
import app.playback.ResolveResult;
import app.player.ui.PlaybackControlTask;
import app.ui.ImageLoader;
import app.ui.MaxWidthFrameLayout;
import app.ui.SheetContent;
import app.ui.StateViews;
import app.ui.UiBuilder;

import com.zalveria.App;
import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.player.CoverArt;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels.CanonicalTrack;
import com.zalveria.source.MusicModels.LyricData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class RoamPanel implements SheetContent, ResolveCallback {
    /**
     * SCENE_KEYS, SCENE_TITLES and SCENE_ICONS are parallel arrays matched by index.
     * sceneTitleText finds a key's position here and reads SCENE_TITLES at that position, so the
     * three arrays must keep the same order and length.
     */
    public static final String[] SCENE_KEYS = {"default", "heart", "nostalgia", "sleep", "focus", "workout"};
    public static final int[] SCENE_TITLES = {
            R.string.roam_scene_default,
            R.string.roam_scene_heart,
            R.string.roam_scene_nostalgia,
            R.string.roam_scene_sleep,
            R.string.roam_scene_focus,
            R.string.roam_scene_workout
    };
    public static final int[] SCENE_ICONS = {
            R.drawable.ic_nav_roam,
            R.drawable.ic_heart_mode,
            R.drawable.ic_history,
            R.drawable.ic_timer,
            R.drawable.ic_music_note,
            R.drawable.ic_play_circle
    };

    public final UiBuilder ui;
    public final HostActivity host;

    public final GradientDrawable background;
    /**
     * Holds the current top, middle and floor colours of the panel background. The
     * GradientDrawable below is built from this array, and animateGradient copies these three
     * entries as its starting point.
     */
    public final int[] gradientColors = new int[3];

    public final LinearLayout root;
    public LinearLayout header;
    public int topPadding;
    public TextView sceneTitle;
    public final FrameLayout contentHolder;
    public SwipeSheet sheet;
    public FrameLayout coverFrame;
    public MaxWidthFrameLayout sheetContent;
    public ImageView coverImage;
    public TextView titleText;
    public TextView artistText;
    public TextView qualityBadge;
    public ImageView likeButton;
    public TextView hintTitle;
    public TextView hintView;
    public SeekBar seekBar;
    public TextView elapsedText;
    public TextView durationText;
    public PlayRingButton playButton;

    /**
     * queue and queueIds are kept in step by addTracks. The set refuses an id it already holds, so
     * a track enters the queue at most once.
     */
    public final ArrayList<CanonicalTrack> queue = new ArrayList<>();
    public final LinkedHashSet<String> queueIds = new LinkedHashSet<>();
    /**
     * Position of the current track in queue; -1 means no position. For any out-of-range value,
     * currentTrack falls back to the track in the player snapshot.
     */
    public int index = -1;
    public String scene = "default";
    /**
     * While true, refreshContent shows the loading skeleton. reload sets it true before starting a
     * search and false when no repository is available.
     */
    public boolean ready = true;
    /**
     * maybeLoadMore sets this before starting a page fetch and returns early while it is set, so
     * only one fetch runs at a time.
     */
    public boolean loading;
    public boolean paused;
    /**
     * While true, updateProgress leaves the elapsed label and the bar alone, so playback ticks do
     * not overwrite the position being dragged; stopAnimations clears it.
     */
    public boolean seeking;
    public LoadResult<?> emptyState;
    /**
     * coverKey records the URL the background gradient was last derived from. coverTrackId and
     * lastCoverUrl record the track and URL whose cover image was last loaded. bindTrack checks
     * each pair separately so neither load is repeated.
     */
    public String coverKey = "";
    public String coverTrackId = "";
    public String lastCoverUrl;
    /**
     * Latest player snapshot, taken in onResume and replaced through onResult.
     * isCurrentTrackPlaying compares its track against currentTrack.
     */
    public ResolveResult playback = ResolveResult.empty();
    public LyricData lyrics;
    public String lyricTrackId = "";
    /**
     * positionMs is the live playback position. durationHintMs is taken from the snapshot's
     * bufferedMs field, and durationFor prefers it whenever it is positive.
     */
    public long positionMs;
    public long durationHintMs;
    /**
     * elapsedRealtime of the last accepted skipNext, used to drop taps that come less than 300 ms
     * apart.
     */
    public long lastTickMs;
    /**
     * True while this panel is registered with the player, so onResume never adds it twice and
     * stopAnimations removes it only once.
     */
    public boolean listening;
    public ValueAnimator colorAnimator;

    /**
     * Restores the saved scene, which is forced to a known key. It then builds the whole view
     * tree, and only after that calls reload, because reload and refreshContent touch these views.
     */
    public RoamPanel(HostActivity host, UiBuilder ui) {
        this.host = host;
        this.ui = ui;
        App app = App.instance;
        if (app != null && app.settings != null) {
            scene = sanitizeScene(app.settings.text("roam_scene", "default"));
        }
        // Copies the default glow colours into gradientColors before the drawable is created, so
        // the first frame shows the scene glow rather than zeros.
        int[] glow = glowColors();
        System.arraycopy(glow, 0, gradientColors, 0, 3);
        background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

        root = ui.verticalColumn();
        root.setBackground(background);

        // Header (title capsule + actions) – fixed at top, doesn't swipe with sheet.
        header = ui.verticalColumn();
        header.setBackgroundColor(ui.color(R.color.transparent));
        // topPadding has not been assigned at this point, so the header starts with zero top
        // padding.
        header.setPadding(0, topPadding, 0, 0);
        LinearLayout top = ui.horizontalRow();
        top.setMinimumHeight(ui.dimension(R.dimen.roam_header_height));
        ui.setPaddingRes(top, R.dimen.space_md, R.dimen.space_xs);
        // Every clickable view in this constructor passes a RoamActionTask whose number selects
        // the action. Here 12 is the menu icon, 13 the title capsule, 14 the equalizer icon, 3 the
        // sheet dismiss, 6 the cover, 7 the overflow icon, 8 the lyric row, 9 to 11 dislike,
        // previous and play, and 4 and 5 next and queue.
        top.addView(ui.backIcon(R.drawable.ic_menu, R.string.nav_menu, new RoamActionTask(this, 12)));

        FrameLayout titleSlot = new FrameLayout(ui.context);
        PairLayout titleCapsule = new PairLayout(ui.context);
        titleCapsule.setMinimumHeight(ui.dimension(R.dimen.chip_height));
        ui.setPaddingRes(titleCapsule, R.dimen.space_14, R.dimen.space_xs);
        int card = ui.color(R.color.card);
        // Reuses the card colour at alpha 172 of 255, roughly 67 percent opacity, so the gradient
        // shows through the capsule.
        int capsuleFill = Color.argb(172, Color.red(card), Color.green(card), Color.blue(card));
        GradientDrawable capsuleBg = createRoundRect(ui.dimension(R.dimen.radius_pill), capsuleFill);
        // The stroke is at least 1 px, so the outline still draws when the dimension resolves to
        // zero.
        capsuleBg.setStroke(Math.max(1, ui.dimension(R.dimen.stroke_width)), ui.color(R.color.outline_soft));
        titleCapsule.setBackground(ui.rippleBackground(capsuleBg));
        titleCapsule.setElevation(ui.dimension(R.dimen.elevation_card));
        sceneTitle = ui.styledText(sceneTitleText(), R.dimen.text_body, R.color.text_primary);
        sceneTitle.setTypeface(null, Typeface.BOLD);
        ellipsizeSingleLine(sceneTitle);
        // PairLayout accepts only MarginLayoutParams; -2 is WRAP_CONTENT. The title comes first so
        // that it, rather than the chevron, shrinks when space runs short.
        titleCapsule.addView(sceneTitle, new ViewGroup.MarginLayoutParams(-2, -2));
        ImageView titleChevron = ui.tintedIcon(R.drawable.ic_chevron_down, R.color.text_secondary, R.dimen.icon_sm);
        ViewGroup.MarginLayoutParams chevronLp = new ViewGroup.MarginLayoutParams(
                ui.dimension(R.dimen.icon_sm), ui.dimension(R.dimen.icon_sm));
        chevronLp.leftMargin = ui.dimension(R.dimen.space_xs);
        titleCapsule.addView(titleChevron, chevronLp);
        UiBuilder.makeClickable(titleCapsule, new RoamActionTask(this, 13));
        titleSlot.addView(titleCapsule, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // Zero width with weight 1 gives the slot all the width left between the two icon buttons,
        // so the capsule centred inside it stays centred in the header.
        LinearLayout.LayoutParams titleSlotLp = new LinearLayout.LayoutParams(0, -2, 1);
        titleSlotLp.gravity = Gravity.CENTER_VERTICAL;
        titleSlotLp.leftMargin = ui.dimension(R.dimen.space_sm);
        titleSlotLp.rightMargin = ui.dimension(R.dimen.space_sm);
        top.addView(titleSlot, titleSlotLp);

        top.addView(ui.backIcon(R.drawable.ic_equalizer, R.string.equalizer_title, new RoamActionTask(this, 14)));
        header.addView(top, new LinearLayout.LayoutParams(-1, -2));
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));

        contentHolder = new FrameLayout(ui.context);
        // Zero height with weight 1 lets the holder fill everything below the header.
        // refreshContent swaps the skeleton, the empty or error view, or the player sheet into it.
        root.addView(contentHolder, new LinearLayout.LayoutParams(-1, 0, 1));

        // --- Swipeable player sheet ---
        sheet = new SwipeSheet(ui, new RoamActionTask(this, 3));
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setGravity(Gravity.CENTER_HORIZONTAL);
        sheet.setPadding(ui.dimension(R.dimen.space_xl), 0,
                ui.dimension(R.dimen.space_xl), ui.dimension(R.dimen.space_sm));

        // Three spacers share the sheet's spare height by weights 1, 0.72 and 0.25, a total of
        // 1.97. With 200 px spare they get about 101, 73 and 25 px, which places the cover a
        // little below centre and keeps the controls near the bottom.
        addSpacer(sheet, 1f, 0);

        // Starts at the minimum cover size. SwipeSheet.onMeasure replaces this width and height on
        // every measured pass.
        int cover = ui.dimension(R.dimen.roam_cover_min_size);
        int coverElev = ui.dimension(R.dimen.roam_cover_elevation);
        int sheetRadius = ui.dimension(R.dimen.radius_sheet);
        coverFrame = new FrameLayout(ui.context);
        coverFrame.setBackground(ui.roundedBackground(R.color.card, R.dimen.radius_sheet));
        coverFrame.setElevation(coverElev);
        // The rounded outline together with clipToOutline clips the cover image and frost ring to
        // the sheet corner radius and gives the shadow the same shape.
        coverFrame.setOutlineProvider(new RoundOutline(sheetRadius));
        coverFrame.setClipToOutline(true);
        // Tinted outline shadow colours exist only from Android P, so older devices keep the
        // default shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int tint = CoverArt.blendColors(0.35f, ui.color(R.color.text_primary), ui.color(R.color.accent));
            coverFrame.setOutlineAmbientShadowColor(tint);
            coverFrame.setOutlineSpotShadowColor(tint);
        }
        coverImage = new ImageView(ui.context);
        // Starts with an empty URL; bindTrack later loads the real cover with the same radius.
        ImageLoader.loadRounded(coverImage, "", sheetRadius);
        coverFrame.addView(coverImage, new FrameLayout.LayoutParams(-1, -1));
        // Thin frosted ring over the cover.
        View coverFrost = new View(ui.context);
        int frost = ui.color(R.color.silver_frost);
        GradientDrawable frostRing = createRoundRect(sheetRadius, ui.color(R.color.transparent));
        frostRing.setStroke(Math.max(1, ui.dimension(R.dimen.stroke_width)),
                Color.argb(180, Color.red(frost), Color.green(frost), Color.blue(frost)));
        coverFrost.setBackground(frostRing);
        coverFrame.addView(coverFrost, new FrameLayout.LayoutParams(-1, -1));
        UiBuilder.makeClickable(coverFrame, new RoamActionTask(this, 6));
        LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(cover, cover);
        coverLp.gravity = Gravity.CENTER_HORIZONTAL;
        sheet.addView(coverFrame, coverLp);
        // SwipeSheet scales and fades coverView while dragging and resizes it in onMeasure, so it
        // must point at the frame that carries coverLp.
        sheet.coverView = coverFrame;

        // Title block: title + artist
        addSpacer(sheet, 0.72f, ui.dimension(R.dimen.space_xs));

        LinearLayout titleRow = ui.horizontalRow();
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleBlock = ui.verticalColumn();
        titleText = ui.styledText(ui.context.getString(R.string.player_title_unknown),
                R.dimen.roam_title_size, R.color.text_primary);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(Gravity.START);
        // The title may wrap to two lines before it is ellipsized; the artist line below stays on
        // one.
        titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleBlock.addView(titleText, new LinearLayout.LayoutParams(-1, -2));
        PairLayout subtitleBlock = new PairLayout(ui.context);
        artistText = ui.styledText(ui.context.getString(R.string.player_artist_unknown),
                R.dimen.text_subtitle, R.color.text_secondary);
        artistText.setGravity(Gravity.START);
        ellipsizeSingleLine(artistText);
        subtitleBlock.addView(artistText, new ViewGroup.MarginLayoutParams(-2, -2));
        // Placeholder text only; bindTrack sets the real label or hides the badge when the label
        // is empty.
        qualityBadge = ui.styledText("HQ", R.dimen.text_tag, R.color.accent);
        qualityBadge.setTypeface(null, Typeface.BOLD);
        int bp = ui.dimension(R.dimen.space_6);
        // Vertical padding is at least 1 px so the outlined badge never touches its text.
        int vp = Math.max(1, ui.dimension(R.dimen.hairline_height));
        qualityBadge.setPadding(bp, vp, bp, vp);
        qualityBadge.setBackground(ui.strokedBackground(
                R.color.transparent, R.color.badge_outline, R.dimen.radius_xs));
        ViewGroup.MarginLayoutParams badgeLp = new ViewGroup.MarginLayoutParams(-2, -2);
        badgeLp.leftMargin = ui.dimension(R.dimen.space_6);
        subtitleBlock.addView(qualityBadge, badgeLp);
        LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(-1, -2);
        subtitleLp.topMargin = ui.dimension(R.dimen.space_6);
        titleBlock.addView(subtitleBlock, subtitleLp);
        LinearLayout.LayoutParams titleBlockLp = new LinearLayout.LayoutParams(0, -2, 1);
        titleBlockLp.rightMargin = ui.dimension(R.dimen.space_xs);
        titleRow.addView(titleBlock, titleBlockLp);
        int iconTouch = ui.dimension(R.dimen.touch_min);
        likeButton = new ImageView(ui.context);
        likeButton.setImageResource(R.drawable.ic_heart);
        likeButton.setColorFilter(ui.color(R.color.text_primary));
        likeButton.setScaleType(ImageView.ScaleType.CENTER);
        likeButton.setContentDescription(ui.context.getString(R.string.roam_like));
        likeButton.setBackground(ui.circleRipple(null));
        likeButton.setOnClickListener(new ClickHandler(0, this));
        titleRow.addView(likeButton, new LinearLayout.LayoutParams(iconTouch, iconTouch));
        ImageView titleMore = ui.iconButton(R.drawable.ic_more_vert, R.color.text_secondary,
                R.string.more_actions, new RoamActionTask(this, 7));
        titleRow.addView(titleMore, new LinearLayout.LayoutParams(iconTouch, iconTouch));
        sheet.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));

        // Lyrics hint row
        LinearLayout hintRow = ui.verticalColumn();
        hintRow.setGravity(Gravity.START);
        ui.setPaddingRes(hintRow, R.dimen.space_xxs, R.dimen.space_xs);
        hintRow.setBackground(ui.rippleBackground(ui.roundedBackground(R.color.transparent, R.dimen.radius_card)));
        hintTitle = ui.styledText("", R.dimen.text_title, R.color.accent);
        hintTitle.setTypeface(null, Typeface.BOLD);
        hintTitle.setGravity(Gravity.START);
        ellipsizeSingleLine(hintTitle);
        q_2.l(-1, -2, hintRow, hintTitle);
        hintView = ui.styledText("", R.dimen.text_caption, R.color.text_secondary);
        hintView.setGravity(Gravity.START);
        ellipsizeSingleLine(hintView);
        // INVISIBLE rather than GONE keeps the row's height fixed, so the controls below do not
        // jump when the secondary line appears or disappears.
        hintView.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(-1, -2);
        svLp.topMargin = ui.dimension(R.dimen.space_xxs);
        hintRow.addView(hintView, svLp);
        UiBuilder.makeClickable(hintRow, new RoamActionTask(this, 8));
        LinearLayout.LayoutParams hrLp = new LinearLayout.LayoutParams(-1, -2);
        hrLp.topMargin = ui.dimension(R.dimen.space_12);
        hrLp.bottomMargin = ui.dimension(R.dimen.space_sm);
        sheet.addView(hintRow, hrLp);

        // Seek block: bar + times
        LinearLayout seekBlock = ui.verticalColumn();
        seekBlock.setClipChildren(false);
        seekBlock.setClipToPadding(false);
        seekBar = new SeekBar(ui.context);
        // Progress is kept in thousandths of the duration. updateProgress maps milliseconds to
        // 0..1000 and progressToMs maps back.
        seekBar.setMax(1000);
        // Flat track: background, buffered and played layers.
        int trackHeight = Math.max(2, ui.dimension(R.dimen.player_seek_track_height));
        float trackRadius = trackHeight * 0.5f;
        // Layer ids tie the three drawables to SeekBar roles: the full background, a ClipDrawable
        // clipped by secondary progress, and a ClipDrawable clipped by progress. Both
        // ClipDrawables are clipped from the start edge.
        LayerDrawable seekTrack = new LayerDrawable(new Drawable[]{
                createRoundRect(trackRadius, ui.color(R.color.outline)),
                new ClipDrawable(createRoundRect(trackRadius, ui.color(R.color.ice_frost_tint)),
                        Gravity.START, ClipDrawable.HORIZONTAL),
                new ClipDrawable(createRoundRect(trackRadius, ui.color(R.color.accent)),
                        Gravity.START, ClipDrawable.HORIZONTAL)});
        seekTrack.setId(0, android.R.id.background);
        seekTrack.setId(1, android.R.id.secondaryProgress);
        seekTrack.setId(2, android.R.id.progress);
        for (int layer = 0; layer < 3; layer++) {
            // All layers get the same fixed height, centred vertically, so the track stays
            // trackHeight thick however tall the bar is. Its radius of half the height makes the
            // ends round.
            seekTrack.setLayerHeight(layer, trackHeight);
            seekTrack.setLayerGravity(layer, Gravity.CENTER_VERTICAL);
        }
        seekBar.setProgressDrawable(seekTrack);
        int thumbD = Math.max(8, ui.dimension(R.dimen.player_seek_thumb_size));
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setSize(thumbD, thumbD);
        thumb.setColor(ui.color(R.color.card));
        thumb.setStroke(Math.max(2, ui.dimension(R.dimen.stroke_width) * 2), ui.color(R.color.accent));
        seekBar.setThumb(thumb);
        // An offset and side padding of half the thumb diameter keep the whole thumb inside the
        // bar at both 0 and 1000.
        seekBar.setThumbOffset(thumbD / 2);
        // With split track off, the track is drawn unbroken beneath the thumb instead of being cut
        // around it.
        seekBar.setSplitTrack(false);
        int sp = ui.dimension(R.dimen.space_sm);
        seekBar.setPadding(thumbD / 2, sp, thumbD / 2, sp);
        seekBar.setOnSeekBarChangeListener(new SeekListener(this));
        seekBlock.addView(seekBar, new LinearLayout.LayoutParams(-1, -2));
        // SwipeSheet treats touches that begin on this block, plus a hitInset margin above and
        // below, as seek gestures rather than sheet drags.
        sheet.headerView = seekBlock;

        LinearLayout times = ui.horizontalRow();
        elapsedText = ui.styledText("00:00", R.dimen.text_micro, R.color.text_muted);
        times.addView(elapsedText, new LinearLayout.LayoutParams(0, -2, 1));
        durationText = ui.styledText("00:00", R.dimen.text_micro, R.color.text_muted);
        durationText.setGravity(Gravity.END);
        times.addView(durationText, new LinearLayout.LayoutParams(0, -2, 1));
        // The same half-thumb inset as the bar's padding, so the time labels line up with the ends
        // of the track.
        int thumbInset = Math.max(8, ui.dimension(R.dimen.player_seek_thumb_size)) / 2;
        LinearLayout.LayoutParams timesLp = new LinearLayout.LayoutParams(-1, -2);
        timesLp.leftMargin = thumbInset;
        timesLp.rightMargin = thumbInset;
        timesLp.topMargin = ui.dimension(R.dimen.space_xxs);
        seekBlock.addView(times, timesLp);

        LinearLayout.LayoutParams seekBlockLp = new LinearLayout.LayoutParams(-1, -2);
        seekBlockLp.bottomMargin = ui.dimension(R.dimen.space_sm);
        sheet.addView(seekBlock, seekBlockLp);

        // Control buttons: dislike, prev, play/pause, next, queue
        LinearLayout controls = ui.horizontalRow();
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setClipChildren(false);
        addControl(controls, R.drawable.ic_close, R.color.text_secondary, R.string.roam_dislike,
                new RoamActionTask(this, 9));
        addControl(controls, R.drawable.ic_prev, R.color.text_primary, R.string.player_prev,
                new RoamActionTask(this, 10));

        playButton = new PlayRingButton(ui, new RoamActionTask(this, 11));
        int ringD = ui.dimension(R.dimen.roam_play_ring_size);
        LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(ringD, ringD);
        playLp.gravity = Gravity.CENTER_VERTICAL;
        playLp.leftMargin = ui.dimension(R.dimen.space_xs);
        playLp.rightMargin = ui.dimension(R.dimen.space_xs);
        controls.addView(playButton, playLp);

        addControl(controls, R.drawable.ic_next, R.color.text_primary, R.string.roam_next,
                new RoamActionTask(this, 4));
        addControl(controls, R.drawable.ic_queue, R.color.text_secondary, R.string.player_queue,
                new RoamActionTask(this, 5));

        sheet.addView(controls, new LinearLayout.LayoutParams(-1, -2));

        addSpacer(sheet, 0.25f, ui.dimension(R.dimen.space_xs));

        // constrainWidth wraps the sheet in a width-limited frame. The cast below relies on the
        // sheet then holding FrameLayout.LayoutParams, and setting the height to -1 makes the
        // sheet fill that frame vertically.
        sheetContent = ui.constrainWidth(sheet, R.dimen.bottom_sheet_max_width);
        FrameLayout.LayoutParams sheetLp = (FrameLayout.LayoutParams) sheet.getLayoutParams();
        sheetLp.height = -1;
        sheetLp.gravity = Gravity.CENTER_HORIZONTAL;
        sheet.setLayoutParams(sheetLp);

        reload(false);
    }

    @Override
    public final LinearLayout getContainer() {
        return root;
    }

    @Override
    public final void onProgress(long positionMs, long bufferedMs) {
        // Progress may arrive on any thread, so ProgressTask carries both values to the main
        // thread before any view is touched.
        AppExecutors.postToMain(new ProgressTask(this, positionMs, bufferedMs, 0));
    }

    @Override
    public final void onPause() {
        // Showing and hiding both reset transient visuals and detach the player listener.
        // onResume attaches it again.
        stopAnimations();
    }

    @Override
    public final void onDestroy() {
        // Sets paused before stopAnimations, which also drops the player listener and resets
        // transient animations.
        paused = true;
        stopAnimations();
    }

    @Override
    public final void onResume() {
        // Refreshes the snapshot first so the branches below compare against current player state.
        // The snapshot's bufferedMs is copied into durationHintMs for durationFor.
        MusicPlayerController p = getPlayerController();
        if (p != null) {
            playback = p.snapshotState();
            positionMs = playback.positionMs;
            durationHintMs = playback.bufferedMs;
            if (!listening) {
                p.addListener(this);
                listening = true;
            }
        }
        // Not ready with an empty queue and no host playback: start a fresh load. Not ready with
        // tracks queued: reload the current track's data by its id (task 0) and rebind. Host
        // playback active with an empty queue: only refresh, which shows the skeleton.
        if (!ready && queue.isEmpty()
                && (host == null || !((MainActivity) host).isPlaybackActive())) {
            reload(false);
        } else if (!ready && !queue.isEmpty()) {
            CanonicalTrack cur = currentTrack();
            if (cur != null) {
                MusicRepository repo = getMusicRepo();
                if (repo != null) {
                    AppExecutors.ioExecutor.execute(new StringLoadTask(this, repo, cur.canonicalId, 0));
                }
            }
            bindTrack();
        } else if (host != null && ((MainActivity) host).isPlaybackActive() && queue.isEmpty()) {
            refreshContent();
        }
    }

    @Override
    public final void onResult(ResolveResult result) {
        // Resolve results are posted to the main thread as ActionRunnable code 15 together with
        // the result.
        AppExecutors.postToMain(new ActionRunnable(this, result, 15));
    }

    /**
     * Compares canonical ids rather than objects, so a copy such as one from withFavorite still
     * counts as the playing track. Returns false when either side has no track.
     */
    public final boolean isCurrentTrackPlaying() {
        CanonicalTrack cur = currentTrack();
        return cur != null && playback != null && playback.track != null
                && cur.canonicalId.equals(playback.track.canonicalId);
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // Re-layout the sheet after configuration changes.
        if (sheetContent != null) {
            sheetContent.requestLayout();
        }
        if (sheet != null) {
            sheet.requestLayout();
        }
    }

    /**
     * Without a repository the panel shows error state 3 and stays not ready. Otherwise it shows
     * the skeleton at once and searches in the background under cacheKey. The reshuffle flag is
     * passed through unchanged, and skipNext sets it when the queue is exhausted.
     */
    public final void reload(boolean reshuffle) {
        MusicRepository repo = getMusicRepo();
        if (repo == null) {
            ready = false;
            emptyState = LoadResult.failure(3);
            refreshContent();
            return;
        }
        ready = true;
        emptyState = null;
        refreshContent();
        CanonicalTrack cur = currentTrack();
        String key = cacheKey(cur);
        AppExecutors.ioExecutor.execute(new SearchTask(this, repo, key, reshuffle));
    }

    public final void refreshContent() {
        contentHolder.removeAllViews();
        // The skeleton also appears when nothing is queued but the host reports active playback,
        // so the error or empty view does not flash while that playback is being picked up.
        boolean hostPlay = !ready && queue.isEmpty()
                && host != null && ((MainActivity) host).isPlaybackActive();
        if (ready || hostPlay) {
            contentHolder.addView(StateViews.skeleton(ui),
                    new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
            return;
        }
        if (queue.isEmpty()) {
            // A stored failure shows an error view with retry action 1; with no failure recorded,
            // the empty view with refresh action 2 is shown.
            View empty = emptyState != null
                    ? StateViews.errorState(ui, emptyState, new RoamActionTask(this, 1))
                    : StateViews.emptyState(ui, R.string.empty_title, R.string.roam_empty, R.string.refresh,
                    new RoamActionTask(this, 2));
            empty.setBackgroundColor(ui.color(R.color.transparent));
            contentHolder.addView(empty, new FrameLayout.LayoutParams(-1, -1));
            return;
        }
        // A view can have only one parent, so sheetContent is detached from wherever it sits
        // before it is added again. Without this, addView would throw IllegalStateException on the
        // second refresh.
        if (sheetContent.getParent() instanceof ViewGroup) {
            ((ViewGroup) sheetContent.getParent()).removeView(sheetContent);
        }
        contentHolder.addView(sheetContent, new FrameLayout.LayoutParams(-1, -1));
        bindTrack();
    }

    /**
     * Prefers the queue entry at index. With no valid index it falls back to the snapshot's track,
     * so a panel with an empty queue can still show what the player has.
     */
    public final CanonicalTrack currentTrack() {
        if (index >= 0 && index < queue.size()) {
            return queue.get(index);
        }
        return playback != null ? playback.track : null;
    }

    public static MusicRepository getMusicRepo() {
        App app = App.instance;
        return app != null ? app.playbackController : null;
    }

    public static MusicPlayerController getPlayerController() {
        App app = App.instance;
        return app != null ? app.player : null;
    }

    /**
     * Returns the matching entry of SCENE_KEYS, and "default" for null or any unknown value. A
     * stale saved setting therefore cannot select a missing scene.
     */
    public static String sanitizeScene(String value) {
        if (value != null) {
            for (String key : SCENE_KEYS) {
                if (key.equals(value)) {
                    return key;
                }
            }
        }
        return "default";
    }

    /**
     * Joins the roam title and the scene's title with a middle dot. For scene "focus" the loop
     * stops at position 4 and reads SCENE_TITLES[4]; an unknown scene is first mapped to "default"
     * and so lands on position 0.
     */
    public final String sceneTitleText() {
        StringBuilder builder = new StringBuilder()
                .append(ui.context.getString(R.string.roam_title)).append(" \u00b7 ");
        String key = sanitizeScene(scene);
        int position = 0;
        for (int i = 0; i < SCENE_KEYS.length; i++) {
            if (SCENE_KEYS[i].equals(key)) {
                position = i;
                break;
            }
        }
        return builder.append(ui.context.getString(SCENE_TITLES[position])).toString();
    }

    public final void bindTrack() {
        CanonicalTrack track = currentTrack();
        if (track == null) {
            return;
        }
        // A null cover URL becomes an empty string and any other URL is trimmed, so the
        // comparisons below never see null or stray spaces.
        String coverUrl = track.coverUrl == null ? "" : track.coverUrl.trim();

        // Reload only when the track or cover URL changes.
        boolean coverChanged = !track.canonicalId.equals(coverTrackId);
        if (coverChanged || !coverUrl.equals(lastCoverUrl)) {
            // The fade-in runs only when one track replaces another, not on the first bind when
            // coverTrackId is still empty.
            boolean animateCover = !coverTrackId.isEmpty() && coverChanged;
            coverTrackId = track.canonicalId;
            lastCoverUrl = coverUrl;
            ImageLoader.loadRounded(coverImage, coverUrl, ui.dimension(R.dimen.radius_sheet));
            if (animateCover && coverImage != null) {
                coverImage.animate().cancel();
                // Drops the new cover to 72 percent opacity and fades it back to full over 220 ms;
                // cancelling first stops an earlier fade from fighting this one.
                coverImage.setAlpha(0.72f);
                coverImage.animate().alpha(1f).setDuration(220).start();
            }
            // Per-track data is requested only when the track id changes, not when the same track
            // merely gets a new cover URL.
            if (coverChanged) {
                MusicRepository repo = getMusicRepo();
                if (repo != null) {
                    AppExecutors.ioExecutor.execute(new StringLoadTask(this, repo, track.canonicalId, 0));
                }
            }
        }
        String normalized = coverUrl.trim();
        // Gated separately from the image load. An empty URL animates the background back to the
        // default glow; any other URL decodes the image asynchronously and hands the URL to
        // ResultConsumer along with this panel.
        if (!normalized.equals(coverKey)) {
            coverKey = normalized;
            if (normalized.isEmpty()) {
                animateGradient(glowColors());
            } else {
                CoverArt.loadImageAsync(ui.context, normalized,
                        new ResultConsumer(this, normalized, 0));
            }
        }

        titleText.setText(track.title.isEmpty() ? ui.context.getString(R.string.player_title_unknown) : track.title);
        String subtitle = UiHelpers.artistAlbumLine(track);
        artistText.setText(subtitle.isEmpty() ? ui.context.getString(R.string.player_artist_unknown) : subtitle);

        boolean prepared = isCurrentTrackPlaying();
        // The playing track takes its quality label from the player's snapshot; any other track
        // uses its own metadata. An empty label hides the badge instead of showing an empty
        // outline.
        String qual = prepared ? UiHelpers.qualityShortLabel(playback.quality) : UiHelpers.qualityBadge(track);
        if (qual.isEmpty()) {
            qualityBadge.setVisibility(View.GONE);
        } else {
            qualityBadge.setVisibility(View.VISIBLE);
            qualityBadge.setText(qual);
        }

        updateLikeIcon(track.favorite);
        // The icon shows pause only when the shown track is the player's track and the snapshot's
        // shuffle flag is set. The ring spins when its crossfade flag is set, and is restarted
        // only when that value changes.
        playButton.setPlaying(prepared && playback.shuffle);
        PlayRingButton playRing = playButton;
        boolean spin = prepared && playback.crossfade;
        if (playRing.playing != spin) {
            playRing.playing = spin;
            playRing.updateSpin();
            playRing.invalidate();
        }
        // Tracks that are not playing show position 0, so the bar does not carry another track's
        // progress over.
        long pos = prepared ? positionMs : 0;
        long dur = durationFor(track);
        updateProgress(pos, dur);
        updateLyrics();
    }

    /**
     * For the playing track, a positive durationHintMs wins, then a positive snapshot bufferedMs.
     * Otherwise the track's own durationMs is used, clamped at 0. For example, a hint of 0 and
     * bufferedMs of 180000 gives 180000.
     */
    public final long durationFor(CanonicalTrack track) {
        if (isCurrentTrackPlaying()) {
            if (durationHintMs > 0L) {
                return durationHintMs;
            }
            if (playback.bufferedMs > 0L) {
                return playback.bufferedMs;
            }
        }
        return track != null ? Math.max(0L, track.durationMs) : 0L;
    }

    /**
     * Chooses one message for the hint row in priority order: the buffering text while the
     * crossfade flag is set, then the error with a retry hint when the result failed and the
     * shuffle flag is clear, then lyric lines.
     */
    public final void updateLyrics() {
        CanonicalTrack track = currentTrack();
        if (track == null) {
            return;
        }
        boolean prepared = isCurrentTrackPlaying();
        if (prepared && playback.crossfade) {
            setLyricLine(ui.context.getString(R.string.player_buffering), R.color.accent, Typeface.BOLD, "");
            return;
        }
        if (prepared && playback.result != null && !playback.result.isSuccess() && !playback.shuffle) {
            setLyricLine(UiBuilder.errorMessage(ui.context, playback.result), R.color.error, Typeface.BOLD,
                    ui.context.getString(R.string.roam_tap_retry_hint));
            return;
        }
        // Snapshot lyrics win when present and non-empty; otherwise the lyrics loaded for
        // lyricTrackId are used.
        LyricData displayLyrics = prepared && playback.lyrics != null && !playback.lyrics.isEmpty()
                ? playback.lyrics : lyrics;
        if (displayLyrics == null || displayLyrics.isEmpty()) {
            setLyricLine(ui.context.getString(R.string.player_lyrics_empty), R.color.text_muted, Typeface.NORMAL, "");
            return;
        }
        long position = prepared ? positionMs : 0;
        String[] line = UiHelpers.currentLyricPair(displayLyrics, position);
        // When the pair's first entry is empty the placeholder takes the main line, but the second
        // entry is still shown beneath it.
        if (line[0].isEmpty()) {
            setLyricLine(ui.context.getString(R.string.player_lyrics_empty), R.color.text_muted, Typeface.NORMAL, line[1]);
        } else {
            setLyricLine(line[0], R.color.accent, Typeface.BOLD, line[1]);
        }
    }

    public final void setLyricLine(String primary, int color, int style, String secondary) {
        hintTitle.setText(primary);
        hintTitle.setTextColor(ui.color(color));
        hintTitle.setTypeface(null, style);
        // An empty or null secondary line leaves the view INVISIBLE, keeping the row's height.
        boolean hasSecondary = secondary != null && secondary.length() > 0;
        hintView.setText(hasSecondary ? secondary : "");
        hintView.setVisibility(hasSecondary ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Negative inputs are clamped to 0. The duration label updates even while seeking, but the
     * elapsed label and bar wait until the drag ends. For example, position 45000 and duration
     * 180000 gives 45000*1000/180000 = 250; positions past the duration are capped at 1000.
     */
    public final void updateProgress(long position, long duration) {
        long safePosition = Math.max(0, position);
        long safeDuration = Math.max(0, duration);
        durationText.setText(UiHelpers.formatDuration(safeDuration));
        if (!seeking) {
            elapsedText.setText(UiHelpers.formatDuration(safePosition));
            // Secondary progress comes from the snapshot's totalMs, only for the playing track,
            // using the same thousandths scale.
            long bufMs = isCurrentTrackPlaying() ? playback.totalMs : 0;
            seekBar.setProgress(safeDuration > 0 && safePosition > 0 ? (int) Math.min(1000, safePosition * 1000 / safeDuration) : 0);
            seekBar.setSecondaryProgress(safeDuration > 0 && bufMs > 0
                    ? (int) Math.min(1000, bufMs * 1000 / safeDuration) : 0);
        }
    }

    /**
     * Inverse of the bar mapping. Progress 250 over 180000 ms gives 0.25 * 180000 = 45000.
     * Progress above 1000 is capped, and a progress or duration of zero or less yields 0.
     */
    public static long progressToMs(int progress, long duration) {
        if (duration <= 0 || progress <= 0) {
            return 0;
        }
        return Math.round(Math.min(1000, progress) / 1000d * duration);
    }

    /** Adds an icon button in an equal-weight cell of the control bar. */
    public final void addControl(LinearLayout bar, int icon, int tint, int label, RoamActionTask action) {
        // Each control sits in an equal-weight cell so the buttons spread evenly around the
        // fixed-size play ring. Each button gets a touch_min square hit area centred in its cell.
        FrameLayout cell = new FrameLayout(ui.context);
        cell.setClipChildren(false);
        ImageView button = ui.iconButton(icon, tint, label, action);
        int hit = ui.dimension(R.dimen.touch_min);
        cell.addView(button, new FrameLayout.LayoutParams(hit, hit, Gravity.CENTER));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.gravity = Gravity.CENTER_VERTICAL;
        bar.addView(cell, lp);
    }

    /**
     * With no player it shows a toast. For the playing track it reads a fresh snapshot: with the
     * shuffle flag set it cancels the pending timer and posts command 2, otherwise it posts
     * commands 4 and then 0 in that order on the player's handler. Any other track hands the whole
     * queue to the player, starting at index or at 0 when index is -1.
     */
    public final void togglePlay() {
        MusicPlayerController player = getPlayerController();
        if (player == null) {
            UiHelpers.showToastResource(ui.context, R.string.error_unavailable);
            return;
        }
        if (isCurrentTrackPlaying()) {
            ResolveResult prepared = player.snapshotState();
            Handler h = player.mainHandler;
            if (prepared.shuffle) {
                player.cancelPendingTimer();
                h.post(new PlaybackControlTask(player, 2));
            } else {
                h.post(new PlaybackControlTask(player, 4));
                h.post(new PlaybackControlTask(player, 0));
            }
        } else if (!queue.isEmpty()) {
            player.setQueue(queue, Math.max(0, index));
        }
    }

    public final void skipNext() {
        // elapsedRealtime is monotonic, so the 300 ms debounce ignores wall-clock changes. A
        // second tap within 300 ms is dropped without updating lastTickMs.
        long now = SystemClock.elapsedRealtime();
        if (now - lastTickMs < 300) {
            return;
        }
        lastTickMs = now;
        // An empty queue, or a tap on the last track, triggers a reshuffled reload instead of
        // advancing.
        if (queue.isEmpty()) {
            reload(true);
            return;
        }
        if (index + 1 < queue.size()) {
            index++;
            // Starts playback before rebinding. onTrackChanged runs before bindTrack so the stale
            // lyrics are already cleared when updateLyrics reads them.
            UiHelpers.playTracks(ui.context, queue, index);
            onTrackChanged(currentTrack());
            bindTrack();
            maybeLoadMore();
        } else {
            reload(true);
        }
    }

    public final void onTrackChanged(CanonicalTrack track) {
        // Repeated calls for the same track are ignored. Lyrics are cleared before the background
        // QueueRunnable starts, so the old track's lines are not shown while it runs.
        if (track == null || track.canonicalId.equals(lyricTrackId)) {
            return;
        }
        lyricTrackId = track.canonicalId;
        lyrics = null;
        MusicRepository repo = getMusicRepo();
        if (repo == null) {
            return;
        }
        AppExecutors.ioExecutor.execute(new QueueRunnable(this, repo, track, 0));
    }

    public final void maybeLoadMore() {
        // Fetches more once two or fewer tracks remain after index. With 10 tracks, index 7 leaves
        // 2 and fetches; index 6 leaves 3 and returns.
        if (loading || queue.isEmpty() || queue.size() - 1 - index > 2) {
            return;
        }
        MusicRepository repo = getMusicRepo();
        if (repo == null) {
            return;
        }
        loading = true;
        CanonicalTrack cur = currentTrack();
        String key = cacheKey(cur);
        // StringLoadTask mode 1 is the page fetch, keyed the same way as reload's search.
        AppExecutors.ioExecutor.execute(new StringLoadTask(this, repo, key, 1));
    }

    public final void addTracks(List<CanonicalTrack> tracks) {
        for (CanonicalTrack track : tracks) {
            // Null entries are skipped, and LinkedHashSet.add returns false for an id already
            // present, so duplicates are dropped while arrival order is kept.
            if (track != null && queueIds.add(track.canonicalId)) {
                queue.add(track);
            }
        }
    }

    public final String cacheKey(CanonicalTrack track) {
        // The default scene keys on the current track's id, or on "" when there is none; any other
        // scene keys on the scene itself, for example "scene:focus".
        return "default".equals(scene) ? (track == null ? "" : track.canonicalId) : "scene:" + scene;
    }

    public final int[] glowColors() {
        int top = ui.color(R.color.roam_glow_top);
        int bottom = ui.color(R.color.roam_glow_bottom);
        int floor = ui.color(R.color.background);
        // Returns top, a blend of top and bottom with factor 0.48, and the app background as the
        // floor colour.
        return new int[]{top, CoverArt.blendColors(0.48f, top, bottom), floor};
    }

    public final void openPlayer() {
        if (currentTrack() == null) {
            return;
        }
        // Starts the queue only when the shown track is not already the player's, so opening the
        // full player does not restart playback. The host is assumed to be a MainActivity.
        if (!queue.isEmpty() && !isCurrentTrackPlaying()) {
            UiHelpers.playTracks(ui.context, queue, Math.max(0, index));
        }
        if (host != null) {
            MainActivity a = (MainActivity) host;
            a.startActivity(new Intent(a, PlayerActivity.class));
        }
    }

    /**
     * Resets every transient effect to rest. listening is cleared before removeListener so the
     * flag matches even if no player exists. The sheet and cover drag transforms are also
     * restored, so a gesture interrupted by pause does not leave the sheet lifted.
     */
    public final void stopAnimations() {
        seeking = false;
        if (listening) {
            listening = false;
            MusicPlayerController player = getPlayerController();
            if (player != null) {
                player.removeListener(this);
            }
        }
        if (playButton != null) {
            PlayRingButton playRing = playButton;
            if (playRing.playing) {
                playRing.playing = false;
                playRing.updateSpin();
                playRing.invalidate();
            }
        }
        if (colorAnimator != null) {
            colorAnimator.cancel();
            colorAnimator = null;
        }
        if (sheet != null) {
            sheet.dragging = false;
            sheet.suppressDrag = false;
            sheet.animate().cancel();
            sheet.setTranslationY(0);
            if (sheet.coverView != null) {
                sheet.coverView.animate().cancel();
                sheet.coverView.setScaleX(1f);
                sheet.coverView.setScaleY(1f);
                sheet.coverView.setAlpha(1f);
            }
        }
        if (likeButton != null) {
            likeButton.animate().cancel();
            likeButton.setScaleX(1f);
            likeButton.setScaleY(1f);
        }
        if (coverImage != null) {
            coverImage.animate().cancel();
            coverImage.setAlpha(1f);
        }
    }

    public final void updateFavorite(String trackId, boolean favorite) {
        // Only the entry at index is replaced, with a withFavorite copy, and only when its id
        // matches. The like icon is set from favorite in every case.
        if (index >= 0 && index < queue.size() && trackId.equals(queue.get(index).canonicalId)) {
            queue.set(index, queue.get(index).withFavorite(favorite));
        }
        updateLikeIcon(favorite);
    }

    public final void updateLikeIcon(boolean favorite) {
        if (likeButton == null) {
            return;
        }
        likeButton.setImageResource(favorite ? R.drawable.ic_heart_filled : R.drawable.ic_heart);
        likeButton.setColorFilter(ui.color(favorite ? R.color.heart_active : R.color.text_primary));
    }

    public final void animateGradient(int[] target) {
        // A running animation is cancelled first, and the start colours are read from
        // gradientColors afterwards, so a new animation starts from wherever the last one stopped.
        if (colorAnimator != null) {
            colorAnimator.cancel();
            colorAnimator = null;
        }
        int[] from = new int[]{gradientColors[0], gradientColors[1], gradientColors[2]};
        // Identical targets return early, leaving colorAnimator null, so repeated binds with the
        // same cover do not restart the animation.
        if (from[0] == target[0] && from[1] == target[1] && from[2] == target[2]) {
            return;
        }
        colorAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Runs 0 to 1 over 340 ms with deceleration; GradientUpdateListener receives both colour
        // arrays.
        colorAnimator.setDuration(340);
        colorAnimator.setInterpolator(new DecelerateInterpolator());
        colorAnimator.addUpdateListener(new GradientUpdateListener(this, from, target));
        colorAnimator.start();
    }

    /** Lays out at most two children in a row; the first shrinks to leave room for the second. */
    public static final class PairLayout extends ViewGroup {
        public PairLayout(Context context) {
            super(context);
        }

        @Override
        public final boolean checkLayoutParams(ViewGroup.LayoutParams params) {
            // Only MarginLayoutParams are accepted; generateLayoutParams wraps any other type so
            // the casts in measure and layout cannot fail.
            return params instanceof ViewGroup.MarginLayoutParams;
        }

        @Override
        public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new ViewGroup.MarginLayoutParams(-2, -2);
        }

        @Override
        public final ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
            return !(params instanceof ViewGroup.MarginLayoutParams) ? new ViewGroup.MarginLayoutParams(params) : params;
        }

        @Override
        public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int paddingTop = getPaddingTop();
            int innerHeight = Math.max(0, bottom - top - paddingTop - getPaddingBottom());
            // In right-to-left layouts the cursor starts at the inner right edge and moves left,
            // so the pair mirrors.
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int cursor;
            if (rtl) {
                cursor = right - left - getPaddingRight();
            } else {
                cursor = getPaddingLeft();
            }
            int count = Math.min(2, getChildCount());
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    int childWidth = child.getMeasuredWidth();
                    int childHeight = child.getMeasuredHeight();
                    // Each child is centred in the inner height after its margins. A child taller
                    // than the space is clamped to start at the top padding rather than above it.
                    int childTop = Math.max(0, (innerHeight - lp.topMargin - lp.bottomMargin - childHeight) / 2)
                            + (paddingTop + lp.topMargin);
                    int childLeft;
                    if (rtl) {
                        childLeft = cursor - lp.leftMargin - childWidth;
                    } else {
                        childLeft = cursor + lp.leftMargin;
                    }
                    int childRight = childWidth + childLeft;
                    child.layout(childLeft, childTop, childRight, childHeight + childTop);
                    if (rtl) {
                        cursor = childLeft - lp.rightMargin;
                    } else {
                        cursor = lp.rightMargin + childRight;
                    }
                }
            }
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int available = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // Example: with 300 px available and a second child 40 px wide plus a 6 px margin,
            // secondWidth is 46, so a first child wanting 400 px is limited to 254 px and
            // ellipsizes.
            View first = getChildCount() > 0 ? getChildAt(0) : null;
            View second = getChildCount() > 1 ? getChildAt(1) : null;
            int secondWidth;
            int secondHeight;
            if (second != null && second.getVisibility() != View.GONE) {
                measureChildWithMargins(second, widthMeasureSpec, 0, heightMeasureSpec, 0);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) second.getLayoutParams();
                secondWidth = second.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                secondHeight = second.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            } else {
                secondWidth = 0;
                secondHeight = 0;
            }
            int firstWidth;
            int firstHeight = 0;
            if (first != null && first.getVisibility() != View.GONE) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) first.getLayoutParams();
                int horizontalMargins = lp.leftMargin + lp.rightMargin;
                int verticalMargins = lp.topMargin + lp.bottomMargin;
                // With an UNSPECIFIED width there is no limit, so both children get their natural
                // widths.
                int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                        ? Integer.MAX_VALUE : Math.max(0, available - secondWidth - horizontalMargins);
                int childWidthSpec;
                if (widthMode == MeasureSpec.UNSPECIFIED) {
                    childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                } else {
                    int childMode;
                    // A MATCH_PARENT first child under an EXACTLY spec takes exactly the remaining
                    // width; every other case is AT_MOST, so wrap-content text stays only as wide
                    // as needed.
                    if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                        childMode = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
                    } else {
                        childMode = MeasureSpec.AT_MOST;
                    }
                    childWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, childMode);
                }
                first.measure(childWidthSpec,
                        ViewGroup.getChildMeasureSpec(heightMeasureSpec, verticalPadding + verticalMargins, lp.height));
                firstWidth = first.getMeasuredWidth() + horizontalMargins;
                firstHeight = first.getMeasuredHeight() + verticalMargins;
            } else {
                firstWidth = 0;
            }
            // Height is the taller of the two children plus padding, never below the minimum
            // height; the width is the sum of both children and the padding.
            int height = Math.max(getSuggestedMinimumHeight(), Math.max(firstHeight, secondHeight) + verticalPadding);
            setMeasuredDimension(
                    View.resolveSize(Math.max(getSuggestedMinimumWidth(), firstWidth + secondWidth + horizontalPadding),
                            widthMeasureSpec),
                    View.resolveSize(height, heightMeasureSpec));
        }
    }

    /**
     * A round play button inside a larger frame that can draw a halo circle with a rotating arc
     * around it. The playing field drives only the ring; setPlaying only swaps the icon and
     * description.
     */
    public static final class PlayRingButton extends FrameLayout {
        public final ImageView icon;
        public final float ringSize;
        public final Paint ringPaint;
        public final Paint arcPaint;
        public final RectF ringBounds = new RectF();
        public float ringAngle;
        public ValueAnimator spinner;
        public boolean playing;

        public PlayRingButton(UiBuilder ui, RoamActionTask action) {
            super(ui.context);
            setWillNotDraw(false);
            setClipChildren(false);
            setClipToPadding(false);
            // ringSize is the inner disc's diameter; onDraw sizes the halo from it plus stroke.
            ringSize = ui.dimension(R.dimen.roam_play_btn_size);
            // The stroke is 2.2 times the theme stroke width, and never thinner than 2 px.
            float stroke = Math.max(2f, ui.dimension(R.dimen.stroke_width) * 2.2f);
            int haloColor = ui.color(R.color.nav_active_halo);
            Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
            halo.setColor(haloColor);
            halo.setStyle(Paint.Style.STROKE);
            halo.setStrokeWidth(stroke);
            ringPaint = halo;
            int arcColor = ui.color(R.color.secondary);
            Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
            arc.setColor(arcColor);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(stroke);
            arc.setStrokeCap(Paint.Cap.ROUND);
            arcPaint = arc;

            FrameLayout disc = new FrameLayout(ui.context);
            GradientDrawable rim = ui.verticalGradient(R.color.primary, R.color.accent, 0);
            rim.setShape(GradientDrawable.OVAL);
            disc.setBackground(ui.circleRipple(rim));
            disc.setElevation(ui.dimension(R.dimen.elevation_floating));

            icon = new ImageView(ui.context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setColorFilter(ui.color(R.color.on_primary));
            int play = ui.dimension(R.dimen.icon_lg);
            disc.addView(icon, new FrameLayout.LayoutParams(play, play, Gravity.CENTER));
            int btn = ui.dimension(R.dimen.roam_play_btn_size);
            addView(disc, new FrameLayout.LayoutParams(btn, btn, Gravity.CENTER));

            // Starts with the play icon; the ring stays hidden until playing is set and updateSpin
            // runs.
            setPlaying(false);
            UiBuilder.makeClickable(disc, action);
        }

        public final void setPlaying(boolean active) {
            icon.setImageResource(active ? R.drawable.ic_pause : R.drawable.ic_play);
            icon.setTranslationX(0);
            setContentDescription(getContext().getString(active ? R.string.player_pause : R.string.player_play));
        }

        public final void updateSpin() {
            // The animator runs only while playing, attached and visible, and is cancelled
            // otherwise, so a hidden or detached button does not keep redrawing. It is created
            // once and reused, rotating 0 to 360 degrees every 900 ms through
            // AnimatorUpdateDispatcher.
            if (playing && isAttachedToWindow() && getVisibility() == View.VISIBLE) {
                if (spinner == null) {
                    spinner = ValueAnimator.ofFloat(0f, 360f);
                    spinner.setDuration(900);
                    spinner.setRepeatCount(ValueAnimator.INFINITE);
                    spinner.setInterpolator(new LinearInterpolator());
                    spinner.addUpdateListener(new AnimatorUpdateDispatcher(this, 0));
                    spinner.start();
                }
            } else if (spinner != null) {
                spinner.cancel();
                spinner = null;
            }
        }

        @Override
        public final void onAttachedToWindow() {
            super.onAttachedToWindow();
            updateSpin();
        }

        @Override
        public final void onDetachedFromWindow() {
            // The spinner is cancelled on detach so it does not keep the view alive;
            // onAttachedToWindow recreates it if playing is still set.
            if (spinner != null) {
                spinner.cancel();
                spinner = null;
            }
            super.onDetachedFromWindow();
        }

        @Override
        public final void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            updateSpin();
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!playing) {
                return;
            }
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) {
                return;
            }
            float stroke = arcPaint.getStrokeWidth();
            // The ring fits the view less one stroke, capped at ringSize plus 2.4 strokes. For a
            // 72 px view with a 4 px stroke and ringSize 56: min(68, 65.6) = 65.6, radius 32.8.
            float diameter = Math.min(Math.min(w, h) - stroke,
                    ringSize + stroke * 2.4f);
            float radius = diameter * 0.5f;
            if (radius <= 0f) {
                return;
            }
            float cx = w * 0.5f;
            float cy = h * 0.5f;
            ringBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawCircle(cx, cy, radius, ringPaint);
            // Sweeps 96 degrees starting 90 degrees before ringAngle, so an angle of 0 starts the
            // arc at twelve o'clock.
            canvas.drawArc(ringBounds, ringAngle - 90f, 96f, false, arcPaint);
        }
    }

    /**
     * Vertical container that follows upward drags and fires onDismiss when a drag is released
     * past collapseDistance. It also sizes the cover to fit the window on each measure.
     */
    public static final class SwipeSheet extends LinearLayout {
        public final UiBuilder ui;
        public final int touchSlop;
        public final int collapseDistance;
        public final int hitInset;
        public final android.graphics.Rect hitRect = new android.graphics.Rect();
        public float downRawX;
        public float downRawY;
        public boolean dragging;
        public boolean suppressDrag;
        public final Runnable onDismiss;
        public View coverView;
        public View headerView;

        public SwipeSheet(UiBuilder ui, RoamActionTask onDismiss) {
            super(ui.context);
            this.ui = ui;
            // touchSlop is the platform distance a finger must move before it counts as a drag;
            // collapseDistance reuses the nav bar height.
            touchSlop = android.view.ViewConfiguration.get(ui.context).getScaledTouchSlop();
            collapseDistance = ui.dimension(R.dimen.nav_height);
            hitInset = ui.dimension(R.dimen.space_12);
            this.onDismiss = onDismiss;
        }

        /**
         * Records where the touch started. Drag suppression is set when it starts inside the
         * header view's on-screen rect grown by hitInset above and below, so seek gestures near
         * the bar are not taken over.
         */
        public final void recordTouchDown(android.view.MotionEvent ev) {
            downRawX = ev.getRawX();
            downRawY = ev.getRawY();
            boolean inside = false;
            dragging = false;
            // Touches that start on the seek block (with a vertical margin) must not drag the sheet.
            if (headerView != null && headerView.getVisibility() == View.VISIBLE) {
                headerView.getGlobalVisibleRect(hitRect);
                hitRect.inset(0, -hitInset);
                inside = hitRect.contains(Math.round(ev.getRawX()), Math.round(ev.getRawY()));
            }
            suppressDrag = inside;
        }

        public final boolean checkDragStart(android.view.MotionEvent ev) {
            float dx = Math.abs(ev.getRawX() - downRawX);
            // Screen y grows downward, so a positive dy means the finger moved up. Assuming a slop
            // of 16, a move from 800 to 780 with dx 5 gives dy 20 > 16 and 20 > 5, which starts a
            // drag and stops parents intercepting.
            float dy = downRawY - ev.getRawY();
            if (dy > touchSlop && dy > dx) {
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            return false;
        }

        /**
         * Intercepts only upward drags; touches that start on the seek block are left to it.
         */
        @Override
        public final boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
            switch (ev.getActionMasked()) {
                // Down is only recorded, so children such as buttons still receive it; a later
                // upward move past slop steals the gesture.
                case android.view.MotionEvent.ACTION_DOWN:
                    recordTouchDown(ev);
                    return false;
                case android.view.MotionEvent.ACTION_MOVE:
                    if (suppressDrag) {
                        return false;
                    }
                    return checkDragStart(ev);
                case android.view.MotionEvent.ACTION_CANCEL:
                    suppressDrag = false;
                    return false;
                case android.view.MotionEvent.ACTION_UP:
                    suppressDrag = false;
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public final boolean onTouchEvent(android.view.MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    recordTouchDown(ev);
                    // The sheet claims the gesture only when it did not start on the seek block;
                    // otherwise later events are not delivered to it.
                    return !suppressDrag;
                case android.view.MotionEvent.ACTION_MOVE:
                    if (suppressDrag) {
                        return false;
                    }
                    if (!dragging) {
                        checkDragStart(ev);
                    }
                    if (dragging) {
                        // With collapseDistance 200 and a 300 px pull, the sheet lifts min(290,
                        // 126) = 126 px and progress is 300/320 = 0.9375. The cover then scales to
                        // about 0.958 and fades to about 0.85.
                        float lift = downRawY - ev.getRawY();
                        float pull = Math.max(0f, lift);
                        float dampened = Math.min(collapseDistance * 1.45f, pull * 0.42f);
                        float progress = Math.min(1f, pull / (collapseDistance * 1.6f));
                        setTranslationY(-dampened);
                        if (coverView != null) {
                            float scale = 1f - 0.045f * progress;
                            coverView.setScaleX(scale);
                            coverView.setScaleY(scale);
                            coverView.setAlpha(1f - progress * 0.16f);
                        }
                    }
                    return true;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL: {
                    // Only an UP that follows a real drag and has lifted at least collapseDistance
                    // dismisses; CANCEL always springs back. Both springs run over 180 ms.
                    float lift = downRawY - ev.getRawY();
                    boolean collapse = !suppressDrag && dragging
                            && ev.getActionMasked() == android.view.MotionEvent.ACTION_UP
                            && lift >= collapseDistance;
                    dragging = false;
                    suppressDrag = false;
                    DecelerateInterpolator interp = new DecelerateInterpolator();
                    animate().translationY(0).setDuration(180).setInterpolator(interp).start();
                    if (coverView != null) {
                        coverView.animate().scaleX(1f).scaleY(1f).alpha(1f)
                                .setDuration(180).setInterpolator(interp).start();
                    }
                    if (collapse && onDismiss != null) {
                        onDismiss.run();
                    }
                    return true;
                }
                default:
                    return super.onTouchEvent(ev);
            }
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Skipped when the height is UNSPECIFIED, since then no real height exists to fit the
            // cover into.
            if (coverView != null && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                int availableWidth = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
                int availableHeight = Math.max(0, heightSize - getPaddingTop() - getPaddingBottom());
                int min = ui.dimension(R.dimen.roam_cover_min_size);
                int max = ui.dimension(R.dimen.roam_cover_max_size);
                int compactMin = ui.dimension(R.dimen.roam_cover_compact_min);
                int reserve = ui.dimension(R.dimen.roam_stage_chrome_reserve);
                // Example: availableWidth 328, availableHeight 600, reserve 360, min 200, max 420,
                // compactMin 120, space_md 16. Then available is 240, the width rule gives
                // max(200, min(420, 256)) = 256, horizontalFit is 312, and the final size is
                // min(256, 240) = 240.
                int available = availableHeight - reserve;
                int coverSize = Math.max(min, Math.min(max, Math.round(availableWidth * 0.78f)));
                int horizontalFit = Math.max(compactMin, availableWidth - ui.dimension(R.dimen.space_md));
                // Below compactMin the cover takes just the leftover height, even below the normal
                // minimum; with available 100 it becomes 100 px, and a negative value becomes 0.
                if (available < compactMin) {
                    // Very short windows: shrink the cover to the remaining height.
                    coverSize = Math.max(0, available);
                } else {
                    coverSize = Math.min(coverSize, Math.min(horizontalFit, available));
                }
                ViewGroup.LayoutParams coverLp = coverView.getLayoutParams();
                // The layout params are edited in place before super.onMeasure, so the new size
                // takes effect in this same pass without another requestLayout.
                if (coverLp != null && (coverLp.width != coverSize || coverLp.height != coverSize)) {
                    coverLp.width = coverSize;
                    coverLp.height = coverSize;
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    public static GradientDrawable createRoundRect(float radius, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(radius);
        d.setColor(color);
        return d;
    }

    public static void ellipsizeSingleLine(TextView view) {
        view.setSingleLine(true);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    public static void addSpacer(SwipeSheet sheet, float weight, int topMargin) {
        // One pixel wide, zero height with a weight, so the spacer takes only its share of the
        // sheet's spare height plus its top margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, 0, weight);
        lp.topMargin = topMargin;
        sheet.addView(new View(sheet.getContext()), lp);
    }

}
