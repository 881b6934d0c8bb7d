/*
 * Drives the Roam radio page: skipping, rewinding, swiping the cover, liking and disliking tracks,
 * changing scenes, seeking, and refilling the queue. open waits for the music sources, opens Roam,
 * and returns the RoamPanel once its first batch of tracks is queued. touch sends raw MotionEvents
 * through the window's decor view, so gestures go through the same hit-testing as real input. The
 * tests then read both the panel's fields and the player's snapshot state.
 */
package app.roam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.playback.PlayMode;

import com.zalveria.App;
import com.zalveria.AppHost;
import com.zalveria.player.MusicPlayerController;
import com.zalveria.player.PlayerActivity;
import com.zalveria.source.MusicModels.CanonicalTrack;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class RoamTest {
    @Rule
    public final AppHost host = new AppHost();

    private RoamPanel open() {
        host.start();
        assertTrue(host.runUntil(() -> !App.instance.initSources.get().isEmpty(), 60_000));
        host.click("Roam");
        RoamPanel r = (RoamPanel) host.activity.currentPage;
        // The page is usable once it holds at least five queued tracks and its ready flag has
        // cleared.
        assertTrue(host.runUntil(() -> r.queue.size() >= 5 && !r.ready, 20_000));
        return r;
    }

    private static CanonicalTrack playing() {
        return App.instance.player.snapshotState().track;
    }

    /** A touch at window coordinates, as the screen delivers it. */
    private void touch(int action, float x, float y) {
        // The same event is used for down, move and up, with downTime 0; only the action and the
        // window coordinates differ.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        host.activity.getWindow().getDecorView().dispatchTouchEvent(e);
        // Recycling returns the pooled event, since MotionEvent.obtain draws from a pool.
        e.recycle();
    }

    private void tap(String text) {
        AppHost.find(host.root(), text).performClick();
    }

    private void pickScene(RoamPanel r, String scene) {
        // The scene picker opens by clicking the current scene title, and the scene is then chosen
        // in the dialog.
        host.click(r.sceneTitle.getText().toString());
        host.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), scene);
    }

    @Test
    public void radioPlaysLikesDislikesAndChangesScene() throws Exception {
        RoamPanel r = open();
        MusicPlayerController player = App.instance.player;
        assertTrue(host.texts().contains(r.queue.get(0).title));
        host.screenshot("roam");
        tap("Next");
        assertEquals(1, r.index);
        assertEquals(r.queue.get(1).canonicalId, playing().canonicalId);
        // Waits until at least five seconds have played, so the first "Previous" below has a
        // position to rewind.
        assertTrue(host.runUntil(() -> player.snapshotState().shuffle && r.positionMs > 5000, 10_000));
        r.playButton.getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> !player.snapshotState().shuffle, 5_000));
        int i = r.index;
        tap("Previous");
        // The first "Previous" only rewinds the current track to 0. Once 300 ms have passed, a
        // second press moves back one track.
        assertEquals(0, r.positionMs);
        host.run(300);
        tap("Previous");
        assertEquals(i - 1, r.index);
        assertEquals(r.queue.get(i - 1).canonicalId, playing().canonicalId);
        host.run(400);
        int before = r.index;
        int[] at = new int[2];
        r.coverFrame.getLocationInWindow(at);
        // Presses 150 px below the cover's top edge, then drags upward in 20 px steps to the edge
        // and lifts. The upward swipe must advance exactly one track.
        touch(MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 150);
        for (int y = 140; y >= 0; y -= 20) touch(MotionEvent.ACTION_MOVE, at[0] + 20, at[1] + y);
        touch(MotionEvent.ACTION_UP, at[0] + 20, at[1]);
        assertEquals(before + 1, r.index);
        assertTrue(host.runUntil(() -> player.snapshotState().shuffle, 10_000));
        r.playButton.getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> !player.snapshotState().shuffle, 5_000));
        r.likeButton.performClick();
        // Pressing like first shrinks the button to about 0.76 scale. It then springs back to 1
        // once the track is saved as a favourite.
        assertEquals(0.76f, r.likeButton.getScaleX(), 0.01f);
        assertTrue(host.runUntil(() -> r.currentTrack().favorite && r.likeButton.getScaleX() == 1f, 5_000));
        String disliked = r.currentTrack().canonicalId;
        tap("Not for me");
        // "Not for me" skips at once; the confirming toast appears after a short delay.
        assertNotEquals(disliked, r.currentTrack().canonicalId);
        host.run(200);
        assertEquals("Got it, fewer songs like this", ShadowToast.getTextOfLatestToast());
        pickScene(r, "Focus");
        // After switching to Focus, the rebuilt queue must not contain the disliked track, and the
        // scene is saved under "roam_scene".
        assertTrue(host.runUntil(() -> !r.ready && !r.queueIds.contains(disliked), 15_000));
        assertEquals("focus", App.instance.settings.text("roam_scene", ""));
        assertTrue(host.texts().contains("Roam · Focus"));
        pickScene(r, "Heart");
        // The Heart scene switches the player into HEART_MODE.
        assertEquals(PlayMode.HEART_MODE, player.playMode);
        assertTrue(host.runUntil(() -> !r.ready && r.isCurrentTrackPlaying() && player.snapshotState().shuffle, 15_000));
        r.playButton.getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> !player.snapshotState().shuffle, 5_000));
        r.seekBar.getLocationInWindow(at);
        // A tap at the seek bar's centre seeks to half the track. For an 88,000 ms track, half is
        // 44,000 ms, and the position may differ by up to a tenth of that, 4,400 ms.
        touch(MotionEvent.ACTION_DOWN, at[0] + r.seekBar.getWidth() / 2f, at[1] + r.seekBar.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, at[0] + r.seekBar.getWidth() / 2f, at[1] + r.seekBar.getHeight() / 2f);
        long half = r.durationFor(r.currentTrack()) / 2;
        assertEquals(half, r.positionMs, half / 10);
        host.click("More actions");
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Play next"));
        ShadowDialog.getLatestDialog().dismiss();
        host.click("Queue");
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Heart mode"));
        ShadowDialog.getLatestDialog().dismiss();
        // Clicking the cover opens the full PlayerActivity.
        r.coverFrame.performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A search puts Tea at Four in the library, so the top-up has a track the first batch lacked. */
    @Test
    public void topsUpWhenTwoTracksRemain() throws Exception {
        RoamPanel r = open();
        // The queue length before any top-up; the loop below presses "Next" at most this many
        // times.
        int size = r.queue.size();
        host.click("Discover");
        host.click("Search songs, artists, albums");
        ((app.search.SearchPanel) host.activity.currentPage).input.setText("tea");
        host.click("Search");
        assertTrue(host.waitForText("Tea at Four", 15_000));
        host.click("Back");
        host.click("Roam");
        // Taps 300 ms apart with the looper held, so tracks ending (fast here) move no index between them.
        for (int i = 0; i < size && !r.loading; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(300));
            tap("Next");
        }
        // Loading must start with exactly two tracks left after the current one. With a queue of
        // 5, that happens at index 2, since 5 − 1 − 2 = 2.
        assertEquals(2, size - 1 - r.index);
        // The refill appends to the queue, so its size grows past the recorded size and loading
        // clears.
        assertTrue(host.runUntil(() -> r.queue.size() > size, 15_000));
        assertFalse(r.loading);
    }
}
