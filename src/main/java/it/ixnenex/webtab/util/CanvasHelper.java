/*
 * Static helpers that scale a canvas from a source width to a target width and load drawables
 * through ContextCompat.
 */
package it.ixnenex.webtab.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Drawing helpers for tab previews and thumbnails.
 */
public class CanvasHelper {

    /**
     * Scales the canvas so that a source of srcWidth fills dstWidth, keeping the aspect ratio.
     */
    public static void applyScale(Canvas canvas, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // A zero or negative source size leaves the canvas unscaled and avoids a division by zero.
        if (srcWidth <= 0 || srcHeight <= 0) {
            return;
        }
        // Only the widths set the factor, which both axes get: a 400 wide source with a target of
        // 100 gives 0.25, so 400×300 draws as 100×75.
        float scale = (float) dstWidth / srcWidth;
        canvas.scale(scale, scale);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * The ripple of a theme's selectable background, given the drawable id the attribute holds.
     */
    public static Drawable createRipple(Context context, int resId) {
        // Zero is never a valid resource id, so it yields null without a lookup.
        return resId == 0 ? null : getDrawable(context, resId);
    }
}
