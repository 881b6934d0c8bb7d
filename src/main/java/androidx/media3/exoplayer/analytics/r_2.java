/*
 * Checks the minutes typed into the custom sleep timer dialog. When the value is valid, it starts
 * the player's sleep timer and closes the dialog. The constructor stores the input field, host,
 * controller, flag and dialog in generically named fields, and onAction casts them back. An
 * invalid entry shows a hint toast, leaves the dialog open and makes onAction return false.
 */
package androidx.media3.exoplayer.analytics;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import app.playback.PlaybackController;

import app.ui.DialogUtils;
import app.ui.UiBuilder;

import app.action.UiHelpers;

import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;

// The confirm action of the custom sleep timer dialog.
public final class r_2 implements DialogUtils.ButtonAction {
    public final Object eventTime;
    public final Object loadInfo;
    public final Object mediaData;
    public final boolean wasCanceled;
    public final Object exception;

    /** eventTime holds the EditText, loadInfo the host, mediaData the controller, wasCanceled the flag and exception the dialog. */
    public r_2(EditText input, UiBuilder host, PlaybackController controller, boolean finishTrack, Dialog dialog) {
        this.eventTime = input;
        this.loadInfo = host;
        this.mediaData = controller;
        this.wasCanceled = finishTrack;
        this.exception = dialog;
    }

    @Override
    public final boolean onAction(Dialog dialog, TextView textView) {
        int minutes;
        EditText editText = (EditText) this.eventTime;
        UiBuilder host = (UiBuilder) this.loadInfo;
        PlaybackController playbackController = (PlaybackController) this.mediaData;
        Dialog dialog3 = (Dialog) this.exception;
        boolean autoPlay = this.wasCanceled;
        // A null Editable is treated as empty text, which ends at the -1 sentinel like any other
        // rejected input.
        String raw = editText.getText() == null ? "" : editText.getText().toString();
        boolean handled = true;
        if (raw != null) {
            String trimmed = raw.trim();
            if (!trimmed.isEmpty()) {
                try {
                    // Text such as "10.5" or "abc" throws NumberFormatException and becomes -1.
                    // Input like " 30 " is trimmed first and parses as 30.
                    int m = Integer.parseInt(trimmed);
                    // Accepts 1 to 240 minutes.
                    if (m < 1 || m > 240) {
                        m = -1;
                    }
                    minutes = m;
                } catch (NumberFormatException e) {
                    minutes = -1;
                }
            } else {
                minutes = -1;
            }
        } else {
            minutes = -1;
        }
        // Every rejected input sets minutes to -1, so this one test covers empty, non-numeric and
        // out-of-range entries alike.
        if (minutes < 0) {
            UiHelpers.showToastResource(host.context, R.string.sleep_timer_custom_hint);
            handled = false;
        } else {
            // A null controller skips starting the timer, but the dialog is still dismissed.
            // Minutes become milliseconds in long arithmetic, e.g. 240 × 60000 = 14,400,000. The
            // stored flag is passed as the second argument.
            if (playbackController != null) {
                ((MusicPlayerController) playbackController).startSleepTimer(((long) minutes) * 60000, autoPlay);
            }
            if (dialog3 != null && dialog3.isShowing()) {
                dialog3.dismiss();
            }
        }
        return handled;
    }
}
