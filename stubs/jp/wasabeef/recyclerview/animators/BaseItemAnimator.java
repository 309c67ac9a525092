// Replacement for recyclerview-animators' BaseItemAnimator: RecyclerView's default animator whose
// "add" animation is supplied by the subclass (animateAddImpl), ended through DefaultAddVpaListener.
package jp.wasabeef.recyclerview.animators;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends DefaultItemAnimator, so removals, moves and changes get its stock animations, whereas
 * the library's BaseItemAnimator extends SimpleItemAnimator and runs removals through a subclass's
 * animateRemoveImpl as well.
 */
public abstract class BaseItemAnimator extends DefaultItemAnimator {

    protected Interpolator mInterpolator;

    private final List<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> runningAdds = new ArrayList<>();

    public BaseItemAnimator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    /** Puts the view in its state before the add animation (nothing by default). */
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
    }

    /** Starts the add animation; it must end through a DefaultAddVpaListener. */
    protected abstract void animateAddImpl(RecyclerView.ViewHolder holder);

    protected long getAddDelay(RecyclerView.ViewHolder holder) {
        return Math.abs(holder.getAdapterPosition() * getAddDuration() / 4);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        preAnimateAddImpl(holder);
        pendingAdds.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        super.runPendingAnimations();
        List<RecyclerView.ViewHolder> adds = new ArrayList<>(pendingAdds);
        pendingAdds.clear();
        for (RecyclerView.ViewHolder holder : adds) {
            runningAdds.add(holder);
            animateAddImpl(holder);
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        ViewCompat.animate(item.itemView).cancel();
        if (pendingAdds.remove(item)) {
            clear(item.itemView);
            dispatchAddFinished(item);
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingAdds)) {
            clear(holder.itemView);
            dispatchAddFinished(holder);
        }
        pendingAdds.clear();
        for (RecyclerView.ViewHolder holder : new ArrayList<>(runningAdds)) {
            ViewCompat.animate(holder.itemView).cancel();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !pendingAdds.isEmpty() || !runningAdds.isEmpty() || super.isRunning();
    }

    private static void clear(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setRotation(0f);
    }

    protected class DefaultAddVpaListener implements ViewPropertyAnimatorListener {

        private final RecyclerView.ViewHolder holder;

        public DefaultAddVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchAddStarting(holder);
        }

        @Override
        public void onAnimationCancel(View view) {
            clear(view);
        }

        @Override
        public void onAnimationEnd(View view) {
            clear(view);
            if (runningAdds.remove(holder)) {
                dispatchAddFinished(holder);
                if (!isRunning()) {
                    dispatchAnimationsFinished();
                }
            }
        }
    }
}
