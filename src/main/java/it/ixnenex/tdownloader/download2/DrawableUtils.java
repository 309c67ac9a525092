/*
 * Passes a null theme, so theme attributes referenced inside the drawable are not resolved. An
 * unknown id makes ResourcesCompat.getDrawable throw Resources.NotFoundException.
 */
package it.ixnenex.tdownloader.download2;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * Loads drawables without a theme.
 */
public class DrawableUtils {

    public static Drawable getDrawable(Resources resources, int id) {
        return ResourcesCompat.getDrawable(resources, id, null);
    }
}
