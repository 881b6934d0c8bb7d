/*
 * Builds and shows a modal bottom sheet. createSheet assembles a column holding a header (drag
 * handle plus optional title), a hairline and a scrolling body, then hands it to showSheet.
 * showSheet places a full-screen scrim and the bottom-anchored sheet in one FrameLayout and
 * attaches drag-to-dismiss to the header. Window insets are routed through listeners that share
 * small int arrays with a DialogPositioner. The dialog must be shown before its window is
 * reconfigured edge to edge with transparent bars; only after that are insets requested and the
 * scrim and sheet animated in.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.roam.ClickHandler;
import com.zalveria.R;
import app.display.CutoutModeHelper;
import app.window.WindowAppearanceHelper;

public final class BottomSheets {

    /**
     * sheetIn is the view laid over the scrim; it gets the background, the drag listener's target
     * and the entrance animation. sheet is the view whose padding takes the insets, and header is
     * the drag area. sheetHeightPx is used directly as a layout height, so -2 means WRAP_CONTENT.
     */
    public static void showSheet(UiBuilder b, Dialog dialog, LinearLayout sheetIn, LinearLayout sheet, LinearLayout header, int sheetHeightPx) {
        GradientDrawable bg = new GradientDrawable();
        final int surface = b.color(R.color.card);
        bg.setColor(surface);
        final float radius = b.dimension(R.dimen.radius_sheet);
        // The eight radii come in top-left, top-right, bottom-right, bottom-left pairs, so only
        // the two top corners are rounded and the sheet meets the bottom edge square; clipping to
        // the outline keeps children inside those corners.
        bg.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        sheetIn.setBackground(bg);
        sheetIn.setClipToOutline(true);
        // Because the sheet is clickable, taps on its empty areas are consumed here and do not
        // fall through to the scrim sibling behind it and its click handler.
        sheetIn.setClickable(true);

        final Context ctx = b.context;
        final FrameLayout root = new FrameLayout(ctx);
        final View scrim = new View(ctx);
        scrim.setBackgroundColor(b.color(R.color.sheet_scrim));
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        scrim.setOnClickListener(new ClickHandler(4, dialog));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        final int sheetWidth = ScreenUtils.getSheetWidth(ctx, root);
        final int sheetH = sheetHeightPx;
        // The width comes from ScreenUtils for this root, and the gravity anchors the sheet to the
        // bottom and centres it whenever it is narrower than the screen.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sheetWidth, sheetH,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        root.addView(sheetIn, lp);

        // Inset state shared by the positioner and the insets listener
        final int[] insetsHolder = new int[]{0};
        final int[] insetsHolder2 = new int[]{0, 0};
        final FrameLayout selfContainer = root;

        // The positioner, the layout listener and the insets listener receive these same array
        // instances, so any value one of them writes is visible to the others.
        final DialogPositioner positioner = new DialogPositioner(
            dialog, sheetIn, insetsHolder2, b, selfContainer, insetsHolder, sheetHeightPx);

        root.addOnLayoutChangeListener(new LayoutChangeListener(1, positioner));

        // Drag to dismiss
        final float[] dragStartY = {0f};
        final boolean[] dragging = {false};
        final int touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        final int navHeight = b.dimension(R.dimen.nav_height);

        header.setOnTouchListener(new DragDismissListener(dragStartY, dragging, touchSlop,
            sheetIn, scrim, navHeight, b, dialog));

        // Insets for padding
        final int baseLeft = sheet.getPaddingLeft();
        final int baseTop = sheet.getPaddingTop();
        final int baseRight = sheet.getPaddingRight();
        final int baseBottom = sheet.getPaddingBottom();

        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(
            insetsHolder, insetsHolder2, sheet, baseLeft, baseTop, baseRight, baseBottom, positioner));

        // Content is set, and the sheet is hidden and pushed down by space_xl, before show(). The
        // first drawn frame therefore already matches the animation's start state.
        dialog.setContentView(root);
        scrim.setAlpha(0f);
        sheetIn.setTranslationY(b.dimension(R.dimen.space_xl));
        sheetIn.setAlpha(0f);
        dialog.show();

        final Window window = dialog.getWindow();
        if (window != null) {
            // The scrim supplies the dimming, so the window background is made transparent and the
            // platform dim is removed. setWindowAnimations(0) leaves the entrance entirely to the
            // view animations below.
            window.setBackgroundDrawableResource(R.color.transparent);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setWindowAnimations(0);

            // Allow the sheet to draw into the display cutout.
            final int sdk = Build.VERSION.SDK_INT;
            // Short-edges cutout mode is applied only when it is not already set, which avoids a
            // needless setAttributes call.
            if (sdk >= 28) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                if (attrs != null && attrs.layoutInDisplayCutoutMode
                        != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
                    CutoutModeHelper.setShortEdgesMode(attrs);
                    window.setAttributes(attrs);
                }
            }

            if (sdk >= 30) {
                WindowAppearanceHelper.enableEdgeToEdge(window);
            } else {
                int vis = window.getDecorView().getSystemUiVisibility();
                // Keep a stable layout with the content under the system bars.
                vis |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                window.getDecorView().setSystemUiVisibility(vis);
            }

            int transparent = b.color(R.color.transparent);
            window.setStatusBarColor(transparent);
            // From API 29 the navigation bar is transparent; on older versions it is painted the
            // sheet's card colour so that it blends with the sheet.
            window.setNavigationBarColor(sdk >= 29 ? transparent : surface);
            if (sdk >= 28) {
                window.setNavigationBarDividerColor(transparent);
            }
            if (sdk >= 29) {
                androidx.media3.exoplayer.source.mediaparser.a_2.n(window);
            }

            boolean isDark = (ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            // The bar icons stay in dark-bar style in night mode or when the card colour equals
            // player_surface; otherwise the light navigation bar appearance is requested. API 30+
            // goes through the insets controller, and 26 to 29 set or clear only the
            // LIGHT_NAVIGATION_BAR bit. Below 26 nothing changes.
            boolean useDark = isDark || surface == ctx.getColor(R.color.player_surface);
            boolean light = !useDark;
            if (sdk >= 30 && window.getInsetsController() != null) {
                WindowInsetsController insetsCtrl = window.getInsetsController();
                WindowAppearanceHelper.setNavigationBarAppearance(insetsCtrl,
                    light ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
            } else if (sdk >= 26) {
                View decor = window.getDecorView();
                int vis2 = decor.getSystemUiVisibility();
                if (light) {
                    vis2 |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                } else {
                    vis2 &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
                decor.setSystemUiVisibility(vis2);
            }

            // FILL gravity and MATCH_PARENT size make the dialog window cover the whole screen, so
            // the scrim spans it and the sheet reaches the bottom edge.
            window.setGravity(Gravity.FILL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Request insets so they are applied as padding
        root.requestApplyInsets();

        // Animate the scrim and the sheet in
        scrim.animate().alpha(1f).setDuration(165).start();
        sheetIn.animate()
            .translationY(0f).alpha(1f).setDuration(175).start();
    }

    /**
     * A null or empty title leaves the header with only the drag handle. The returned dialog has
     * already been shown.
     */
    public static Dialog createSheet(UiBuilder b, String title, View content) {
        final Dialog dialog = new Dialog(b.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LinearLayout sheet = b.verticalColumn();
        final LinearLayout header = b.verticalColumn();

        // Drag handle
        View handle = new View(b.context);
        handle.setBackground(b.roundedBackground(R.color.outline, R.dimen.radius_pill));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(
            b.dimension(R.dimen.drag_handle_width), b.dimension(R.dimen.drag_handle_height));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.topMargin = b.dimension(R.dimen.space_sm);
        header.addView(handle, handleLp);

        if (title != null && !title.isEmpty()) {
            LinearLayout titleRow = b.horizontalRow();
            b.setPaddingRes(titleRow, R.dimen.space_md, R.dimen.space_12);
            TextView t = b.title(title);
            t.setMaxLines(2);
            t.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weight 1 gives the title the row's remaining width, and long titles
            // are cut after two lines with an end ellipsis.
            titleRow.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
            header.addView(titleRow);
        }
        sheet.addView(header);
        sheet.addView(b.hairline());

        // Scrollable body
        final LinearLayout body = b.verticalColumn();
        b.setPaddingRes(body, R.dimen.space_md, R.dimen.space_12);
        // A view can have only one parent, and addView throws if content is still attached
        // elsewhere, so it is detached first.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        body.addView(content, new LinearLayout.LayoutParams(-1, -2));

        MaxHeightScrollView2 scroll = new MaxHeightScrollView2(b.context, b);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        // The body, not the outer column, is passed as the padded view, so inset padding lands on
        // the scrolling content.
        showSheet(b, dialog, sheet, body, header, -2 /* WRAP_CONTENT */);
        return dialog;
    }
}
