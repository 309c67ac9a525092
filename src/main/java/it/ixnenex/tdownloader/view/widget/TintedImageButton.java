/*
 * Image button that tints its drawable from a colour state list. The list is read from styled
 * attributes or set later through setTint, and the colour for the current state is applied on each
 * drawable state change.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import it.ixnenex.tdownloader.Styleable;

public class TintedImageButton extends AppCompatImageButton {

    private ColorStateList tintList;

    public TintedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.TintedImage, defStyleAttr, 0);
        setTintInternal(a.getColorStateList(0));
        a.recycle();
    }

    private void applyTint() {
        if (tintList == null) {
            return;
        }
        // SRC_IN keeps the drawable's shape and alpha but replaces its colours with the chosen
        // one; a state that the list does not match falls back to colour 0.
        setColorFilter(tintList.getColorForState(getDrawableState(), 0), PorterDuff.Mode.SRC_IN);
    }

    private void setTintInternal(ColorStateList list) {
        tintList = list;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyTint();
    }

    public void setTint(ColorStateList list) {
        // The comparison is by reference, so passing the same list object again skips the repaint,
        // while an equal but different list is still applied.
        if (tintList == list) {
            // Nothing to do
            return;
        }

        setTintInternal(list);
        applyTint();
    }
}
