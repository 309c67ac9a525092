/*
 * Shrinks and places the panel by rewriting its RelativeLayout params and calling layout directly,
 * keeping the right edge at computeX. resizePanel scales the stored width and height down linearly
 * with dx against maxDragX and maxDragY. anchorPanel then lays the panel out at that width and
 * height, right edge at computeX and top unchanged. The edge tests compare the panel's laid-out
 * edges, adjusted by margins, against the container size.
 */
package it.ixnenex.tdownloader.view.widget.draggablepanel;

import android.view.View;
import android.widget.RelativeLayout;

class LayoutPanelPositioner extends PanelPositioner {

    /**
     * The same params object the panel holds: resizePanel changes it in place and anchorPanel
     * reads it. The panel must have RelativeLayout params, or the cast fails.
     */
    private final RelativeLayout.LayoutParams layoutParams;

    LayoutPanelPositioner(View panel, View container) {
        super(panel, container);
        layoutParams = (RelativeLayout.LayoutParams) panel.getLayoutParams();
    }

    // Right edge of the panel for the given drag offset.
    private int computeX(final float dx) {
        // dx multiplies the right margin here; for a full width of 1000, a margin of 20 and dx 2,
        // the edge is at 960.
        return (int) (getWidth2() - getRightMargin() * dx);
    }

    @Override
    public int getCollapsedHeight() {
        // Example: a full height of 600 with maxDragY 2 gives 600 * 0.5 + bottomMargin = 300 +
        // bottomMargin. maxDragY must be set to a non-zero value first.
        final float ratio = (1 - 1 / getMaxDragY());
        return (int) (getHeight2() * ratio + getBottomMargin());
    }

    @Override
    public int getCollapsedWidth() {
        final float ratio = (1 - 1 / getMaxDragX());
        return (int) (getWidth2() * ratio + getRightMargin());
    }

    @Override
    public boolean isMinimizedX() {
        // Minimized when the left edge minus the margin is under 5% of the container width;
        // isDismissedX uses the same measure above 75%.
        return (getPanel().getLeft() - getRightMargin())
                < (getContainer().getWidth() * 0.05);
    }

    @Override
    public boolean isDismissedX() {
        return (getPanel().getLeft() - getRightMargin())
                > (getContainer().getWidth() * 0.75);
    }

    @Override
    public boolean isAtBottom() {
        // Needs an exact pixel match of the bottom edge plus the margin against the container
        // height.
        return getPanel().getBottom() + getBottomMargin()
                == getContainer().getHeight();
    }

    @Override
    public boolean isAtRight() {
        return getPanel().getRight() + getRightMargin()
                == getContainer().getWidth();
    }

    @Override
    public void anchorPanel(float dx) {
        final int x = computeX(dx);
        // Uses whatever width and height resizePanel last stored, so calling resizePanel first
        // makes anchorPanel place the new size.
        final int left = x - layoutParams.width;
        final int top = getPanel().getTop();
        final int right = x;
        final int bottom = top + layoutParams.height;
        getPanel().layout(left, top, right, bottom);
    }

    @Override
    public void resizePanel(float dx) {
        // At dx = maxDragX / 2 the panel gets half its full width; at dx = maxDragX the width
        // reaches 0.
        final float ratio = (float) (1 - (dx / getMaxDragX()));
        layoutParams.width = (int) (getWidth2() * ratio);
        layoutParams.height = (int) (getHeight2() * (1 - (dx / getMaxDragY())));
        getPanel().setLayoutParams(layoutParams);
    }
}
