/*
 * Dispatches one View click to a behaviour chosen by the integer kind given at construction, and
 * casts the untyped payload to the type that kind expects. The kind and payload have to be paired
 * correctly, because a mismatched pair throws ClassCastException only when the view is clicked.
 * Kind 0 works with RoamActionTask and QueueRunnable: it plays a scale animation and hands the
 * repository write to the IO executor. Any kind outside 0 to 5 reaches the default branch, which
 * treats the payload as a Switch.
 */
package app.roam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Switch;

import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels;

import app.concurrent.AppExecutors;

import app.playback.MusicRepository;

import app.player.ui.MiniPlayerBar;
import app.player.ui.ViewHideTask;

import app.search.SearchPanel;

import app.ui.ActivityHost;

/**
 * Click listeners: roam like button (kind 0), search input focus (kind 1), open the player
 * from the mini player (kind 2), close drawer sheet (kind 3), dismiss dialog (kind 4),
 * press animation with action (kind 5), or toggle a switch.
 */
public final class ClickHandler implements View.OnClickListener {

    /**
     * Selects the switch branch in onClick; unlisted values fall to the Switch toggle.
     */
    public final int kind;
    /**
     * Its type depends on kind: RoamPanel, SearchPanel, MiniPlayerBar, DrawerSheet, Dialog,
     * Runnable or Switch.
     */
    public final Object payload;

    public ClickHandler(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                RoamPanel panel = (RoamPanel) payload;
                MusicModels.CanonicalTrack track = panel.currentTrack();
                // With no current track, neither the animation nor the favorite toggle runs.
                if (track == null) {
                    return;
                }
                if (panel.likeButton != null) {
                    // Cancelling first lets rapid taps restart cleanly from 0.76. The button
                    // overshoots to 1.22 over 130 ms, and RoamActionTask mode 15 then eases it
                    // back to 1.
                    panel.likeButton.animate().cancel();
                    panel.likeButton.setScaleX(0.76f);
                    panel.likeButton.setScaleY(0.76f);
                    panel.likeButton.animate().scaleX(1.22f).scaleY(1.22f).setDuration(130L).setInterpolator(new OvershootInterpolator(2.2f)).withEndAction(new RoamActionTask(panel, 15)).start();
                }
                MusicRepository repository = RoamPanel.getMusicRepo();
                if (repository != null) {
                    // The toggle runs off the main thread through QueueRunnable kind 1, which
                    // posts the new liked state back to main. With no repository only the
                    // animation plays.
                    AppExecutors.ioExecutor.execute(new QueueRunnable(panel, repository, track, 1));
                }
                return;
            }
            case 1: {
                SearchPanel panel = (SearchPanel) payload;
                EditText editText = panel.input;
                // Focus is requested before the cursor moves to the end, so typing appends to the
                // existing query.
                editText.requestFocus();
                if (editText.getText() != null) {
                    editText.setSelection(editText.getText().length());
                }
                // Any failure while showing the keyboard is swallowed; the field keeps focus and
                // the tap never throws.
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) panel.uiBuilder.context.getSystemService("input_method");
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(editText, 1);
                    }
                } catch (Throwable throwable) {
                }
                return;
            }
            case 2: {
                MiniPlayerBar bar = (MiniPlayerBar) payload;
                Intent intent = new Intent(bar.getContext(), PlayerActivity.class);
                // Only a context that is not an Activity gets the extra flag before startActivity.
                if (!(bar.getContext() instanceof Activity)) {
                    intent.addFlags(268435456);
                }
                bar.getContext().startActivity(intent);
                return;
            }
            case 3: {
                ((ActivityHost.DrawerSheet) payload).close();
                return;
            }
            case 4: {
                ((Dialog) payload).dismiss();
                return;
            }
            case 5: {
                Runnable runnable = (Runnable) payload;
                // The press animation and its ViewHideTask end action run asynchronously, so the
                // payload runnable executes immediately and does not wait for the 65 ms scale.
                view.animate().scaleX(0.98f).scaleY(0.98f).setDuration(65L).withEndAction(new ViewHideTask(view, 1));
                // A null runnable still gets the press animation.
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
            default: {
                ((Switch) payload).toggle();
                return;
            }
        }
    }

}
