/*
 * Touch listener that gives a view a short press pulse. On a press it waits 100 ms, shrinks scale
 * and alpha from 1.0 to 0.965 over 75 ms, then animates both back to 1.0. A cancel event drops the
 * pending start and snaps the view back. The pending start and the animator are shared fields, so
 * down, the delayed runnable, startUpAnimation and cancel all act on whichever animator was
 * created last.
 */
package com.galtario;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

public class TouchPulseAnimator implements View.OnTouchListener {

    private final static int ANIMATION_DURATION = 75;

    private final static float ANIMATION_SCALE_ORIGIN = 1.0f;
    /**
     * Also used as the alpha target, so the view dims to 96.5 percent opacity at the bottom of the
     * pulse.
     */
    private final static float ANIMATION_SCALE_TARGET = 0.965f;


    private ValueAnimator sizeAnimator;

    private View animatedView;

    private boolean isAnimating = false;

    public TouchPulseAnimator(View _animatedView) {
        animatedView = _animatedView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN and ACTION_CANCEL are handled, so lifting the finger does not stop a
        // pulse already under way.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            down();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            cancel();
        }

        // Returning false leaves the event unconsumed, so the view still gets its normal click
        // handling.
        return false;
    }

    public void setView(View _animatedView) {
        animatedView = _animatedView;
    }

    public void down() {
        //scale down animation
        sizeAnimator = ValueAnimator.ofFloat(ANIMATION_SCALE_ORIGIN, ANIMATION_SCALE_TARGET);

        sizeAnimator.setDuration(ANIMATION_DURATION);
        sizeAnimator.addUpdateListener(animation -> {
            float targetScale = (float) sizeAnimator.getAnimatedValue();
            animatedView.setScaleX(targetScale);
            animatedView.setScaleY(targetScale);
            animatedView.setAlpha(targetScale);
            animatedView.requestLayout();
        });

        sizeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                startUpAnimation();
            }
        });

        isAnimating = true;
        // The 100 ms delay lets a cancel that arrives first remove the runnable before any scaling
        // becomes visible.
        animatedView.postDelayed(startRunnable, 100);
    }

    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag stops the start if cancel ran after the runnable was posted but before it
            // fired.
            if (isAnimating) {
                sizeAnimator.start();
            }
        }
    };

    public void startUpAnimation() {
        //scale up animation
        sizeAnimator = ValueAnimator.ofFloat(animatedView.getScaleX(), ANIMATION_SCALE_ORIGIN);

        sizeAnimator.setDuration(ANIMATION_DURATION);
        sizeAnimator.addUpdateListener(animation -> {
            float targetScale = (float) sizeAnimator.getAnimatedValue();
            animatedView.setScaleX(targetScale);
            animatedView.setScaleY(targetScale);
            animatedView.setAlpha(targetScale);
            animatedView.requestLayout();
        });

        sizeAnimator.start();
    }

    public void cancel() {
        // The pending start is removed, and scale and alpha reset to 1.0 at once, whether or not
        // the pulse had begun.
        animatedView.removeCallbacks(startRunnable);
        isAnimating = false;
        if (sizeAnimator != null) {
            sizeAnimator.cancel();
        }
        animatedView.setScaleX(ANIMATION_SCALE_ORIGIN);
        animatedView.setScaleY(ANIMATION_SCALE_ORIGIN);
        animatedView.setAlpha(ANIMATION_SCALE_ORIGIN);
        animatedView.requestLayout();
    }
}
