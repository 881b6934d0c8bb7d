/*
 * Lets the user drag the sheet downward to dismiss the dialog. ACTION_DOWN records the raw Y into
 * the shared touchStartY array. Once the finger passes dragSlop, MOVE events slide the sheet and
 * fade the scrim. UP or CANCEL then either animates both out and runs the n_2 end action, or
 * springs them back. Raw screen Y is used because the sheet's own translation would shift
 * view-relative coordinates.
 */
package app.ui;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.media3.exoplayer.analytics.n_2;

import com.zalveria.R;

/** Touch listener that handles drag-to-dismiss on the sheet panel. */
public final class DragDismissListener implements View.OnTouchListener {
  public final float[] touchStartY;
  public final boolean[] dragging;
  public final int dragSlop;
  public final View sheet;
  public final View scrim;
  public final int dismissDistance;
  public final UiBuilder factory;
  public final Dialog dialog;

  public DragDismissListener(float[] touchStartY, boolean[] dragging, int dragSlop, LinearLayout sheet, View scrim, int dismissDistance, UiBuilder factory, Dialog dialog) {
    this.touchStartY = touchStartY;
    this.dragging = dragging;
    this.dragSlop = dragSlop;
    this.sheet = sheet;
    this.scrim = scrim;
    this.dismissDistance = dismissDistance;
    this.factory = factory;
    this.dialog = dialog;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    final int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      touchStartY[0] = event.getRawY();
      dragging[0] = false;
      // Consuming the down event is what makes the later MOVE and UP events reach this listener.
      return true;
    }
    if (action == MotionEvent.ACTION_MOVE) {
      // Upward movement clamps to 0, so the sheet never rises above its resting place.
      float offset = Math.max(0f, event.getRawY() - touchStartY[0]);
      // Once set, dragging stays true until UP or CANCEL, even if the finger comes back within the
      // slop.
      if (offset > dragSlop) dragging[0] = true;
      if (dragging[0]) {
        sheet.setTranslationY(offset);
        // For example, with a sheet height of 800, an offset of 400 gives alpha 0.5, and an offset
        // of 720 gives 0.1, which is raised to 0.15. Using at least 1 for the height avoids
        // dividing by zero before the sheet is measured.
        scrim.setAlpha(Math.max(0.15f, 1f - offset / Math.max(1f, sheet.getHeight())));
      }
      return true;
    }
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      float offset = event.getRawY() - touchStartY[0];
      if (dragging[0] && offset > dismissDistance) {
        scrim.animate().alpha(0f)
                .setDuration(130L).start();
        // The sheet moves by at least the illustration_size dimension, so it still leaves view
        // when its height is 0.
        sheet.animate()
                .translationY(Math.max(sheet.getHeight(), factory.dimension(R.dimen.illustration_size)))
                .setDuration(140L)
                .withEndAction(new n_2(20, dialog))
                .start();
      } else {
        scrim.animate().alpha(1f)
                .setDuration(120L).start();
        sheet.animate().translationY(0f)
                .setDuration(130L).start();
      }
      dragging[0] = false;
      return true;
    }
    // Other actions, such as extra pointers, are left unhandled.
    return false;
  }
}
