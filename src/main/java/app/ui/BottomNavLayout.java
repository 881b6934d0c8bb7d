package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.discover.DispatchRunnable;

import com.zalveria.R;

import java.util.function.IntConsumer;

/**
 * Navigation bar and the shell layout that hosts the tab pages.
 *
 * <p>{@code applyConfiguration} picks the layout mode (phone bottom nav, tablet portrait
 * bottom nav, or tablet landscape side nav rail) from the current Configuration and
 * reflows the root LinearLayout, navBar and navItems accordingly, without rebuilding
 * the tree's leaf views.
 */
public final class BottomNavLayout {
  /**
   * navLabels and navIcons are read in parallel by tab index. populateNavItems always builds three
   * cells, so both arrays need at least three entries in matching order.
   */
  public static final int[] navLabels = {R.string.nav_discover, R.string.nav_roam, R.string.nav_mine};
  public static final int[] navIcons = {R.drawable.ic_nav_discover, R.drawable.ic_nav_roam, R.drawable.ic_nav_mine};

  private static final int PHONE_BOTTOM = 1;
  private static final int TABLET_PORTRAIT_BOTTOM = 2;
  private static final int TABLET_LANDSCAPE_SIDE = 3;

  public final LinearLayout root;
  public final LinearLayout navBar;
  public final FrameLayout pageFrame;
  public final FrameLayout detailPage;
  public final MaxSizeLinearLayout navItems;

  public final LinearLayout content;
  public final View divider;

  /**
   * Starts as PHONE_BOTTOM, matching the vertical tree the constructor builds. The first
   * applyConfiguration compares against it to set modeChanged.
   */
  public int layoutMode = PHONE_BOTTOM;

  public final UiBuilder factory;

  public int selectedIndex;
  public IntConsumer onSelected;

