package it.ixnenex.tdownloader.view.widget.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Panel with a top view (the player) over a bottom view (the track list). A fling down minimizes
 * it to the top view, scaled down in the bottom right corner; a fling up maximizes it again; a
 * fling left or right of the minimized panel closes it.
 */
public class DraggableView extends RelativeLayout {

    private static final float MINIMIZED_SCALE = 0.5f;

    private View topView;
    private View bottomView;
    private DraggableListener listener;
    private GestureDetector gestureDetector;
    private boolean minimized;
    private boolean topViewResize;
    private boolean horizontalAlphaEffectEnabled;

    public DraggableView(Context context) {
        super(context);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topView = getChildAt(0);
        bottomView = getChildAt(1);
        if (topView != null && bottomView != null) {
            if (topView.getId() == View.NO_ID) {
                topView.setId(View.generateViewId());
            }
            ((LayoutParams) bottomView.getLayoutParams()).addRule(BELOW, topView.getId());
        }
        gestureDetector = new GestureDetector(getContext(), new FlingDetector() {
            @Override
            public boolean onDirection(Direction direction) {
                switch (direction) {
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
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (gestureDetector != null && gestureDetector.onTouchEvent(ev)) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (gestureDetector != null && gestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);
    }

    public void setDraggableListener(DraggableListener listener) {
        this.listener = listener;
    }

    public void setTopViewResize(boolean topViewResize) {
        this.topViewResize = topViewResize;
    }

    public void setHorizontalAlphaEffectEnabled(boolean horizontalAlphaEffectEnabled) {
        this.horizontalAlphaEffectEnabled = horizontalAlphaEffectEnabled;
    }

    public boolean isMaximized() {
        return !minimized && getVisibility() == View.VISIBLE;
    }

    public boolean isMinimized() {
        return minimized;
    }

    public void maximize() {
        minimized = false;
        animate().translationX(0).translationY(0).alpha(1f).start();
        if (topView != null && topViewResize) {
            topView.animate().scaleX(1f).scaleY(1f).start();
        }
        if (bottomView != null) {
            bottomView.setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            listener.onViewResumed();
            listener.onPanelMaximized();
            listener.onPanelStateChanged();
        }
    }

    public void minimize() {
        minimized = true;
        if (topView != null) {
            float scale = topViewResize ? MINIMIZED_SCALE : 1f;
            topView.setPivotX(topView.getWidth());
            topView.setPivotY(topView.getHeight());
            topView.animate().scaleX(scale).scaleY(scale).start();
            animate().translationY(getHeight() - topView.getHeight()).start();
        }
        if (bottomView != null) {
            bottomView.setVisibility(View.INVISIBLE);
        }
        if (listener != null) {
            listener.onViewPaused();
            listener.onPanelHidden();
        }
    }

    private void close(int side) {
        animate().translationX(side * getWidth()).alpha(horizontalAlphaEffectEnabled ? 0f : 1f).withEndAction(() -> {
            setVisibility(View.GONE);
            setTranslationX(0);
            setAlpha(1f);
            if (listener != null) {
                if (side < 0) {
                    listener.onCloseLeft();
                } else {
                    listener.onCloseRight();
                }
            }
        }).start();
    }
}
