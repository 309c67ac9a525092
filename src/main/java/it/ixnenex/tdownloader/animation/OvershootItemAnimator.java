package it.ixnenex.tdownloader.animation;

import android.view.animation.OvershootInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewCompat;

public class OvershootItemAnimator extends jp.wasabeef.recyclerview.animators.BaseItemAnimator {

    /**
     * The interpolator is passed unchanged to the base class.
     */
    public OvershootItemAnimator(OvershootInterpolator interpolator) {
        super(interpolator);
    }

    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder) {
        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
        // The item's current width is read at call time, so a view that has not been measured
        // passes 0.
        animation.translationX(holder.itemView.getWidth());
        animation.alpha(0);
        animation.setDuration(getAddDuration());
        animation.setInterpolator(mInterpolator);
        animation.setListener(new jp.wasabeef.recyclerview.animators.BaseItemAnimator.DefaultAddVpaListener(holder));
        animation.setStartDelay(getAddDelay(holder));
        animation.start();
    }
}
