/*
 * A grid layout manager whose smooth scrolling runs at a fixed pace of 50 ms per inch of screen;
 * each smoothScrollToPosition call builds a new scroller, points it at the target position and
 * starts it.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothScrollLinearManager extends GridLayoutManager {

    private Context context;

    public SmoothScrollLinearManager(Context context, int spanCount) {

        super(context, spanCount);
        this.context = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {

        // The scroller asks this manager for the direction toward the target, so scrolling follows
        // the grid's own orientation.
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(context) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return SmoothScrollLinearManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel; at 480 dpi this is about 0.104 ms, so scrolling 1000 px
                // takes about 104 ms.
                return 50f / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
