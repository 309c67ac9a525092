/*
 * Picks how the panel shrinks: useLayout true gives the positioner that rewrites layout params,
 * false the one that scales the view.
 */
package it.ixnenex.tdownloader.view.widget.draggablepanel;

import android.view.View;

public class PanelPositionerFactory {

    public PanelPositioner create(boolean useLayout, View panel, View container) {
        return useLayout
                ? new LayoutPanelPositioner(panel, container)
                : new ScalePanelPositioner(panel, container);
    }
}
