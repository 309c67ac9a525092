package it.ixnenex.tdownloader.animation;

import android.view.animation.OvershootInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import d.h.o.c0;
import d.h.o.y;

public class OvershootItemAnimator extends k.a.b.a.c_2 {

    /**
     * The interpolator is passed unchanged to the base class.
     */
    public OvershootItemAnimator(OvershootInterpolator interpolator) {
        super(interpolator);
    }

    @Override
    protected void g0(RecyclerView.c0 holder) {
        final c0 animation = y.b(holder.itemView);
        // The item's current width is read at call time, so a view that has not been measured
        // passes 0.
        animation.k(holder.itemView.getWidth());
        animation.a(0);
        animation.d(o());
        animation.e(s);
        animation.f(new k.a.b.a.a.i_2(holder));
        animation.h(p0(holder));
        animation.j();
    }
}
