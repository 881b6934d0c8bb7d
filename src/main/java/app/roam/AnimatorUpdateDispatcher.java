/*
 * Routes ValueAnimator frames to one of several custom views, chosen by a type code. Cases 0, 1, 2
 * and the default copy the animated Float into a field on the view and redraw it. Case 3 instead
 * advances a disc's rotation from wall-clock time.
 */
package app.roam;

import android.animation.ValueAnimator;
import android.view.View;

import app.player.ui.MiniPlayerBar;
import app.ui.LoadingBarsView;
import com.zalveria.player.LyricView;

public final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
   public final View view;
   /**
    * Selects the branch in onAnimationUpdate; a code that doesn't match the view's class throws
    * ClassCastException at the cast.
    */
   public final int type;

   public AnimatorUpdateDispatcher(View view, int type) {
      this.type = type;
      this.view = view;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animator) {
      View target;
      switch(this.type) {
      case 0:
         target = this.view;
         ((RoamPanel.PlayRingButton)target).ringAngle = (Float)animator.getAnimatedValue();
         target.invalidate();
         break;
      case 1:
         target = this.view;
         ((LyricView)target).scrollOffset = (Float)animator.getAnimatedValue();
         target.invalidate();
         break;
      case 2:
         target = this.view;
         ((MiniPlayerBar.PlayProgressButton)target).startAngle = (Float)animator.getAnimatedValue();
         target.invalidate();
         break;
      case 3:
         MiniPlayerBar.CoverDiscView disc = (MiniPlayerBar.CoverDiscView)this.view;
         long now = System.currentTimeMillis();
         // Spin at 32 degrees per second, with the frame delta capped at 100 ms.
         long elapsed = Math.max(0L, Math.min(100L, now - disc.spinStartTime));
         // The timestamp updates even while not spinning, so resuming doesn't add the paused time.
         disc.spinStartTime = now;
         if (disc.spinning) {
            disc.rotation = (elapsed / 1000.0F * 32.0F + disc.rotation) % 360.0F;
            disc.invalidate();
         }
         break;
      default:
         target = this.view;
         ((LoadingBarsView)target).phase = (Float)animator.getAnimatedValue();
         target.invalidate();
      }

   }
}
