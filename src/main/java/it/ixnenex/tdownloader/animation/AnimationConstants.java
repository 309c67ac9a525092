/*
 * Holds one shared interpolator per kind of motion as static finals, reused by every animation
 * that asks for it. Sharing works because these interpolators only map an input fraction to an
 * output fraction and keep no per-animation state.
 */
package it.ixnenex.tdownloader.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Interpolators of the browser toolbar, progress bar and menu animations.
 */
public class AnimationConstants {
    /**
     * Fade-in and enter use the same decelerating curve but are separate instances, so replacing
     * one leaves the other unchanged.
     */
    public static final Interpolator FADE_IN_INTERPOLATOR = new LinearOutSlowInInterpolator();
    /**
     * Starts slowly and ends at full speed, for elements leaving the screen.
     */
    public static final Interpolator FADE_OUT_INTERPOLATOR = new FastOutLinearInInterpolator();
    /**
     * Speeds up and then slows down, for elements moving between two on-screen positions.
     */
    public static final Interpolator TRANSITION_INTERPOLATOR = new FastOutSlowInInterpolator();
    public static final Interpolator SHOW_INTERPOLATOR = new DecelerateInterpolator();
    public static final Interpolator HIDE_INTERPOLATOR = new AccelerateInterpolator();
    public static final Interpolator ENTER_INTERPOLATOR = new LinearOutSlowInInterpolator();
}
