/*
 * Holds the shared state and edge tests for shrinking and moving a draggable panel inside a
 * container, while subclasses choose how it shrinks. It keeps both views, the margins, the maximum
 * drag on each axis, and a cached full size of the panel. Subclasses divide by the max drag values
 * and add the margins, so callers set these before calling resizePanel or anchorPanel.
 */
package it.ixnenex.tdownloader.view.widget.draggablepanel;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

public abstract class PanelPositioner {

    private final View panel, container;
    private float maxDragX, maxDragY;
    /**
     * Cached full height and width; 0 means not yet read from the panel.
     */
    private int height;
    private int width;
    private int bottomMargin;
    private int rightMargin;

    public PanelPositioner(View panel, View container) {
        this.panel = panel;
        this.container = container;
    }

    public abstract int getCollapsedHeight();

    public abstract int getCollapsedWidth();

    public int getBottomMargin() {
        return bottomMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    /**
     * Reads the measured height only while the cache is 0. A panel not yet measured returns 0 and
     * is tried again on the next call. After the first non-zero value, the cache changes only
     * through setHeight.
     */
    public int getHeight2() {
        if (height == 0) {
            height = panel.getMeasuredHeight();
        }
        return height;
    }

    public int getWidth2() {
        if (width == 0) {
            width = panel.getMeasuredWidth();
        }
        return width;
    }

    protected View getContainer() {
        return container;
    }

    protected View getPanel() {
        return panel;
    }

    public float getMaxDragX() {
        return maxDragX;
    }

    public float getMaxDragY() {
        return maxDragY;
    }

    /**
     * ViewCompat.getY includes translationY, so this tests the panel's drawn centre against the
     * container's vertical middle.
     */
    public boolean isAboveMidpoint() {
        return ((ViewCompat.getY(panel) + panel.getHeight() * 0.5f)
                < (container.getHeight() * 0.5));
    }

    public abstract boolean isMinimizedX();

    public abstract boolean isDismissedX();

    public abstract boolean isAtBottom();

    public boolean isAtTop() {
        // Uses the layout top, so translation is not counted.
        return panel.getTop() == 0;
    }

    public abstract boolean isAtRight();

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = Math.round(bottomMargin);
    }

    public void setRightMargin(int rightMargin) {
        this.rightMargin = Math.round(rightMargin);
    }

    public void setHeight(final int height) {
        // Heights of 0 or less are ignored. Otherwise the value updates the cache and is written
        // to the panel's RelativeLayout params, which the cast requires.
        if (height > 0) {
            this.height = height;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panel.getLayoutParams();
            params.height = height;
            panel.setLayoutParams(params);
        }
    }

    public void setMaxDragX(float maxDragX) {
        this.maxDragX = maxDragX;
    }

    public void setMaxDragY(float maxDragY) {
        this.maxDragY = maxDragY;
    }

    public abstract void anchorPanel(float dx);

    public abstract void resizePanel(float dx);
}
