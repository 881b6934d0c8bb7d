/*
 * Carries out one roam panel action picked by mode, for use as a click action or an animation end
 * action; ClickHandler uses mode 15 for the like-button settle. Most modes delegate to RoamPanel
 * methods. The queue, equalizer and scene dialogs are built through the host MainActivity's
 * UiBuilder or the panel's own UiBuilder. Modes 9 and 10 share the panel's lastTickMs as a
 * debounce clock, and mode 10 also reads and moves the panel's queue index and position. Mode 15
 * and any unlisted value run the default branch.
 */
package app.roam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.HostActivity;
import app.action.UiHelpers;

import androidx.media3.common.util.d_2;

import com.zalveria.MainActivity;
import com.zalveria.R;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.source.MusicModels;

import app.concurrent.AppExecutors;

import app.discover.TrackMenu;

import java.util.ArrayList;

import app.result.LoadResult;

import app.playback.MusicRepository;
import app.playback.ResolveResult;

import app.player.ui.EqualizerDialogs;
import app.player.ui.QueueDialogs;

import app.ui.BottomSheets;
import app.ui.UiBuilder;

/**
 * Roam panel UI and playback actions, selected by mode: reload, skip, queue and equalizer
 * dialogs, player and search screens, track menu, dislike, previous track, scene picker and
 * the like-button settle animation.
 */
public final class RoamActionTask implements Runnable {

    /**
     * Values 0 to 14 have their own branches; any other value runs the like-button settle.
     */
    public final int mode;
    public final RoamPanel owner;

