/*
 * Shrinks the panel with scaleX and scaleY transforms, so its layout bounds keep their full size.
 * anchorPanel moves the pivot to the bottom-right corner, inset by the margins, so scaling keeps
 * that corner fixed. resizePanel turns dx into scales clamped to 0..1 against the max drag values.
 * If setting the scale throws, the error is reported and the panel is restored to full size.
 */
package it.ixnenex.tdownloader.view.widget.draggablepanel;

import android.view.View;

import it.ixnenex.CrashReporter;

class ScalePanelPositioner extends PanelPositioner {

    ScalePanelPositioner(View panel, View container) {
        super(panel, container);
    }

    @Override
    public int getCollapsedHeight() {
        // Because using transform scale instead, collapsed height is the panel height
        return getPanel().getHeight();
    }

    @Override
    public int getCollapsedWidth() {
        // Because using transform scale instead, collapsed width is the same as width
        return getWidth2();
    }

    @Override
    public boolean isMinimizedX() {
        // getRight is the layout edge, which scaling does not change. Minimized means under 60% of
        // the container width after the margin, and isDismissedX means over 125%.
        return (getPanel().getRight() - getRightMargin())
                < (getContainer().getWidth() * 0.6);
    }

    @Override
    public boolean isDismissedX() {
        return (getPanel().getRight() - getRightMargin())
                > (getContainer().getWidth() * 1.25);
    }

    @Override
    public boolean isAtBottom() {
        // Exact pixel match with no margin added, unlike the layout-based positioner.
        return getPanel().getBottom() == getContainer().getHeight();
    }

    @Override
    public boolean isAtRight() {
        return getPanel().getRight() == getContainer().getWidth();
    }

    @Override
    public void anchorPanel(float dx) {
        getPanel().setPivotX(getPanel().getWidth() - getRightMargin());
        getPanel().setPivotY(getPanel().getHeight() - getBottomMargin());
    }

    @Override
    public void resizePanel(float dx) {
        try {
            // Example: dx 150 with maxDragX 300 gives 0.5. A dx past the max clamps to 0, and a
            // negative dx clamps to 1.
            final float xScale = (float) Math.min(Math.max(0, 1 - dx / getMaxDragX()), 1);
            getPanel().setScaleX(xScale);
            final float yScale = (float) Math.min(Math.max(0, 1 - dx / getMaxDragY()), 1);
            getPanel().setScaleY(yScale);
            com.orhanobut.logger.Logger.d("scaleX: " + getPanel().getScaleX());
            com.orhanobut.logger.Logger.d("scaleY: " + getPanel().getScaleY());
        }catch (Exception e){
            // Resetting to scale 1 keeps the panel from staying partly scaled after a failure.
            CrashReporter.logException(e);
            getPanel().setScaleX(1);
            getPanel().setScaleY(1);
        }
    }
}
