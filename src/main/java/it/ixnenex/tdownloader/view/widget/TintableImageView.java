/*
 * Image view that reads a colour state list from its styled attributes and sets the colour for the
 * current drawable state as its colour filter, applying it again whenever that state changes.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import it.ixnenex.tdownloader.Styleable;

public class TintableImageView extends AppCompatImageView {

    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.TintableImageView, defStyleAttr, 0);

        // Index 0 is the first attribute of the styleable array; the value stays null when the
        // attribute is not set.
        tintList = a.getColorStateList(0);

        a.recycle();
    }

    private void applyTint() {
        setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The null check also covers state changes that can reach this method during the parent
        // constructor, before loadAttributes has run.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    public void setColorFilter(ColorStateList tint) {
        tintList = tint;

        // A state that the list does not match falls back to colour 0.
        super.setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }
}
