/*
 * The panel's position lives in dragX, offset and minimized, and every move goes through place,
 * which stores the values, resizes the top view through the positioner and then lets anchor set
 * its position and the alphas. slide animates place from the current values, and onLayout
 * reapplies anchor because a layout pass resets child positions. Touches go to the GestureDetector
 * built in onFinishInflate, and onTouchEvent settles the panel on release when the detector did
 * not handle it. The positioner is created by setTopViewResize from topView, so it is first built
 * in onFinishInflate once the children have been read.
 */
package it.ixnenex.tdownloader.view.widget.draggablepanel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Panel with a top view (the player) over a bottom view (the track list). Dragged or flung down,
 * the top view moves to the bottom right corner and shrinks through its PanelPositioner; released,
 * it maximizes or minimizes by its midpoint. The minimized top view dragged past a side closes the
 * panel, and a tap on the top view goes to onPanelStateChanged.
 */
public class DraggableView extends RelativeLayout {

    /**
     * Its inverse, 2, is passed to both setMaxDragX and setMaxDragY.
     */
    private static final float MINIMIZED_SCALE = 0.5f;

    private View topView;
    private View bottomView;
    private DraggableListener listener;
    private GestureDetector gestureDetector;
    private PanelPositioner positioner;
    /**
     * True from minimize until maximize; close leaves it true.
     */
    private boolean minimized;
    private boolean horizontalAlphaEffectEnabled;
    // Sideways drag in pixels and vertical drag from 0 (maximized) to 1 (minimized).
    private int dragX;
    private float offset;

