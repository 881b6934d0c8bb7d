/*
 * Builds the app's modal dialogs from one shared card-shaped shell. showDialog assembles an
 * optional title, a body wrapped in a scroll container unless it already scrolls, and up to two
 * buttons, then hands the dialog to showWithAnimation. The message, confirm, list, info and
 * single-choice helpers only build a body and choose which buttons appear, then delegate to
 * showDialog. showWithAnimation sizes the window from the screen width less margins and keeps that
 * width updated on later layouts. It also records per-dialog cleanup in pendingDialogs, so showing
 * a dialog again first removes the listeners left by its last show.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalveria.R;

import java.util.WeakHashMap;
import java.util.function.IntConsumer;

/**
 * Static helpers only; every dialog is created from the UiBuilder's context and styled from its
 * resources.
 */
public final class DialogUtils
{
    // Cleanup for the listeners attached when a dialog was last shown.
    public static final WeakHashMap<Dialog, Runnable> pendingDialogs = new WeakHashMap<>();

    // Shared dialog shell used by confirmations, message dialogs, and selection dialogs.
    public static Dialog showDialog(
            UiBuilder ui,
            CharSequence title,
            View contentView,
            int cancelTextRes,
            int confirmTextRes,
            boolean destructiveConfirm,
            ButtonAction confirmAction)
    {
        // Shows the dialog before returning it, so callers receive a dialog that is already
        // visible. The cancel button appears when cancelTextRes is nonzero. The confirm button
        // appears only when confirmTextRes is nonzero and confirmAction is not null, so passing 0
        // and null, as the list dialogs do, leaves a single Cancel button.
        Context context = ui.context;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = ui.verticalColumn();
        ui.setPaddingRes(root, R.dimen.space_20, R.dimen.space_20);
        root.setBackground(ui.strokedBackground(R.color.card, R.color.outline_soft, R.dimen.radius_dialog));
        // Clipping to the rounded background keeps child backgrounds and ripples inside the dialog
        // corners.
        root.setClipToOutline(true);

        // A null or empty title adds no header, so the body starts right at the top padding.
        if (title != null && title.length() > 0)
        {
            TextView titleView = ui.title(title);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.bottomMargin = ui.dimension(R.dimen.space_12);
            root.addView(titleView, titleParams);
        }

        // A view can have only one parent, so content that is already attached elsewhere is
        // detached first; adding it while still attached would throw.
        if (contentView.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        View bodyView = contentView;
        // Content that is already a ScrollView is used as is rather than nested inside a second
        // scroller.
        if (!(contentView instanceof ScrollView))
        {
            MaxHeightScrollView scrollView = new MaxHeightScrollView(context, ui);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setClipToPadding(false);
            scrollView.addView(contentView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            bodyView = scrollView;
        }
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.bottomMargin = ui.dimension(R.dimen.space_20);
        root.addView(bodyView, bodyParams);

        LinearLayout actions = ui.horizontalRow();
        int gap = ui.dimension(R.dimen.space_sm);
        boolean hasCancel = cancelTextRes != 0;
        // Requiring the action as well as the text keeps a confirm button from appearing with
        // nothing to run.
        boolean hasConfirm = confirmTextRes != 0 && confirmAction != null;
        if (hasCancel)
        {
            TextView cancel = ui.secondaryButton(context.getString(cancelTextRes), 0, () -> dialog.dismiss());
            // Zero width with weight 1 makes the buttons split the row evenly; a lone button takes
            // the full width.
            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f);
            // The gap is added only when a confirm button follows, so a single cancel button has
            // no stray margin.
            if (hasConfirm)
            {
                cancelParams.rightMargin = gap;
            }
            actions.addView(cancel, cancelParams);
        }
        if (hasConfirm)
        {
            // The click lambda is created before the button exists, so it reads the button through
            // this one-slot array, which is filled once the button is built; ButtonAction then
            // receives the real confirm view.
            final TextView[] confirmButtonRef = new TextView[]{null};
            TextView confirm;
            // The destructive style is built by hand on an error-colored pill, with single-line
            // ellipsized text and a minimum touch height.
            if (destructiveConfirm)
            {
                confirm = ui.styledText(context.getString(confirmTextRes), R.dimen.text_body, R.color.player_text);
                confirm.setTypeface(null, Typeface.BOLD);
                confirm.setGravity(Gravity.CENTER);
                confirm.setMinHeight(ui.dimension(R.dimen.touch_min));
                confirm.setSingleLine(true);
                confirm.setMaxLines(1);
                confirm.setEllipsize(TextUtils.TruncateAt.END);
                ui.setPaddingRes(confirm, R.dimen.space_14, R.dimen.space_6);
                confirm.setBackground(ui.rippleBackground(ui.roundedBackground(R.color.error, R.dimen.radius_pill)));
                UiBuilder.makeClickable(confirm, () -> {
                    // A false return keeps the dialog open, for example to show a validation
                    // error; true dismisses it.
                    if (confirmAction.onAction(dialog, confirmButtonRef[0]))
                    {
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                confirm = ui.primaryButton(context.getString(confirmTextRes), 0, () -> {
                    if (confirmAction.onAction(dialog, confirmButtonRef[0]))
                    {
                        dialog.dismiss();
                    }
                });
            }
            confirmButtonRef[0] = confirm;
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f);
            actions.addView(confirm, confirmParams);
        }
        // With neither button requested the row is left out, so no empty space sits under the
        // body.
        if (actions.getChildCount() > 0)
        {
            root.addView(actions, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        dialog.setContentView(root);
        showWithAnimation(ui, dialog, root);
        return dialog;
    }

    /**
     * Runs the optional action and then always dismisses, because the wrapper returns true; a null
     * action just closes the dialog. Cancel is always offered.
     */
    public static Dialog showMessageDialog(UiBuilder ui, CharSequence title, CharSequence message, int actionTextRes, boolean destructiveAction, Runnable action)
    {
        TextView messageView = ui.styledText(message, R.dimen.text_body, R.color.text_secondary);
        messageView.setLineSpacing(0f, 1.22f);
        return showDialog(ui, title, messageView, R.string.cancel, actionTextRes, destructiveAction, (dialog, confirmButton) -> {
            if (action != null)
            {
                action.run();
            }
            return true;
        });
    }

    /**
     * Uses the message resource as the dialog title and passes the confirm action through
     * unchanged, so its return value still decides whether the dialog closes.
     */
    public static void showConfirmDialog(UiBuilder ui, int messageRes, View contentView, ButtonAction confirmAction)
    {
        showDialog(ui, ui.context.getText(messageRes), contentView,
                R.string.cancel, R.string.confirm, false, confirmAction);
    }

    /**
     * Shows one tappable row per item and no confirm button; tapping a row dismisses the dialog,
     * then reports that row's index.
     */
    public static void showListDialog(UiBuilder ui, int titleRes, String[] items, IntConsumer selectAction)
    {
        CharSequence title = ui.context.getText(titleRes);

        // The row click handlers are created before showDialog returns the dialog, so they reach
        // it through this holder, which is set once the dialog is shown.
        final Dialog[] ref = {null};
        LinearLayout content = ui.verticalColumn();
        content.setBackground(ui.roundedBackground(R.color.surface_subtle, R.dimen.radius_card));
        content.setClipToOutline(true);
        for (int i = 0; i < items.length; i++)
        {
            // Dividers go only between rows, so three items get two dividers.
            if (i > 0)
            {
                content.addView(createDivider(ui));
            }
            LinearLayout row = ui.horizontalRow();
            row.setMinimumHeight(ui.dimension(R.dimen.row_height));
            ui.setPaddingRes(row, R.dimen.space_14, R.dimen.space_sm);
            Drawable rowBg = ui.roundedBackground(R.color.transparent, R.dimen.radius_xs);
            row.setBackground(ui.rippleBackground(rowBg));
            TextView label = ui.styledText(items[i], R.dimen.text_body, R.color.text_primary);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(ui.tintedIcon(R.drawable.ic_chevron_right, R.color.text_secondary, R.dimen.icon_sm));
            final int index = i;
            UiBuilder.makeClickable(row, () -> {
                ref[0].dismiss();
                selectAction.accept(index);
            });
            content.addView(row);
        }

        // With no items, a caption replaces the empty card.
        View body = items.length == 0 ? ui.captionRes(R.string.empty_title) : content;
        ref[0] = showDialog(ui, title, body, R.string.cancel, 0, false, null);
    }

    /**
     * Shows one Done button whose action returns true, so it simply closes the dialog; there is no
     * cancel button.
     */
    public static Dialog showInfoDialog(UiBuilder ui, String title, CharSequence body)
    {
        TextView messageView = ui.styledText(body, R.dimen.text_body, R.color.text_secondary);
        messageView.setLineSpacing(0f, 1.22f);
        return showDialog(ui, title, messageView, 0, R.string.done, false, (dialog, confirmButton) -> true);
    }

    /**
     * The row whose index equals selectedIndex gets a tinted background, bold accent text and a
     * check icon. An index outside the items, such as -1, highlights no row. Tapping any row,
     * including the selected one, dismisses the dialog and reports that row's index.
     */
    public static void showSingleChoiceDialog(UiBuilder ui, int titleRes, String[] items, int selectedIndex, IntConsumer selectAction)
    {
        final Dialog[] ref = {null};
        LinearLayout content = ui.verticalColumn();
        content.setBackground(ui.roundedBackground(R.color.surface_subtle, R.dimen.radius_card));
        content.setClipToOutline(true);
        for (int i = 0; i < items.length; i++)
        {
            if (i > 0)
            {
                content.addView(createDivider(ui));
            }
            final int index = i;
            boolean selected = i == selectedIndex;
            LinearLayout row = ui.horizontalRow();
            row.setMinimumHeight(ui.dimension(R.dimen.row_height));
            ui.setPaddingRes(row, R.dimen.space_14, R.dimen.space_sm);
            Drawable rowBgNormal = ui.roundedBackground(selected ? R.color.primary_container : R.color.transparent, R.dimen.radius_xs);
            row.setBackground(ui.rippleBackground(rowBgNormal));
            TextView label = ui.styledText(items[index], R.dimen.text_body, selected ? R.color.accent : R.color.text_primary);
            if (selected)
            {
                label.setTypeface(null, Typeface.BOLD);
            }
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (selected)
            {
                row.addView(ui.tintedIcon(R.drawable.ic_check, R.color.accent, R.dimen.icon_sm));
            }
            UiBuilder.makeClickable(row, () -> {
                ref[0].dismiss();
                selectAction.accept(index);
            });
            content.addView(row);
        }
        // An empty items array leaves the card empty here, with no caption.
        ref[0] = showDialog(ui, ui.context.getText(titleRes), content, R.string.cancel, 0, false, null);
    }

    /**
     * The stroke dimension is raised to at least 1 px, so a value that rounds to 0 still draws a
     * visible line.
     */
    public static View createDivider(UiBuilder ui)
    {
        View divider = new View(ui.context);
        divider.setBackgroundColor(ui.color(R.color.outline_soft));
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, ui.dimension(R.dimen.stroke_width))));
        return divider;
    }

    /**
     * Scale and alpha are set before show, so the first frame is already shrunken and transparent.
     * The 150 ms animation at the end then grows the dialog to full size while fading it in.
     */
    public static void showWithAnimation(UiBuilder ui, Dialog dialog, LinearLayout root)
    {
        root.setScaleX(0.96f);
        root.setScaleY(0.96f);
        root.setAlpha(0f);

        dialog.show();

        Window window = dialog.getWindow();
        if (window != null)
        {
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setGravity(Gravity.CENTER);
            window.setDimAmount(0.46f);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            Activity activity = ScreenUtils.findActivity(ui.context);
            View decorView = activity != null && activity.getWindow() != null
                    ? activity.getWindow().getDecorView()
                    : null;
            Context context = ui.context;
            // Width is measured from the host activity's decor view when one is found, and
            // otherwise from the dialog's own root.
            int referenceWidth = decorView != null
                    ? ScreenUtils.getViewWidth(context, decorView)
                    : ScreenUtils.getViewWidth(context, root);
            int horizontalMargin = ui.dimension(R.dimen.space_lg);
            int maxDialogWidth = ui.dimension(R.dimen.dialog_max_width);
            horizontalMargin = Math.max(0, horizontalMargin);
            maxDialogWidth = Math.max(1, maxDialogWidth);
            // A reference width that is not positive, for example before layout, falls back to the
            // maximum width. With a 1080 px reference and a 48 px margin, the available width is
            // 984. If the maximum is 600, the window is set to 600. A 400 px reference instead
            // gives 304.
            int availableWidth = referenceWidth > 0
                    ? Math.max(1, referenceWidth - horizontalMargin * 2)
                    : maxDialogWidth;
            window.setLayout(Math.min(availableWidth, maxDialogWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Detach the listeners left over from an earlier show of this dialog.
            Runnable previousWindowReset = pendingDialogs.remove(dialog);
            // Running the earlier cleanup before adding new listeners leaves only one set attached
            // when the same dialog is shown again.
            if (previousWindowReset != null)
            {
                previousWindowReset.run();
            }
            View decor = window.getDecorView();
            // Re-reads the activity, dimensions and reference width on each call, so a new layout,
            // such as after rotation, recomputes the dialog width by the same rules as above.
            Runnable restore = () -> {
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null)
                {
                    Activity latestActivity = ScreenUtils.findActivity(ui.context);
                    View latestDecorView = latestActivity != null && latestActivity.getWindow() != null
                            ? latestActivity.getWindow().getDecorView()
                            : null;
                    int latestReferenceWidth = latestDecorView != null
                            ? ScreenUtils.getViewWidth(ui.context, latestDecorView)
                            : ScreenUtils.getViewWidth(ui.context, root);
                    int latestHorizontalMargin = Math.max(0, ui.dimension(R.dimen.space_lg));
                    int latestMaxDialogWidth = Math.max(1, ui.dimension(R.dimen.dialog_max_width));
                    int latestAvailableWidth = latestReferenceWidth > 0
                            ? Math.max(1, latestReferenceWidth - latestHorizontalMargin * 2)
                            : latestMaxDialogWidth;
                    dialogWindow.setLayout(Math.min(latestAvailableWidth, latestMaxDialogWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            };
            View.OnLayoutChangeListener layoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                restore.run();
            };
            // Without an activity, the dialog's own decor view is watched instead.
            View observedDecorView = decorView != null ? decorView : decor;
            observedDecorView.addOnLayoutChangeListener(layoutChangeListener);

            // The flag makes cleanup run at most once, whether it is triggered by the dialog
            // detaching or by a later show of the same dialog.
            final boolean[] restored = {false};
            // The attach listener must be removed by the restorer, which is created first, so the
            // listener is reached through this holder.
            final View.OnAttachStateChangeListener[] observerRef = new View.OnAttachStateChangeListener[]{null};
            Runnable restorer = () ->
            {
                if (restored[0])
                {
                    return;
                }
                restored[0] = true;
                pendingDialogs.remove(dialog);
                observedDecorView.removeOnLayoutChangeListener(layoutChangeListener);
                decor.removeOnAttachStateChangeListener(observerRef[0]);
            };
            observerRef[0] = new View.OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow(View targetView)
                {
                }

                @Override
                public void onViewDetachedFromWindow(View targetView)
                {
                    // Detaching the dialog's decor view, as happens on dismiss, removes the layout
                    // listener and drops the map entry.
                    restorer.run();
                }
            };
            decor.addOnAttachStateChangeListener(observerRef[0]);
            // The WeakHashMap entry lets a later show of this dialog find this cleanup, and the
            // map does not by itself keep an otherwise unreferenced dialog alive.
            pendingDialogs.put(dialog, restorer);
        }

        root.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(150).start();
    }

    /**
     * Confirm callback; return true to dismiss the dialog after the click, or false to keep it
     * open.
     */
    public interface ButtonAction
    {
        boolean onAction(Dialog dialog, TextView confirmButton);
    }
}
