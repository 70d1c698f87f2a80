/*
 * Builds a half-second sideways translation whose interpolator swings the view back and forth
 * around its resting place.
 */
package com.qualedex.naga.controller;

import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Shakes a view sideways by the given offset, e.g. a PIN field after a wrong PIN.
 */
public class ShakeAnimation extends TranslateAnimation {

    /**
     * Hears only the end of the animation; start and repeat are ignored.
     */
    public static abstract class AnimationEndListener implements Animation.AnimationListener {
        /**
         * Subclasses implement only this; the Animation-typed callback forwards to it.
         */
        public abstract void onAnimationEnd();

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            onAnimationEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * @param xOffset the distance in pixels the view moves to each side
     */
    public ShakeAnimation(float xOffset) {
        // Moves along x only, from 0 towards xOffset; the cycle interpolator's negative half
        // carries the view the same distance the other way.
        super(0, xOffset, 0, 0);
        // In milliseconds; with four cycles, each full swing takes 125 ms.
        setDuration(500);
        // Four swings to each side within the duration.
        setInterpolator(new CycleInterpolator(4));
    }
}
