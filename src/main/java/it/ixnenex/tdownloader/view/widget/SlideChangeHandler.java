/*
 * A Conductor change handler that slides views horizontally. On push the old view moves out to the
 * left while the new one enters from the right, and on pop the directions reverse. The animator
 * set uses a fast-out-slow-in curve and is given a 325 ms duration.
 */
package it.ixnenex.tdownloader.view.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler;

public class SlideChangeHandler extends AnimatorChangeHandler {

    public SlideChangeHandler() {
    }

    public SlideChangeHandler(long animationDuration, boolean removesFromViewOnPush) {
        super(animationDuration, removesFromViewOnPush);
    }

    @Override
    public ControllerChangeHandler copy() {
        // The copy keeps the duration and the remove-on-push flag, so a copied handler behaves the
        // same.
        return new SlideChangeHandler(getAnimationDuration(), removesFromViewOnPush());
    }

    @Override
    protected Animator getAnimator(ViewGroup container, View from, View to, boolean isPush, boolean toAddedToContainer) {

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        animatorSet.setDuration(325);

        if(isPush) {
            if(from != null)
                animatorSet.play(ObjectAnimator.ofFloat(from, View.TRANSLATION_X, -from.getWidth()));

            if(to != null)
                animatorSet.play(ObjectAnimator.ofFloat(to, View.TRANSLATION_X, to.getWidth(), 0));

        }else{
            // On pop the incoming view starts at from.getX() minus its own width: with from at x 0
            // and a width of 1080, it starts at -1080 and slides to 0 while the outgoing view
            // leaves to the right.
            float cardWidth = 0f;
            if(from != null) {
                cardWidth = from.getX();
                animatorSet.play(ObjectAnimator.ofFloat(from, View.TRANSLATION_X, from.getWidth()));
            }

            if(to != null)
                animatorSet.play(ObjectAnimator.ofFloat(to, View.TRANSLATION_X, cardWidth-to.getWidth(), 0));
        }

        return animatorSet;

    }

    @Override
    protected void resetFromView(View from) {
        // Clears the slide offset so a reused from view is not left translated off screen.
        from.setTranslationX(0);
    }
}
