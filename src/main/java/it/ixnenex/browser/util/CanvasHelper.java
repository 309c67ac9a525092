/*
 * Gives animators a height property and reads the platform's medium animation duration from
 * resources.
 */
package it.ixnenex.browser.util;

import android.content.Context;
import android.util.Property;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Timing and animation helpers of the browser screen.
 */
public class CanvasHelper {

    /**
     * Animates a container's layout height.
     */
    public static final Property<FrameLayout, Integer> CONTROL_HEIGHT = new Property<FrameLayout, Integer>(Integer.class, "controlHeight") {
        @Override
        public Integer get(FrameLayout view) {
            // Before layout params exist, the measured height is the start value; otherwise the
            // params height is used, which may be MATCH_PARENT (-1) or WRAP_CONTENT (-2) rather
            // than pixels.
            return view.getLayoutParams() == null ? view.getHeight() : view.getLayoutParams().height;
        }

        @Override
        public void set(FrameLayout view, Integer height) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Without layout params the set is ignored, since there is nothing to resize.
            if (lp != null) {
                lp.height = height;
                view.setLayoutParams(lp);
            }
        }
    };

    /**
     * The wait after a tab switch, long enough for the switch animation to end.
     */
    public static long getTabSwitchDelay(Context context) {
        return context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }
}
