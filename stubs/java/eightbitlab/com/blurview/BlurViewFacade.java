package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for BlurViewFacade of the BlurView library (Dimezis/BlurView), which no registry
 * serves: the chainable settings returned by BlurView.setupWith. Only the members the app calls.
 */
public interface BlurViewFacade {

    /**
     * @param frameClearDrawable drawn first under the overlay colour, usually the window background
     */
    BlurViewFacade setFrameClearDrawable(Drawable frameClearDrawable);

    /**
     * @param radius the blur radius; kept, but the stand-in does not blur
     */
    BlurViewFacade setBlurRadius(float radius);
}
