package com.calrolin.bdarenaconnector.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Static helpers that start view animations. Every animation here sets fill-after, so the view
 * keeps its last frame drawn once the animation ends.
 */
public class BDAnimationManager {

    /**
     * Do a alpha animation
     * 
     * @param view View object to make the animation
     * @param time Duration
     * @param offset Offset
     * @param finalVisibility Final visibility
     */
    public static void doAlphaAnimation(final View view, final long time, final long offset, final boolean finalVisibility) {
        AlphaAnimation alphaAnimator;

        // A fade-in runs from transparent to opaque, and a fade-out runs the other way.
        if (finalVisibility) {
            alphaAnimator = new AlphaAnimation(0.0f, 1.0f);
        } else {
            alphaAnimator = new AlphaAnimation(1.0f, 0.0f);
        }

        alphaAnimator.setDuration(time);
        alphaAnimator.setStartOffset(offset);
        alphaAnimator.setFillAfter(true);
        alphaAnimator.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // A fade-out hides the view only when the animation ends, so the view keeps its
                // layout space for the whole start offset plus duration.
                if (!finalVisibility) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                // A fade-in sets VISIBLE when the animation starts, so a view that was GONE or
                // INVISIBLE can be drawn at all. The alpha then hides it until the fade brings it
                // in.
                if (finalVisibility) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });

        view.startAnimation(alphaAnimator);
    }

    /**
     * Do a alpha animation
     * 
     * @param view View object to make the animation
     * @param time Duration
     * @param offset Offset
     * @param finalVisibility Final visibility
     * @param useGone True to set View.GONE, false to set View.INVISIBLE
     */
    public static void doAlphaAnimation(final View view, final long time, final long offset, final boolean finalVisibility,
            final boolean useGone) {
        AlphaAnimation alphaAnimator;

        if (finalVisibility) {
            alphaAnimator = new AlphaAnimation(0.0f, 1.0f);
        } else {
            alphaAnimator = new AlphaAnimation(1.0f, 0.0f);
        }

        alphaAnimator.setDuration(time);
        alphaAnimator.setStartOffset(offset);
        alphaAnimator.setFillAfter(true);
        alphaAnimator.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!finalVisibility) {
                    if (useGone) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                }

                // Visibility is set before the animation is cleared. Clearing drops the
                // filled-after alpha, so reversing the order could show a faded-out view at full
                // opacity for a frame. A faded-in view is left at full opacity with no animation
                // attached.
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (finalVisibility) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });

        view.startAnimation(alphaAnimator);
    }

    /**
     * Do a alpha animation
     * 
     * @param view View object to make the animation
     * @param time Duration
     * @param finalVisibility Final visibility
     */
    public static void doAlphaAnimation(final View view, final long time, final boolean finalVisibility) {
        // Same as the offset overload, but the fade starts at once.
        AlphaAnimation alphaAnimator;

        if (finalVisibility) {
            alphaAnimator = new AlphaAnimation(0.0f, 1.0f);
        } else {
            alphaAnimator = new AlphaAnimation(1.0f, 0.0f);
        }

        alphaAnimator.setDuration(time);
        alphaAnimator.setFillAfter(true);
        alphaAnimator.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Unlike the useGone overloads, this one does not clear the animation. The
                // filled-after alpha stays attached to the view.
                if (!finalVisibility) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (finalVisibility) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });

        view.startAnimation(alphaAnimator);
    }

    /**
     * Do a alpha animation
     * 
     * @param view View object to make the animation
     * @param time Duration
     * @param finalVisibility Final visibility
     * @param useGone True to set View.GONE, false to set View.INVISIBLE
     */
    public static void doAlphaAnimation(final View view, final long time, final boolean finalVisibility, final boolean useGone) {
        AlphaAnimation alphaAnimator;

        if (finalVisibility) {
            alphaAnimator = new AlphaAnimation(0.0f, 1.0f);
        } else {
            alphaAnimator = new AlphaAnimation(1.0f, 0.0f);
        }

        alphaAnimator.setDuration(time);
        alphaAnimator.setFillAfter(true);
        alphaAnimator.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!finalVisibility) {
                    if (useGone) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                }

                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (finalVisibility) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });

        view.startAnimation(alphaAnimator);
    }

    /**
     * Do a horizontal translate animation
     * 
     * @param view View object to make the animation
     * @param time Duration
     * @param fromX Initial x position
     * @param toX Final x position
     */
    public static void doHorizontalTranslateAnimation(final View view, final long time, final float fromX, final float toX) {
        // X values are absolute pixel offsets from the view's layout position, not screen
        // coordinates, and Y stays 0. For example, fromX -100 and toX 0 slides the view in from
        // 100 px to the left.
        Animation slideAnimation = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f);

        slideAnimation.setDuration(time);
        // Fill-after only changes where the view is drawn. Its layout position and touch area stay
        // where they were.
        slideAnimation.setFillAfter(true);

        view.startAnimation(slideAnimation);
    }

    /**
     * Do a horizontal translate animation
     * 
     * @param view View object to make the animation
     * @param time Duration
     * @param fromX Initial x position
     * @param toX Final x position
     * @param listener Listener
     */
    public static void doHorizontalTranslateAnimation(final View view, final long time, final float fromX, final float toX,
            final Animation.AnimationListener listener) {
        Animation slideAnimation = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f);

        slideAnimation.setDuration(time);
        slideAnimation.setFillAfter(true);
        slideAnimation.setAnimationListener(listener);

        view.startAnimation(slideAnimation);
    }

    /**
     * Do a vertical translate animation
     * 
     * @param view View object to make the animation
     * @param time Duration
     * @param fromY Initial y position, relative to the view's height
     * @param toY Final y position, relative to the view's height
     */
    public static void doVerticalTranslateAnimation(final View view, final long time, final float fromY, final float toY) {
        // Y uses RELATIVE_TO_SELF, so the values are multiples of the view's own height. For
        // example, fromY 1.0 to toY 0.0 on a 200 px tall view slides it up 200 px into place.
        Animation slideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF,
                fromY, Animation.RELATIVE_TO_SELF, toY);

        slideAnimation.setDuration(time);
        slideAnimation.setFillAfter(true);

        view.startAnimation(slideAnimation);
    }
}
