/*
 * Progress bar that appears by scaling up from its bottom edge while progress runs and scales away
 * once it reaches the maximum. setProgress drives it: a full value schedules hideRunnable after a
 * short delay, any other value cancels that and shows the bar if it is gone, and the hide
 * animator's end listener makes the bar gone.
 */
package it.ixnenex.tdownloader.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import it.ixnenex.tdownloader.animation.AnimationConstants;

public class ToolbarProgressBar extends ProgressBar {

    private Animator hideAnimator;
    private Animator showAnimator;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Progress may have dropped again during the delay, and in that case the bar stays
            // shown.
            if (getProgress() != getMax()) {
                return;
            }
            if (hideAnimator.isRunning()) {
                hideAnimator.end();
            }
            if (showAnimator.isRunning()) {
                showAnimator.end();
            }
            hideAnimator.start();
        }
    };

    public ToolbarProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setMax(100);
        setSecondaryProgress(getMax());
    }

    private void createAnimators() {
        // Running animators are ended before they are replaced, so their end state is applied and
        // the hide listener still makes the bar gone.
        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.end();
        }
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.end();
        }

        showAnimator = ObjectAnimator.ofFloat(this, View.SCALE_Y, 0, 1);
        showAnimator.setDuration(100);
        showAnimator.setInterpolator(AnimationConstants.SHOW_INTERPOLATOR);
        hideAnimator = ObjectAnimator.ofFloat(this, View.SCALE_Y, 1, 0);
        hideAnimator.setDuration(100);
        hideAnimator.setInterpolator(AnimationConstants.HIDE_INTERPOLATOR);
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (showAnimator == null || hideAnimator == null) {
            createAnimators();
        }
        // Scale on the base of the progress bar.
        setPivotY(getHeight());
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // A bar that is already hidden and receives the maximum has nothing to show, so no
        // animators or delayed hide are started.
        if (getVisibility() == GONE && progress == getMax()) {
            // No need to show any animation
            return;
        }
        if (showAnimator == null || hideAnimator == null) {
            createAnimators();
        }
        // Any hide scheduled earlier is dropped, so only the latest full value starts a hide, 200
        // ms after it arrives.
        removeCallbacks(hideRunnable);

        if (progress == getMax()) {
            // Hide the full bar after a short delay.
            postDelayed(hideRunnable, 200);
        }

        // Ending a running hide jumps it to its end, which calls the listener and makes the bar
        // gone, so the check below then restarts the show animation.
        if (hideAnimator.isRunning()) {
            hideAnimator.end();
        }

        if (getVisibility() == GONE) {
            showAnimator.start();
            setVisibility(VISIBLE);
        }
    }
}
