/*
 * DraggableView calls onViewResumed, onPanelMaximized and onPanelStateChanged when maximizing, and
 * onViewPaused then onPanelHidden when minimizing.
 */
package it.ixnenex.tdownloader.view.widget.draggablepanel;

/**
 * Told by DraggableView when its panel is maximized, minimized or swiped away.
 */
public interface DraggableListener {

    void onCloseLeft();

    void onCloseRight();

    void onViewResumed();

    void onViewPaused();

    void onPanelHidden();

    void onPanelMaximized();

    void onPanelStateChanged();
}
