/*
 * Applies one sleep-timer preset. The minutes become milliseconds for the player controller,
 * passed with the current finish-track choice, and then the shared dialog is closed.
 */
package app.action;

import android.app.Dialog;

import com.zalveria.player.MusicPlayerController;

/** A sleep timer preset row: starts the timer (0 minutes turns it off) and closes the sheet. */
public final class SleepTimerAction implements Runnable {
    public final MusicPlayerController controller;
    public final int minutes;
    /**
     * These are one-element holders read only when run executes, so a switch flipped or a dialog
     * stored after construction still counts.
     */
    public final boolean[] finishTrack;
    public final Dialog[] dialogRef;
    public final int kind;

    public SleepTimerAction(MusicPlayerController controller, int minutes, boolean[] finishTrack, Dialog[] dialogRef, int kind) {
        this.controller = controller;
        this.minutes = minutes;
        this.finishTrack = finishTrack;
        this.dialogRef = dialogRef;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The long literal keeps the product in long, so 90 minutes gives 5,400,000 ms.
        if (controller != null) controller.startSleepTimer(minutes * 60000L, finishTrack[0]);
        if (dialogRef[0] != null) dialogRef[0].dismiss();
    }
}
