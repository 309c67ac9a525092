/*
 * Lets a RecyclerView's rows be dragged sideways and dismissed, reporting dismissed rows through
 * SwipeCallbacks. onInterceptTouchEvent sees ACTION_DOWN, records the row under the finger and
 * asks the callbacks which direction that row allows. Once a move becomes a horizontal swipe it
 * returns true, so RecyclerView sends the later events to onTouchEvent, which handles moves,
 * release and cancel. On release the row either slides back or animates off. Finished dismiss
 * animations are queued and, when none remain in flight, delivered together in descending position
 * order. The tracking fields describe one gesture at a time and are cleared by resetTracking or
 * cancelSwipe.
 */
package it.ixnenex.tdownloader.swipe;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwipeTouchListener implements RecyclerView.OnItemTouchListener {

    private final RecyclerView recyclerView;

    /**
     * One dismissed row: its adapter position at dismissal and its view.
     */
    public class SwipeItem implements Comparable<SwipeItem>{
        public int position;
        public View view;

        public SwipeItem(int position, View view, SwipeDirection swipeDirection) {
            this.position = position;
            this.view = view;
        }

        /**
         * Orders by position descending. For positions 4 and 1, 4.compareTo(1) is 1 - 4 = -3, so
         * sorting puts 4 before 1.
         */
        @Override
        public int compareTo(SwipeItem who) {
            return who.position - this.position;
        }
    }

    /**
     * When true, new gestures are ignored: interception, down, move and up all return early.
     */
    private boolean locked = false;
    private int pendingAnimations=0; //animations that are in play or queued
    private List<SwipeItem> pendingItems = new ArrayList<>(); //swiped items waiting to be sent back

    /**
     * Starts at 1, which onInterceptTouchEvent treats as unset (below 2) and replaces with the
     * RecyclerView's width. The dismiss distance and the fade both divide by it.
     */
    private int swipeWidth = 1;
    private long animationDuration;

    public enum SwipeDirection {
        LEFT, RIGHT, BOTH, NONE
    }

    public interface SwipeCallbacks {
        SwipeDirection getSwipeDirection(int position);
        void onItemsSwiped(RecyclerView recyclerView, List<SwipeItem> items);
    }

    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private View swipedView;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private SwipeCallbacks callbacks;
    private SwipeDirection swipeDirection = SwipeDirection.NONE;
    /**
     * Horizontal drag distance of the current swipe, added to each incoming event's x through
     * offsetLocation; reset to 0 when tracking ends.
     */
    private float translationOffset;
    /**
     * Signed touchSlop subtracted from the translation, so the row moves from where the swipe was
     * recognised instead of jumping by the slop.
     */
    private int slopOffset;


    /**
     * Reads the touch slop, fling limits and short animation time from the platform. The minimum
     * fling is set to sixteen times the system minimum, so only fast flings count as dismissals.
     */
    public SwipeTouchListener(RecyclerView recyclerView, SwipeCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        touchSlop = vc.getScaledTouchSlop();

        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        animationDuration = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.recyclerView = recyclerView;
        this.callbacks = callbacks;
    }

    /**
     * Handles ACTION_CANCEL. If a gesture is being tracked (velocityTracker set), the row animates
     * back to rest at full opacity and the per-gesture fields are cleared; with nothing tracked it
     * returns at once.
     */
    private void cancelSwipe() {
        if (velocityTracker == null) {
            return;
        }

        swipedView.animate().translationX(0).alpha(1).setDuration(animationDuration).setListener(null);
        velocityTracker.recycle();
        velocityTracker = null;
        translationOffset = 0;
        downX = 0;
        downY = 0;
        swiping = false;
        swipedView = null;
    }

    /**
     * Records the raw down point and the row under the finger, then asks the callbacks for that
     * row's allowed direction; NONE drops tracking. It returns false in every case, so the down
     * event still reaches the children, and interception starts only from onTouchMove.
     */
    private boolean onTouchDown(MotionEvent ev) {
        if (locked) {
            return false;
        }

        downX = ev.getRawX();
        downY = ev.getRawY();

        swipedView = recyclerView.findChildViewUnder(ev.getX(), ev.getY());

        if (swipedView == null) {
            return false;
        }

        int swipePosition = recyclerView.getChildPosition(swipedView);

        swipeDirection = callbacks.getSwipeDirection(swipePosition);
        if (swipeDirection == SwipeDirection.NONE) {
            resetTracking();
            return false;
        }

        // Keeps ancestor views from intercepting the gesture while the row may be swiped.
        recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        return false;
    }

    /**
     * Returns true only while a horizontal swipe is active, which is what makes
     * onInterceptTouchEvent take over the gesture.
     */
    private boolean onTouchMove(MotionEvent ev) {
        if (swipedView == null || velocityTracker == null || locked) {
            return false;
        }

        recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        velocityTracker.addMovement(ev);

        float deltaX = ev.getRawX() - downX;
        float deltaY = ev.getRawY() - downY;

        // A swipe starts once horizontal travel passes touchSlop and vertical travel is under half
        // of the horizontal. Example with touchSlop 24: deltaX 30 and deltaY 10 pass (10 < 15),
        // slopOffset becomes 24, and the row moves 30 - 24 = 6 px.
        if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
            swiping = true;
            slopOffset = (deltaX > 0 ? touchSlop : -touchSlop);

            // The row receives a synthetic cancel so it drops its pressed state and any pending
            // click; the pointer index is shifted by 8 into the action's pointer-index bits.
            swipedView.setPressed(false);
            MotionEvent cancelEvent = MotionEvent.obtain(ev);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (ev.getActionIndex() << 8));
            swipedView.onTouchEvent(cancelEvent);
        }

        // Dragging against the row's allowed direction ends tracking for this gesture; BOTH
        // matches neither test, so either direction is allowed.
        if ((deltaX < 0 && swipeDirection == SwipeDirection.RIGHT) || (deltaX > 0 && swipeDirection == SwipeDirection.LEFT)) {
            resetTracking();
            return false;
        }

        if (swiping) {
            translationOffset = deltaX;
            swipedView.setTranslationX(deltaX - slopOffset);
            // Opacity falls linearly and reaches 0 at half the width. With swipeWidth 1000, deltaX
            // 250 gives 1 - 500/1000 = 0.5; past 500 it clamps at 0.
            swipedView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / swipeWidth)));
            return true;
        }
        return false;
    }

    /**
     * Runs when a dismiss animation finishes: it decrements the in-flight count and queues the
     * row. Only when the count reaches 0 is the batch sorted, passed to onItemsSwiped as a copy
     * and cleared, so swipes that overlap in time are reported in one call, highest position
     * first.
     */
    private void queueSwipe(View view, int position, SwipeDirection swipeDirection) {
        pendingAnimations--;
        pendingItems.add(new SwipeItem(position, view, swipeDirection));

        if (pendingAnimations == 0) {
            Collections.sort(pendingItems);
            List<SwipeItem> toNotify = new ArrayList<>(pendingItems);
            callbacks.onItemsSwiped(recyclerView,toNotify);
            pendingItems.clear();
        }
    }

    /**
     * reset all swipe tracking variables
     */
    private void resetTracking() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        translationOffset = 0;
        downX = 0;
        downY = 0;
        swiping = false;
        swipedView = null;
        swipeDirection = SwipeDirection.NONE;
    }

    /**
     * Decides on release whether the row is dismissed, then ends tracking.
     * computeCurrentVelocity(1000) gives velocities in pixels per second.
     */
    private void onTouchUp(MotionEvent ev) {
        if (locked || velocityTracker == null || swipedView == null) {
            return;
        }

        swipedView.setPressed(false);

        float deltaX = ev.getRawX() - downX;
        velocityTracker.addMovement(ev);
        velocityTracker.computeCurrentVelocity(1000);
        float velocityX = velocityTracker.getXVelocity();
        float absVelocityX = Math.abs(velocityX);
        float absVelocityY = Math.abs(velocityTracker.getYVelocity());
        boolean dismiss = false;
        boolean dismissRight = false;

        /*
         * were more than half of the view's width swiped
         */
        if (Math.abs(deltaX) > swipeWidth / 2 && swiping) {
            // swipeWidth / 2 is integer division: for a width of 1080 the row must travel more
            // than 540 px. dismissRight follows the sign of the drag.
            dismiss = true;
            dismissRight = (deltaX > 0);
        }
        /*
         * is the swipe fling
         */
        else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX && absVelocityY < absVelocityX && swiping) {
            /*
             * Did the fling and the swipe have the same direction
             */
            dismiss = ((velocityX < 0) == (deltaX < 0));
            /*
             * Is the fling directed to the right
             */
            dismissRight = velocityTracker.getXVelocity() > 0;
        }

        // Fling example: deltaX -100 on a 1080 px list fails the distance test, but a velocityX of
        // -3000 within the limits and above |velocityY| dismisses to the LEFT, because the drag
        // and fling signs agree.
        if (dismiss) {
            // dismiss
            int position = recyclerView.getChildPosition(swipedView);
            // The view and position are captured in finals because resetTracking below clears
            // swipedView before the runnable runs.
            final View downView = swipedView;
            final int pos = position;
            final SwipeDirection direction = dismissRight ? SwipeDirection.RIGHT : SwipeDirection.LEFT;
            final Runnable triggerAnimationRunnable = new Runnable() {
                @Override
                public void run() {
                    queueSwipe(downView, pos, direction);
                    downView.setTranslationX(0);
                }
            };

            // Counted before the animation starts, so queueSwipe waits for this row too.
            pendingAnimations++;
            swipedView.animate().translationX(dismissRight ? swipeWidth : -swipeWidth).alpha(0).setDuration(animationDuration);
            // Posted to run after animationDuration, when the slide-out should be done; it queues
            // the row and then moves the view back to translation 0.
            ViewCompat.postOnAnimationDelayed(downView, triggerAnimationRunnable, animationDuration);
        } else if (swiping) {
            // cancel
            swipedView.animate().translationX(0).alpha(1).setDuration(animationDuration).setListener(null);
        }
        // Clears per-gesture state after either outcome, so the next ACTION_DOWN starts fresh.
        resetTracking();
    }

    /**
     * Receives events only after onInterceptTouchEvent returned true; ACTION_DOWN is not handled
     * here because it was already seen during interception.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Shifts the event's x by the current drag distance before the handlers read it.
        motionEvent.offsetLocation(translationOffset, 0);

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                onTouchUp(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(motionEvent);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelSwipe();
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    /**
     * Sees each event before the children do, and returns true to take over the gesture once
     * onTouchMove reports an active swipe.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        if (locked) {
            return false;
        }

        motionEvent.offsetLocation(translationOffset, 0);

        // The width is read lazily because it is 0 until the RecyclerView is laid out; values
        // under 2 are read again on later events.
        if (swipeWidth < 2) {
            swipeWidth = recyclerView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(motionEvent);
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(motionEvent);
            default:
                return false;
        }
    }
}
