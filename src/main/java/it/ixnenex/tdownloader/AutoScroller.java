/*
 * Drives keyboard-style scrolling and highlighting for the overflow popup's list. A TimeAnimator
 * scrolls the popup's ListView by `speed` points per second, keeping the fractional distance so
 * the whole-pixel steps add up to the exact travel. dispatchTouch turns a screen point and an
 * action code into pressed states or clicks on the list's item views. start resets the scroll and
 * touch state and runs the animator only when asked to. stop clears every pressed state and
 * cancels the animator.
 */
package it.ixnenex.tdownloader;

import android.animation.TimeAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.view.widget.WrenchMenu;

import java.util.ArrayList;

/**
 * Auto-scrolls the overflow popup and dispatches simulated touch events to its items.
 */
@SuppressLint({"NewApi"})
        /* package */ class AutoScroller {
    // Each tick runs the scroll step below; the animator runs only after start(true) and until
    // stop().
    private final TimeAnimator mAnimator = new TimeAnimator();
    private final Activity activity;
    private final WrenchMenu popup;

    // Reused buffers: getVisibleScreenRect returns this same Rect, so its result must be read
    // before the next call overwrites it.
    private final Rect visibleRect = new Rect();
    private final int[] mScreenLocation = new int[2];

    // Scroll state, reset on each start.
    private volatile float speed;
    // scrollAccum is the exact distance owed since start; scrolledTotal is the whole pixels
    // already passed to smoothScrollBy. With speed 100 and 16 ms ticks: 1.6 owed gives a step of 2
    // and a total of 2, then 3.2 owed gives round(1.2) = 1 and a total of 3.
    private float scrollAccum;
    private int scrolledTotal;
    // NaN means there is no touch point, and the tick then skips the simulated touch.
    private volatile float touchX, touchY;

    /**
     * Create a AutoScroller.
     *
     * @param activity the parent context.
     * @param popup the popup instance
     * @param itemHeight the items height
     */
    /* package */ AutoScroller(Activity activity, final WrenchMenu popup, int itemHeight) {

        this.activity = activity;
        this.popup = popup;

        activity.getResources().getDimensionPixelSize(
                R.dimen.auto_scroll_full_velocity);

        // Timed animation to scroll the view.
        mAnimator.setTimeListener(
                new TimeAnimator.TimeListener() {
                    @Override
                    public void onTimeUpdate(TimeAnimator optionMenu, long totalTimeMillis, long deltaTimeMillis) {
                        // The popup or its list may not exist yet, for example before it is shown,
                        // so the tick does nothing.
                        ListPopupWindow popupWindow = popup.getPopup();
                        if (popupWindow == null || popupWindow.getListView() == null) {
                            return;
                        }
                        // Number of device-independent-points that the view should travel.
                        scrollAccum += deltaTimeMillis * 0.001f * speed;
                        // Find how many pixels to scroll by and scroll.
                        final int delta = Math.round(scrollAccum - scrolledTotal);
                        scrolledTotal += delta;

                        // Scroll the menu.
                        popupWindow.getListView().smoothScrollBy(delta, 0);

                        // Simulate touch events to keep the highlight up to date.
                        if (!Float.isNaN(touchX) && !Float.isNaN(touchY)) {
                            // An ACTION_DOWN re-presses whichever item now lies under the point
                            // after the scroll, and un-presses the rest.
                            dispatchTouch(Math.round(touchX), Math.round(touchY), MotionEvent.ACTION_DOWN);
                        }
                    }
                });

        int tapTimeout = (ViewConfiguration.getTapTimeout()
                + ViewConfiguration.getLongPressTimeout()) / 2;

        ViewConfiguration configuration = ViewConfiguration.get(activity);
        int touchSlop = configuration.getScaledTouchSlop();
    }

    /** Returns the visible rect of the view in screen coordinates. */
    private Rect getVisibleScreenRect(View view) {
        // Get view visible bounds in its own coordinate system.
        view.getLocalVisibleRect(visibleRect);
        // Get view visible coordinates relative to screen.
        view.getLocationOnScreen(mScreenLocation);
        // Local visible bounds plus the view's screen origin give screen coordinates, the same
        // space as the x and y passed to dispatchTouch.
        visibleRect.offset(mScreenLocation[0], mScreenLocation[1]);
        return visibleRect;
    }

    // Returns true only for ACTION_UP when at least one item under the point was clicked. Other
    // action codes only change pressed states.
    private boolean dispatchTouch(int x, int y, int actionCode) {
        boolean done = false;
        ListPopupWindow wrenchMenu = popup.getPopup();
        final ListView listView = wrenchMenu.getListView();
        ArrayList<View> itemViews = new ArrayList<View>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            // A row holding an ImageButton is treated as a row of action items, so only its
            // children become targets. Any other LinearLayout adds both its children and itself.
            boolean contains_actionItems = false;

            if (listView.getChildAt(i) instanceof LinearLayout) {
                LinearLayout llview = (LinearLayout) listView.getChildAt(i);
                for (int j = 0; j < llview.getChildCount(); j++) {
                    itemViews.add(llview.getChildAt(j));
                    if (llview.getChildAt(j) instanceof ImageButton) {
                        contains_actionItems = true;
                    }
                }

            }
            if (!contains_actionItems) {
                itemViews.add(listView.getChildAt(i));
            }
        }
        for (int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.get(i);

            // An item is hit only if it is enabled, shown, and its visible screen rect contains
            // the point.
            boolean enabled = view.isEnabled() && view.isShown() &&
                    getVisibleScreenRect(view).contains(x, y);
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    // Presses the hit item and releases every other one.
                    view.setPressed(enabled);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // MOVE ignores the point and releases every item.
                    view.setPressed(false);
                    break;
                case MotionEvent.ACTION_UP:
                    if (enabled) {
                        view.performClick();
                        done = true;
                    }
                    break;
            }
        }

        return done;
    }

    /* package */ void stop() {
        // Any coordinates work here because ACTION_MOVE clears all pressed states regardless of
        // the point.
        dispatchTouch(0, 0, MotionEvent.ACTION_MOVE);
        mAnimator.cancel();
    }

    /* package */ void start(boolean scroll) {
        // Resets the touch and scroll state so a reused animator starts from zero distance with no
        // touch point.
        touchX = Float.NaN;
        touchY = Float.NaN;
        scrollAccum = 0;
        scrolledTotal = 0;
        this.speed = 0f;

        // Without scroll the animator stays idle, so no scrolling or simulated touches happen.
        if (scroll) {
            mAnimator.start();
        }
    }
}
