package app.stitch;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Static helpers that shape animation progress using shared platform interpolators, mapping a
 * progress value f to an eased value.
 */
public final class Interpolators {
   private static final DecelerateInterpolator decelerator =
         new DecelerateInterpolator();
   private static final AccelerateInterpolator accelerator =
         new AccelerateInterpolator();
   private static final AccelerateDecelerateInterpolator accelerateDecelerator =
         new AccelerateDecelerateInterpolator();

   public static float accelerateDecelerate(final float f) {
      return accelerateDecelerator.getInterpolation(f);
   }

   /**
    * Dips from 1 to 0.8 with deceleration while f goes from 0 to 0.5, then climbs back to 1 with
    * acceleration by f = 1; the two halves meet at 0.8.
    */
   public static float pulse(final float f) {
      return (f <= 0.5f) ? 1.0f - 0.2f * decelerator.getInterpolation(2.0f * f)
            : 0.8f + 0.2f * accelerator.getInterpolation(2.0f * (f - 0.5f));
   }
}
