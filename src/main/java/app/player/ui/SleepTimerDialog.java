/*
 * Builds a bottom sheet for the sleep timer: a title, one row per preset, a custom row, and a
 * pause-on-finish switch. The one-element arrays pauseOnFinish and dialogRef are shared by every
 * row handler and by the switch. This lets them read the switch state and the dialog, which is
 * created only after the handlers exist. When a controller is given, a SleepTimerListener is
 * registered on it so later results refresh the title. The listener is handed to the dismiss
 * listener along with the controller.
 */
package app.player.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.source.h_2;

import app.action.SleepTimerAction;
import app.library.ResultConsumer;
import app.playback.FetchOptions;
import app.playback.ResolveResult;
import app.ui.BottomSheets;
import app.ui.UiBuilder;

import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;

public final class SleepTimerDialog {

    /**
     * Parallel to SLEEP_TIMER_LABELS: index i pairs a minute count with its label, so both arrays
     * must keep the same length. Entry 0 uses the "off" label.
     */
    public static final int[] SLEEP_TIMER_MINUTES = {0, 15, 30, 45, 60};
    public static final int[] SLEEP_TIMER_LABELS = {
            R.string.sleep_timer_off,
            R.string.sleep_timer_15,
            R.string.sleep_timer_30,
            R.string.sleep_timer_45,
            R.string.sleep_timer_60
    };

    public static void showSleepTimerDialog(UiBuilder ui, MusicPlayerController controller) {
        // Nothing is shown without a builder and a context.
        if (ui == null || ui.context == null) {
            return;
        }
        Context context = ui.context;
        // The controller may be null; options then come from FetchOptions.defaults().
        ResolveResult state = controller != null ? controller.snapshotState() : null;
        FetchOptions initialOptions = state != null && state.options != null ? state.options : FetchOptions.defaults();
        // The switch starts from options.force. The one-element array lets the switch and the row
        // actions share and change one value.
        boolean[] pauseOnFinish = {initialOptions.force};
        // Holds null until the sheet is created at the end; handlers built before then must read
        // it through this array.
        Dialog[] dialogRef = {null};

        // Title on top, then the timer options card, then the pause-on-finish switch card.
        LinearLayout root = ui.verticalColumn();

        // Title
        TextView title = ui.styledText("", R.dimen.text_title, R.color.accent);
        // The title starts empty; onResult fills it from the current options once the sheet's
        // content is assembled.
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        ui.setPaddingRes(title, R.dimen.space_md, R.dimen.space_sm);
        title.setBackground(ui.roundedBackground(R.color.primary_container, R.dimen.radius_card));
        ui.addWithBottomMargin(root, title);

        ViewGroup list = ui.cardColumn();
        for (int i = 0; i < SLEEP_TIMER_MINUTES.length; i++) {
            // Separators go only between rows, not above the first.
            if (i > 0) {
                list.addView(ui.hairline());
            }
            final int minutes = SLEEP_TIMER_MINUTES[i];
            LinearLayout row = ui.horizontalRow();
            row.setMinimumHeight(ui.dimension(R.dimen.row_height));
            ui.setPaddingRes(row, R.dimen.space_md, R.dimen.space_sm);
            row.setBackground(ui.rippleBackground(ui.roundedBackground(R.color.card, R.dimen.radius_xs)));

            TextView label = ui.styledText(context.getText(SLEEP_TIMER_LABELS[i]), R.dimen.text_body, R.color.text_primary);
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(ui.tintedIcon(R.drawable.ic_timer, R.color.accent, R.dimen.icon_sm));

            // Each preset row gets its own minute count plus the shared switch state and dialog
            // holder.
            SleepTimerAction action = new SleepTimerAction(controller, minutes, pauseOnFinish, dialogRef, 2);
            UiBuilder.makeClickable(row, action);
            list.addView(row);
        }
        // A separator also divides the last preset from the custom row.
        list.addView(ui.hairline());
        LinearLayout custom = ui.horizontalRow();
        custom.setMinimumHeight(ui.dimension(R.dimen.row_height));
        ui.setPaddingRes(custom, R.dimen.space_md, R.dimen.space_sm);
        custom.setBackground(ui.rippleBackground(ui.roundedBackground(R.color.card, R.dimen.radius_xs)));
        TextView customLabel = ui.styledText(context.getText(R.string.sleep_timer_custom), R.dimen.text_body, R.color.text_primary);
        custom.addView(customLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        custom.addView(ui.tintedIcon(R.drawable.ic_chevron_right, R.color.text_secondary, R.dimen.icon_sm));
        // The custom row's handler also receives the builder, along with the same shared arrays.
        UiBuilder.makeClickable(custom, new h_2(ui, controller, pauseOnFinish, dialogRef, 15));
        list.addView(custom);
        ui.addWithBottomMargin(root, list);

        // Card 2 — pause-on-finish switch
        LinearLayout pauseCard = ui.cardColumn();
        // The switch starts from pauseOnFinish[0], and its consumer receives that same array and
        // the controller.
        ui.switchRow(pauseCard, R.drawable.ic_music_note, R.string.sleep_timer_finish_track, null, pauseOnFinish[0],
                new app.roam.ResultConsumer(pauseOnFinish, controller, 4))
                .setThumbTintList(ColorStateList.valueOf(ui.color(R.color.accent)));
        root.addView(pauseCard);

        // onResult is bound to the title. Calling it with the initial options renders the title
        // before any listener result arrives.
        ResultConsumer onResult = new ResultConsumer(2, title);
        SleepTimerListener listener = new SleepTimerListener(dialogRef, onResult);
        onResult.accept(initialOptions);

        String titleText = context.getString(R.string.sleep_timer_title);
        Dialog dialog = BottomSheets.createSheet(ui, titleText, root);
        // The holder is set before the listener is registered, so later callbacks can reach the
        // dialog.
        dialogRef[0] = dialog;
        // Without a controller, no listener is registered and no dismiss listener is set.
        if (controller != null) {
            controller.addListener(listener);
            dialog.setOnDismissListener(new PlayerDismissListener(controller, listener, 1));
        }
    }
}
