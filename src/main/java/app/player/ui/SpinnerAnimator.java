/*
 * Drives a VinylDiscView from ValueAnimator updates. Mode 0 advances the disc angle by real
 * elapsed time. Mode 1 copies the animated value into the swipe offset, and any other mode copies
 * it into the play progress; each mode then redraws the view.
 */
package app.player.ui;

import android.animation.ValueAnimator;
import android.os.SystemClock;

import com.zalveria.player.VinylDiscView;

public final class SpinnerAnimator implements ValueAnimator.AnimatorUpdateListener {

    public final int mode;
    public final VinylDiscView view;

    public SpinnerAnimator(VinylDiscView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    // Advances the disc by 24 degrees per second of elapsed frame time (capped at 100 ms).
    private void advanceDiscRotation(ValueAnimator animation) {
        VinylDiscView disc = view;
        long now = SystemClock.uptimeMillis();
        // The frame time is clamped to 0–100 ms so a long gap between frames cannot jump the disc.
        // For example, a 50 ms frame adds 50/1000 × 24 = 1.2 degrees.
        long frameMs = Math.max(0L, Math.min(100L, now - disc.spinStartTime));
        // The timestamp advances even when the disc is not playing, so time spent paused is not
        // added when playback resumes.
        disc.spinStartTime = now;
        if (disc.playing) {
            disc.discAngle = (disc.discAngle + frameMs / 1000.0f * 24.0f) % 360.0f;
            disc.invalidate();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int mode = this.mode;
        VinylDiscView vinylDiscView = this.view;
        switch (mode) {
            case 0:
                advanceDiscRotation(animation);
                break;
            case 1:
                // Modes 1 and 2 require an animator that produces Float values; any other value
                // type fails the cast.
                vinylDiscView.swipeOffset = (Float) animation.getAnimatedValue();
                vinylDiscView.invalidate();
                break;
            default:
                vinylDiscView.playProgress = (Float) animation.getAnimatedValue();
                vinylDiscView.invalidate();
        }
    }
}
