/*
 * Drives a 75 ms scale animation on one view between 1x and 2x, in either direction, and notifies
 * a listener when it finishes. The constructor only sets up the animator; nothing moves until
 * start is called.
 */
package com.galtario;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public class StarRatingAnimation {

    private final static int DURATION = 75;

    private final static float SCALE_ORIGIN = 1.0f;
    private final static float SCALE_TARGET = 2.0f;

    private ValueAnimator sizeAnimator;
    private StarRatingAnimationListener listener;

    public interface StarRatingAnimationListener {
        void onEnd();
    }

    private View animatedView;

    public StarRatingAnimation(View _animatedView, boolean downAnim, StarRatingAnimationListener _listener) {

        animatedView = _animatedView;
        listener = _listener;

        // downAnim runs the scale from 2.0 to 1.0; otherwise it runs from 1.0 to 2.0.
        if (downAnim) {
            //scale down animation
            sizeAnimator = ValueAnimator.ofFloat(SCALE_TARGET, SCALE_ORIGIN);
        } else {
            //scale up animation
            sizeAnimator = ValueAnimator.ofFloat(SCALE_ORIGIN, SCALE_TARGET);
        }

        sizeAnimator.setDuration(DURATION);
        // X and Y scale get the same value on each frame, so the view grows or shrinks evenly
        // about its pivot.
        sizeAnimator.addUpdateListener(animation -> {
            float targetScale = (float) sizeAnimator.getAnimatedValue();
            animatedView.setScaleX(targetScale);
            animatedView.setScaleY(targetScale);
            animatedView.requestLayout();
        });

        sizeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // ValueAnimator also calls onAnimationEnd after a cancel, so onEnd fires whether
                // the animation finished or was cancelled.
                if (listener != null) {
                    listener.onEnd();
                }
            }
        });
    }

    public void start() {
        sizeAnimator.start();
    }
}
