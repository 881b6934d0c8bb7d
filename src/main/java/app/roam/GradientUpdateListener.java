/*
 * Per-frame listener for the roam panel's background animation. On each tick it blends three
 * gradient stops from a start palette toward a target palette using the animator's current value,
 * then pushes them into the panel's gradient drawable. It writes into the panel's own
 * gradientColors array instead of allocating a new one.
 */
package app.roam;

import android.animation.ValueAnimator;

import com.zalveria.player.CoverArt;

/**
 * Roam panel cover-color gradient animation per-tick color blend.
 */
public final class GradientUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final RoamPanel owner;
    public final int[] from;
    public final int[] to;

    public GradientUpdateListener(RoamPanel panel, int[] from, int[] to) {
        owner = panel;
        this.from = from;
        this.to = to;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        RoamPanel panel = owner;
        // The animated value is cast to Float, so the driving animator must produce floats. The
        // same fraction is applied to all three stops.
        float fraction = (Float) animator.getAnimatedValue();
        int color = CoverArt.blendColors(fraction, from[0], to[0]);
        int[] gradientColors = panel.gradientColors;
        // The from, to and panel arrays each need at least three entries. The panel array is
        // mutated in place and then handed to setColors.
        gradientColors[0] = color;
        gradientColors[1] = CoverArt.blendColors(fraction, from[1], to[1]);
        gradientColors[2] = CoverArt.blendColors(fraction, from[2], to[2]);
        panel.background.setColors(gradientColors);
    }

}
