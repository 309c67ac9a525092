package it.ixnenex.tdownloader.view.widget;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;

import it.ixnenex.amerigo.R;

/**
 * A {@link BitmapDrawable} class that supports tinting.
 */
public class TintedBitmapDrawable extends BitmapDrawable {
    /**
     * The tint applied to the bitmap.
     */
    protected ColorStateList tint;

    /**
     * @param res The resources object used to read the color state list for the default tint.
     * @param bitmap The bitmap to draw.
     */
    public TintedBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        // Starts with the dark-mode tint; subclasses may swap it via updateTint.
        tint = res.getColorStateList(R.color.dark_mode_tint);
    }

    private boolean applyTint() {
        if (tint == null) return false;
        int color = tint.getColorForState(getState(), Color.TRANSPARENT);
        // SRC_IN paints the tint color over the bitmap's non-transparent pixels only.
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return true;
    }

    public void updateTint(ColorStateList tint) {
        // Only a different instance triggers re-tinting.
        if (this.tint == tint) return;
        this.tint = tint;
        applyTint();
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so every state change reaches onStateChange and re-tints.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Any change returns true whenever a tint is set, forcing a redraw.
        boolean changed = applyTint();
        super.onStateChange(state);
        return changed;
    }
}