    public RoamActionTask(RoamPanel panel, int mode) {
        this.mode = mode;
        owner = panel;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Mode 0 skips the reload while the panel is paused; modes 1 and 2 reload
                // unconditionally.
                if (owner.paused) {
                    return;
                }
                owner.reload(false);
                break;
            }
            case 1: {
                owner.reload(false);
                break;
            }
            case 2: {
                owner.reload(false);
                break;
            }
            case 3: {
                owner.skipNext();
                break;
            }
            case 4: {
                owner.skipNext();
                break;
            }
            case 5: {
                // The queue dialog needs a host, a player and a style helper; if any is missing
                // the action does nothing.
                final HostActivity activity = owner.host;
                if (activity == null) {
                    return;
                }
                MainActivity mainActivity = (MainActivity) activity;
                final MusicPlayerController playerController = MainActivity.getPlayer();
                if (playerController == null) {
                    return;
                }
                final UiBuilder uiBuilder = mainActivity.styleHelper;
                if (uiBuilder == null) {
                    return;
                }
                QueueDialogs.showQueueDialog(uiBuilder, playerController);
                break;
            }
            case 6: {
                owner.openPlayer();
                break;
            }
            case 7: {
                MusicModels.CanonicalTrack canonicalTrack = owner.currentTrack();
                // With no current track there is nothing to show a menu for.
                if (canonicalTrack == null) {
                    return;
                }
                final HostActivity activity = owner.host;
                TrackMenu.showTrackMenu(owner.ui, activity, canonicalTrack, null, null);
                break;
            }
            case 8: {
                if (owner.currentTrack() == null) {
                    return;
                }
                // A tap toggles playback in place only when the panel's track is playing, its
                // playback result failed, and neither shuffle nor crossfade is set. Every other
                // case opens the player screen.
                if (owner.isCurrentTrackPlaying()) {
                    LoadResult result = owner.playback.result;
                    if (result != null && !result.isSuccess()) {
                        ResolveResult playback = owner.playback;
                        if (!playback.shuffle && !playback.crossfade) {
                            owner.togglePlay();
                            return;
                        }
                    }
                }
                owner.openPlayer();
                break;
            }
            case 9: {
                // A dislike within 300 ms of the last accepted previous-track tap from mode 10 is
                // ignored. This mode does not update lastTickMs itself.
                if ((SystemClock.elapsedRealtime() - owner.lastTickMs) < 300L) {
                    return;
                }
                MusicModels.CanonicalTrack canonicalTrack = owner.currentTrack();
                MusicRepository repository = RoamPanel.getMusicRepo();
                if (canonicalTrack != null && repository != null) {
                    // Event 8 is recorded through TrackMarkTask mode 0 on the IO executor. The
                    // toast and the skip happen even when the track or the repository is null.
                    AppExecutors.ioExecutor.execute(new TrackMarkTask(repository, canonicalTrack, 0));
                }
                UiHelpers.showToastResource(owner.ui.context, R.string.roam_dislike_toast);
                owner.skipNext();
                break;
            }
            case 10: {
                long nowMs = SystemClock.elapsedRealtime();
                // A 250 ms debounce; the timestamp is updated only when a tap gets through.
                if ((nowMs - owner.lastTickMs) < 250L) {
                    return;
                }
                owner.lastTickMs = nowMs;
                final MusicPlayerController playerController = RoamPanel.getPlayerController();
                final int queueIndex = owner.index;
                final boolean currentTrackPlaying = owner.isCurrentTrackPlaying();
                final long positionMs = owner.positionMs;
                ArrayList arrayList = owner.queue;
                // 1: restart current track, 2: previous track, 3: play queue from start, 4: reload
                int action;
                // Example with a queue of 5 at index 2: playing at 7000 ms gives 1, restart;
                // playing at 3000 ms gives 2, previous. Index 0 while not playing gives 3, and an
                // empty queue gives 4.
                if (arrayList.size() <= 0) {
                    action = 4;
                } else {
                    if (queueIndex <= 0) {
                        if (!currentTrackPlaying) {
                            action = 3;
                        } else {
                            action = 1;
                        }
                    } else if (currentTrackPlaying && positionMs > 5000L) {
                        action = 1;
                    } else {
                        action = 2;
                    }
                }
                // Action 1 with no controller skips the checks for 2 and 3 and reaches the final
                // branch, where the null controller means nothing happens.
                if (action == 1 && playerController != null) {
                    // The position is reset on the panel before seeking, so the progress bar and
                    // lyrics redraw from 0.
                    owner.positionMs = 0L;
                    playerController.seekTo(0L);
                    owner.updateProgress(0L, owner.durationFor(owner.currentTrack()));
                    owner.updateLyrics();
                    return;
                }
                if (action == 2) {
                    // The index is decremented before playTracks, so currentTrack already returns
                    // the previous track when onTrackChanged reads it. queueIndex is above 0 here,
                    // so the new index is at least 0.
                    int previousIndex = --owner.index;
                    UiHelpers.playTracks(owner.ui.context, arrayList, previousIndex);
                    owner.onTrackChanged(owner.currentTrack());
                    owner.bindTrack();
                    return;
                }
                if (action == 3) {
                    UiHelpers.playTracks(owner.ui.context, arrayList, 0);
                    owner.onTrackChanged(owner.currentTrack());
                    owner.bindTrack();
                    return;
                }
                // Reached for action 4, and for action 1 when there is no controller.
                if (playerController != null) {
                    playerController.reloadCurrent();
                }
                break;
            }
            case 11: {
                owner.togglePlay();
                break;
            }
            case 12: {
                final HostActivity activity = owner.host;
                if (activity == null) {
                    return;
                }
                ((MainActivity) activity).showSearchBar();
                break;
            }
            case 13: {
                final UiBuilder uiBuilder = owner.ui;
                // Builds the scene picker: a subtitle followed by one row per scene.
                final ViewGroup group = uiBuilder.verticalColumn();
                TextView textView = uiBuilder.captionRes(R.string.roam_subtitle);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.bottomMargin = uiBuilder.dimension(R.dimen.space_sm);
                group.addView(textView, layoutParams);
                // A one-element holder is used because the rows and their click handlers are
                // created before the sheet exists. It is filled once createSheet returns.
                final Dialog[] dialogRef = {null};
                int i = 0;
                final Context context = uiBuilder.context;
                // Exactly six rows are built, so SCENE_KEYS, SCENE_ICONS and SCENE_TITLES each
                // need at least six entries.
                while (i < 6) {
                    final String sceneKey = RoamPanel.SCENE_KEYS[i];
                    // The panel's current scene is compared against each key; a null scene leaves
                    // every row unselected.
                    final boolean isSelected = sceneKey.equals(owner.scene);
                    final LinearLayout linearLayout2 = uiBuilder.horizontalRow();
                    linearLayout2.setMinimumHeight(uiBuilder.dimension(R.dimen.row_height));
                    uiBuilder.setPaddingRes(linearLayout2, R.dimen.space_md, R.dimen.space_sm);
                    // The selected row gets a stroked container background and the others a plain
                    // rounded one, both wrapped in a ripple.
                    linearLayout2.setBackground(uiBuilder.rippleBackground(isSelected
                            ? uiBuilder.strokedBackground(R.color.primary_container, R.color.badge_outline, R.dimen.radius_card)
                            : uiBuilder.roundedBackground(R.color.surface_subtle, R.dimen.radius_card)));
                    ImageView imageView;
                    if (isSelected) {
                        imageView = uiBuilder.tintedIcon(RoamPanel.SCENE_ICONS[i], R.color.accent, R.dimen.icon_md);
                    } else {
                        imageView = uiBuilder.tintedIcon(RoamPanel.SCENE_ICONS[i], R.color.text_secondary, R.dimen.icon_md);
                    }
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(uiBuilder.dimension(R.dimen.icon_md), uiBuilder.dimension(R.dimen.icon_md));
                    layoutParams2.rightMargin = uiBuilder.dimension(R.dimen.space_12);
                    linearLayout2.addView(imageView, layoutParams2);
                    TextView textView2;
                    if (isSelected) {
                        textView2 = uiBuilder.styledText(context.getText(RoamPanel.SCENE_TITLES[i]), R.dimen.text_subtitle, R.color.accent);
                    } else {
                        textView2 = uiBuilder.styledText(context.getText(RoamPanel.SCENE_TITLES[i]), R.dimen.text_subtitle, R.color.text_primary);
                    }
                    textView2.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
                    // Weight 1 with zero width lets the title take the remaining space, so the
                    // check icon sits at the row's end.
                    linearLayout2.addView(textView2, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    if (isSelected) {
                        linearLayout2.addView(uiBuilder.tintedIcon(R.drawable.ic_check, R.color.accent, R.dimen.icon_sm));
                    }
                    UiBuilder.makeClickable(linearLayout2, new d_2(owner, dialogRef, sceneKey, 17));
                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
                    // The increment also advances the loop, and every row except the last gets a
                    // bottom margin.
                    if (++i < 6) {
                        layoutParams3.bottomMargin = uiBuilder.dimension(R.dimen.space_xs);
                    }
                    group.addView(linearLayout2, layoutParams3);
                }
                dialogRef[0] = BottomSheets.createSheet(uiBuilder, context.getString(R.string.roam_title), group);
                break;
            }
            case 14: {
                // Uses the same guards as the queue dialog in mode 5.
                final HostActivity activity = owner.host;
                if (activity == null) {
                    return;
                }
                MainActivity mainActivity = (MainActivity) activity;
                final MusicPlayerController playerController = MainActivity.getPlayer();
                if (playerController == null) {
                    return;
                }
                final UiBuilder uiBuilder = mainActivity.styleHelper;
                if (uiBuilder == null) {
                    return;
                }
                EqualizerDialogs.buildEqualizerPanel(uiBuilder, playerController);
                break;
            }
            default: {
                // Returns the like button from its 1.22 pop to full size. The settle is skipped
                // while the panel is paused or when the button is gone.
                if (!owner.paused) {
                    View likeButton = owner.likeButton;
                    if (likeButton == null) {
                        return;
                    }
                    likeButton.animate().scaleX(1f).scaleY(1f).setDuration(130L).setInterpolator(new DecelerateInterpolator()).start();
                }
                break;
            }
        }
    }

}
