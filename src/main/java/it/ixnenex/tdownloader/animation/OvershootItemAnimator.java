/*
 * Item animator whose add animation moves each new item to x translation 0 and full opacity over
 * the add duration. It uses the overshoot interpolator passed to the constructor, so the item runs
 * slightly past its resting place and settles back.
 */
package it.ixnenex.tdownloader.animation;

import android.view.animation.OvershootInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewCompat;

public class OvershootItemAnimator extends jp.wasabeef.recyclerview.animators.BaseItemAnimator {

    public OvershootItemAnimator(OvershootInterpolator interpolator) {
        super(interpolator);
    }

    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder) {
        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
        // The item ends at its resting position, fully opaque.
        animation.translationX(0);
        animation.alpha(1);
        animation.setDuration(getAddDuration());
        animation.setInterpolator(mInterpolator);
        // The base class's add listener handles the end of the animation, and getAddDelay supplies
        // each holder's start delay.
        animation.setListener(new jp.wasabeef.recyclerview.animators.BaseItemAnimator.DefaultAddVpaListener(holder));
        animation.setStartDelay(getAddDelay(holder));
        animation.start();
    }
}
