/*
 * Reports whether animator durations are switched off system-wide, so callers can skip or shorten
 * their animations.
 */
package it.ixnenex.tdownloader.download2;

import android.animation.ValueAnimator;
import android.os.Build;

/**
 * Whether the user turned animations off.
 */
public class MotionUtils {

    public static boolean isReduceMotionEnabled() {
        // ValueAnimator.areAnimatorsEnabled exists only from API 26 (O), so older devices always
        // report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled();
    }
}
