/*
 * An image view whose drawable state gains the checked state while checked, so a state-list
 * drawable can show a checked look; setChecked drives this, and pressed state is never applied.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppMenuItemIcon extends ImageView {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;

    public AppMenuItemIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room to write the checked state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setChecked(boolean checked) {
        if (checked == this.checked) {
            return;
        }
        this.checked = checked;
        refreshDrawableState();
    }

    /**
     * An empty body means pressed state is never set through this call.
     */
    @Override
    public void setPressed(boolean pressed) {
        // Do nothing
    }
}