  public BottomNavLayout(Activity activity, UiBuilder factory) {
    this.factory = factory;

    root = factory.pageColumn();

    content = factory.pageColumn();
    pageFrame = new FrameLayout(factory.context);
    detailPage = new FrameLayout(factory.context);
    // detailPage starts hidden. pageFrame, weighted 1, takes whatever height detailPage leaves in
    // content.
    detailPage.setVisibility(View.GONE);

    navBar = factory.verticalColumn();
    navBar.setBackgroundColor(factory.color(R.color.card));
    divider = factory.hairline();
    navItems = new MaxSizeLinearLayout(factory.context);

    // Assemble root: content (weight) + navBar (bottom by default)
    content.addView(pageFrame, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    content.addView(detailPage, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    root.addView(content, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    navBar.addView(divider);
    navBar.addView(navItems, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    root.addView(navBar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // Apply initial configuration
    Configuration config = activity.getResources().getConfiguration();
    // onSelected is still null here, so this only reflows the layout. Nav cells are first built by
    // an explicit populateNavItems call.
    applyConfiguration(config, true);
  }

  /** Sets LinearLayout params with the given size, weight and gravity on the target. */
  public static void setParams(View target, int w, int h, float weight, int gravity) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
    p.gravity = gravity;
    target.setLayoutParams(p);
  }

  public final void applyConfiguration(Configuration config, boolean navVisible) {
    // A smallest width under 600dp is always phone mode, whatever the orientation. For example, sw
    // 411 gives PHONE_BOTTOM and sw 800 in landscape gives TABLET_LANDSCAPE_SIDE.
    int newMode = config.smallestScreenWidthDp < 600 ? PHONE_BOTTOM
            : config.orientation == Configuration.ORIENTATION_LANDSCAPE
            ? TABLET_LANDSCAPE_SIDE : TABLET_PORTRAIT_BOTTOM;
    // modeChanged only decides whether nav cells are rebuilt. The reflow below runs on every call.
    boolean modeChanged = newMode != layoutMode;
    layoutMode = newMode;

    // Clamped to at least 1px so the divider never collapses to zero thickness.
    int strokePx = Math.max(1, factory.dimension(R.dimen.stroke_width));
    int expand = LinearLayout.LayoutParams.MATCH_PARENT;
    int wrap = LinearLayout.LayoutParams.WRAP_CONTENT;

    if (newMode == TABLET_LANDSCAPE_SIDE) {
      // ---- Tablet landscape: navBar as a side rail before the content ----
      if (root.getOrientation() != LinearLayout.HORIZONTAL)
        root.setOrientation(LinearLayout.HORIZONTAL);
      // In rail mode navBar must be the first child of the horizontal root so the rail sits before
      // the content.
      if (root.getChildAt(0) != navBar) {
        root.removeView(navBar);
        root.addView(navBar, 0);
      }
      setParams(navBar, factory.dimension(R.dimen.tablet_nav_rail_width), expand, 0, Gravity.NO_GRAVITY);
      setParams(content, 0, expand, 1, Gravity.NO_GRAVITY);
      if (navBar.getOrientation() != LinearLayout.HORIZONTAL)
        navBar.setOrientation(LinearLayout.HORIZONTAL);
      // divider goes after the items (between rail and content)
      if (navBar.getChildAt(0) != navItems) {
        // navBar holds only divider and navItems. If navItems is not first, the divider is, and
        // re-adding it moves it to the end.
        navBar.removeView(divider);
        navBar.addView(divider);
      }
      // reset width cap for vertical mode
      if (navItems.maxSize != 0) {
        navItems.maxSize = 0;
        // onMeasure reads maxSize, so changing the field alone does not trigger a remeasure.
        navItems.requestLayout();
      }
      navItems.setOrientation(LinearLayout.VERTICAL);
      navItems.setGravity(Gravity.CENTER);
      navItems.setMinimumHeight(0);
      // Width 0 with weight 1 lets navItems fill the rail width left after the divider.
      setParams(navItems, 0, expand, 1, Gravity.CENTER_VERTICAL);
      setParams(divider, strokePx, expand, 0, Gravity.NO_GRAVITY);
    } else {
      // ---- Phone bottom or tablet portrait bottom ----
      if (root.getOrientation() != LinearLayout.VERTICAL)
        root.setOrientation(LinearLayout.VERTICAL);
      // If content is not first, navBar is. Re-adding navBar puts it after content, at the bottom
      // of the column.
      if (root.getChildAt(0) != content) {
        root.removeView(navBar);
        root.addView(navBar);
      }
      // Height 0 with weight 1 gives content all the height the wrap-content navBar does not use.
      setParams(content, expand, 0, 1, Gravity.NO_GRAVITY);
      setParams(navBar, expand, wrap, 0, Gravity.NO_GRAVITY);
      if (navBar.getOrientation() != LinearLayout.VERTICAL)
        navBar.setOrientation(LinearLayout.VERTICAL);
      // divider goes above the horizontal nav items
      if (navBar.getChildAt(0) != divider) {
        navBar.removeView(divider);
        navBar.addView(divider, 0);
      }
      // Phone mode passes 0, meaning no cap. A negative dimension is clamped to 0 just below and
      // also means no cap.
      int maxWidth = newMode == TABLET_PORTRAIT_BOTTOM
              ? factory.dimension(R.dimen.tablet_bottom_nav_max_width) : 0;
      // cap the bar width on tablets; 0 means no cap
      int cap = Math.max(0, maxWidth);
      // Layout is requested only when the cap actually changes.
      if (navItems.maxSize != cap) {
        navItems.maxSize = cap;
        navItems.requestLayout();
      }
      navItems.setOrientation(LinearLayout.HORIZONTAL);
      navItems.setGravity(Gravity.CENTER_VERTICAL);
      // Keeps the bottom bar at least nav_height tall. Rail mode resets this to 0.
      navItems.setMinimumHeight(factory.dimension(R.dimen.nav_height));
      setParams(navItems, expand, wrap, 0, Gravity.CENTER_HORIZONTAL);
      setParams(divider, expand, strokePx, 0, Gravity.NO_GRAVITY);
    }

    // GONE takes the bar out of layout, so content's weight absorbs the freed space.
    navBar.setVisibility(navVisible ? View.VISIBLE : View.GONE);

    // Rebuild nav item content only if mode changed or items were never created
    if (onSelected != null && (modeChanged || navItems.getChildCount() == 0)) {
      // Cells are rebuilt on a mode change because their padding and layout params differ between
      // rail and bottom modes. They are skipped until populateNavItems has supplied a listener.
      populateNavItems(selectedIndex, onSelected);
    }
  }

  /** Build or rebuild the nav item cells. */
  public final void populateNavItems(int selected, IntConsumer listener) {
    // Stored so applyConfiguration can rebuild with the same selection and listener after a mode
    // change.
    selectedIndex = selected;
    onSelected = listener;
    navItems.removeAllViews();
    // Read from layoutMode, so applyConfiguration must set the mode before this runs.
    boolean rail = layoutMode == TABLET_LANDSCAPE_SIDE;

    int halodp = factory.dimension(R.dimen.nav_halo_size);
    int ico = factory.dimension(R.dimen.nav_icon_size);

    // Always three cells. A selected value outside 0..2 leaves no cell active.
    for (int index = 0; index < 3; index++) {
      boolean active = index == selected;

      // Each nav item is a column holding the icon halo and the label.
      var cell = factory.verticalColumn();
      cell.setGravity(Gravity.CENTER);

      // Background: transparent pill with ripple
      int radius = R.dimen.radius_pill;
      cell.setBackground(factory.rippleBackground(
              factory.roundedBackground(R.color.transparent, radius)));
      factory.setPaddingRes(cell, R.dimen.space_xs, rail ? R.dimen.space_sm : R.dimen.space_xs);

      // Indicator halo
      var halo = new FrameLayout(factory.context);
      if (active) {
        // Circular halo behind the active icon
        var haloBg = new GradientDrawable();
        haloBg.setShape(GradientDrawable.OVAL);
        haloBg.setColor(factory.color(R.color.nav_active_halo));
        halo.setBackground(haloBg);
      }
      // Icon centered inside halo at fixed size
      var icon = factory.tintedIcon(
              navIcons[index], active ? R.color.accent : R.color.text_muted, R.dimen.nav_icon_size);
      // The icon is ico×ico, centered in a halodp×halodp frame. The oval background fills the
      // frame, so it shows around the icon when the halo is larger.
      halo.addView(icon, new FrameLayout.LayoutParams(ico, ico, Gravity.CENTER));
      cell.addView(halo, new LinearLayout.LayoutParams(halodp, halodp));

      // Label below halo — explicit no-wrap: one line, ellipsize if too narrow
      TextView label = factory.styledText(
              factory.context.getString(navLabels[index]), R.dimen.text_micro,
              active ? R.color.accent : R.color.text_muted);
      label.setSingleLine(true);
      label.setMaxLines(1);
      label.setEllipsize(TextUtils.TruncateAt.END);
      if (active) label.setTypeface(null, Typeface.BOLD);
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      labelParams.topMargin = factory.dimension(R.dimen.space_xxs);
      cell.addView(label, labelParams);

      UiBuilder.makeClickable(cell, new DispatchRunnable(listener, index, 5));

      // Bottom nav: equal-weight; side rail: fill width so items are evenly spaced
      ViewGroup.MarginLayoutParams navCellLp = rail
              ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
              : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      // Only rail cells get margins; bottom cells are spaced by equal weight instead.
      if (rail) {
        // small gap between rail items
        int margin = factory.dimension(R.dimen.space_xs);
        navCellLp.setMargins(margin, margin, margin, margin);
      }
      navItems.addView(cell, navCellLp);
    }
  }

  /** LinearLayout that caps its horizontal width (used to limit the bottom nav on tablets). */
  public static final class MaxSizeLinearLayout extends LinearLayout {
    /** Maximum width in px for horizontal mode; 0 means no cap. */
    public int maxSize;

    public MaxSizeLinearLayout(Context context) {
      super(context);
    }

    /** Limit the measured width of horizontal bars. */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The cap applies only in horizontal orientation. The vertical rail is never clamped, even
      // with maxSize set.
      if (maxSize > 0 && getOrientation() == HORIZONTAL) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED spec carries no bound and passes through unchanged. For example, EXACTLY
        // 1200 with maxSize 720 becomes EXACTLY 720, keeping the mode.
        if (mode != MeasureSpec.UNSPECIFIED) {
          int clamped = Math.min(size, maxSize);
          if (clamped != size) widthMeasureSpec = MeasureSpec.makeMeasureSpec(clamped, mode);
        }
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