    public DraggableView(Context context) {
        super(context);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order matters: the first child is the top view and the second the bottom view.
        topView = getChildAt(0);
        bottomView = getChildAt(1);
        // A BELOW rule needs a real id, so a top view inflated without one gets a generated id.
        if (topView.getId() == View.NO_ID) {
            topView.setId(View.generateViewId());
        }
        ((LayoutParams) bottomView.getLayoutParams()).addRule(BELOW, topView.getId());
        setTopViewResize(false);
        gestureDetector = new GestureDetector(getContext(), new FlingDetector() {
            @Override
            public boolean onDirection(Direction direction) {
                switch (direction) {
                    // Each direction acts only from the matching state; otherwise false reports
                    // the direction unhandled.
                    case up:
                        if (minimized) {
                            maximize();
                            return true;
                        }
                        return false;
                    case down:
                        if (!minimized) {
                            minimize();
                            return true;
                        }
                        return false;
                    case left:
                        if (minimized) {
                            close(-1);
                            return true;
                        }
                        return false;
                    default:
                        if (minimized) {
                            close(1);
                            return true;
                        }
                        return false;
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    listener.onPanelStateChanged();
                }
                // Returning true marks the release as handled, so a tap does not also settle the
                // panel in onTouchEvent.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Distances are measured from the first touch of the gesture, not from the
                // previous move event.
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Only a minimized panel moves sideways, and only when the drag is more horizontal
                // than vertical; it then stays at offset 1.
                if (minimized && Math.abs(dx) > Math.abs(dy)) {
                    place(dx, 1);
                } else {
                    // The travel is the height minus the collapsed height: with 1000 and 300 it is
                    // 700, so a 350 px drag down from maximized gives 0.5 and a 350 px drag up
                    // from minimized gives 1 - 0.5 = 0.5; results are clamped to 0..1.
                    place(0, Math.max(0, Math.min(1, (minimized ? 1 : 0) + dy / (getHeight() - positioner.getCollapsedHeight()))));
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a gesture that starts on the top view is the panel's; elsewhere touches pass on.
        Rect hit = new Rect();
        topView.getHitRect(hit);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && !hit.contains((int) event.getX(), (int) event.getY())) {
            // Returning false for ACTION_DOWN means the view receives no further events of that
            // gesture.
            return false;
        }
        // On a release the detector did not handle, a vertical drag settles by the midpoint, a
        // sideways one closes left or right depending on how far the positioner says it went, and
        // anything else returns to the corner.
        if (!gestureDetector.onTouchEvent(event) && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            if (dragX == 0) {
                if (positioner.isAboveMidpoint()) {
                    maximize();
                } else {
                    minimize();
                }
            } else if (positioner.isMinimizedX()) {
                close(-1);
            } else if (positioner.isDismissedX()) {
                close(1);
            } else {
                minimize();
            }
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A layout pass puts the top view back at the top left; a moved one is put back in place.
        if (offset > 0 || dragX != 0) {
            // A panel at rest and maximized is not moved.
            anchor();
        }
    }

    private void place(float x, float f) {
        dragX = (int) x;
        offset = f;
        // The size is set before anchor positions the view.
        positioner.resizePanel(f);
        anchor();
    }

    private void anchor() {
        // Moves the left edge back to 0, so dragX is applied from a fixed base rather than added
        // to the previous shift.
        topView.offsetLeftAndRight(-topView.getLeft());
        positioner.anchorPanel(offset);
        topView.offsetLeftAndRight(dragX);
        // The top becomes offset times the travel, for example 0.5 × 700 = 350 px, and only the
        // difference from the current top is applied.
        topView.offsetTopAndBottom(Math.round(offset * (getHeight() - positioner.getCollapsedHeight())) - topView.getTop());
        // With the effect on, a 270 px drag on a 1080 px wide view gives alpha 0.75, and alpha
        // reaches 0 at one full width.
        topView.setAlpha(horizontalAlphaEffectEnabled ? 1 - Math.min(1, Math.abs(dragX) / (float) getWidth()) : 1);
        // The bottom view fades as the panel drops: offset 0.5 gives alpha 0.5.
        bottomView.setAlpha(1 - offset);
    }

    private void slide(float x, float f, Runnable end) {
        float x0 = dragX;
        float f0 = offset;
        if (x0 == x && f0 == f) {
            // already there: a panel at rest keeps the layout params it has (full screen sets its own)
            return;
        }
        // Interpolates linearly from the start values read above to the targets, driven by a
        // fraction running from 0 to 1.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(a -> {
            float p = a.getAnimatedFraction();
            place(x0 + (x - x0) * p, f0 + (f - f0) * p);
            // The end action runs once, on the frame where the fraction reaches 1.
            if (p == 1 && end != null) {
                end.run();
            }
        });
        animator.start();
    }

    public void setDraggableListener(DraggableListener listener) {
        this.listener = listener;
    }

    /**
     * true resizes the top view through its layout params, false through scale transforms.
     */
    public void setTopViewResize(boolean topViewResize) {
        // A new positioner keeps the current dragX and offset, and the next place or layout pass
        // applies them through it.
        positioner = new PanelPositionerFactory().create(topViewResize, topView, this);
        positioner.setMaxDragX(1 / MINIMIZED_SCALE);
        positioner.setMaxDragY(1 / MINIMIZED_SCALE);
    }

    public void setHorizontalAlphaEffectEnabled(boolean horizontalAlphaEffectEnabled) {
        this.horizontalAlphaEffectEnabled = horizontalAlphaEffectEnabled;
    }

    public boolean isMaximized() {
        // A closed panel is GONE, so it is not maximized, while isMinimized still returns true.
        return !minimized && getVisibility() == View.VISIBLE;
    }

    public boolean isMinimized() {
        return minimized;
    }

    public void maximize() {
        minimized = false;
        // Made visible before the slide so that it fades in as offset falls.
        bottomView.setVisibility(View.VISIBLE);
        slide(0, 0, null);
        // Listeners are told as the slide starts, not when it ends.
        if (listener != null) {
            listener.onViewResumed();
            listener.onPanelMaximized();
            listener.onPanelStateChanged();
        }
    }

    public void minimize() {
        minimized = true;
        // Hidden at once, before the slide starts.
        bottomView.setVisibility(View.INVISIBLE);
        slide(0, 1, null);
        if (listener != null) {
            listener.onViewPaused();
            listener.onPanelHidden();
        }
    }

    private void close(int side) {
        // Slides the minimized panel one full width off the given side, -1 for left or 1 for
        // right, keeping offset 1.
        slide(side * getWidth(), 1, () -> {
            setVisibility(View.GONE);
            // Reset after hiding, so a panel made visible again sits minimized in the corner with
            // no sideways shift.
            place(0, 1);
            if (listener != null) {
                if (side < 0) {
                    listener.onCloseLeft();
                } else {
                    listener.onCloseRight();
                }
            }
        });
    }
}
