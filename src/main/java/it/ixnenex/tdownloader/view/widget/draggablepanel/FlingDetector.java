/*
 * Turns a fling into one of four directions from the angle of the line between its first and last
 * touch points, then returns whatever onDirection returns for that direction. onDirection is
 * public and non-final, and its result decides whether onFling reports the fling as handled. Any
 * exception raised on the way, whether from reading the events or from onDirection, makes onFling
 * return false.
 */
package it.ixnenex.tdownloader.view.widget.draggablepanel;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Fling detector.
 */
public class FlingDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * Defines listener.
     *
     * @param direction made direction.
     * @return true if triggered action successfully.
     */
    public boolean onDirection(Direction direction) {
        throw null;
    }


    @Override
    public boolean onFling(final MotionEvent e1,
                           MotionEvent e2,
                           float velocityX,
                           float velocityY) {
        // The catch covers a null first event as well as anything thrown by onDirection; either
        // case returns false.
        try {
            final float x1 = e1.getX();
            final float y1 = e1.getY();

            final float x2 = e2.getX();
            final float y2 = e2.getY();

            Direction direction = getDirection(x1, y1, x2, y2);
            return onDirection(direction);

        } catch (Exception e) {
            return false;
        }
    }


    /**
     * dy is taken as fromY - toY because screen y grows downward, so an upward move counts as
     * positive. Adding π and then 180° is one full turn in total, and % 360 maps the result into 0
     * to 360 with 0 pointing right and 90 up. Example: (0,0) to (0,100) gives atan2(-100, 0) =
     * -90°, and (-90 + 360) % 360 = 270, which is down.
     */
    public double getAngle(float fromX, float fromY, float toX, float toY) {
        double dx = toX - fromX;
        double dy = fromY - toY;
        double inRads = Math.atan2(dy, dx);
        inRads += Math.PI;
        double degrees = 180 * inRads / Math.PI;

        degrees += 180;
        degrees = degrees % 360;

        return degrees;
    }


    public Direction getDirection(float fromX, float fromY, float toX, float toY) {
        double angle = getAngle(fromX, fromY, toX, toY);
        return Direction.fromAngle(angle);
    }

    public enum Direction {
        up, down, left, right;

        public static Direction fromAngle(double angle) {
            // Every range is half-open, from init up to but not including end. 45 is up, 135 to
            // 225 is left, 225 is down and 315 is right.
            if (isInRange(angle, 45, 135)) {
                return Direction.up;
            } else if (isInRange(angle, 0, 45) || isInRange(angle, 315, 360)) {
                return Direction.right;
            } else if (isInRange(angle, 225, 315)) {
                return Direction.down;
            } else {
                return Direction.left;
            }
        }

        private static boolean isInRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }
}
