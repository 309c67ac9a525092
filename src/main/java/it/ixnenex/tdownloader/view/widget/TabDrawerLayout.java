/*
 * Extends the drawer layout so that it acts as its own drawer listener. onFinishInflate registers
 * it with the parent class, and the public setDrawerListener only stores an outside listener, to
 * which each callback is forwarded. While the drawer moves, it also puts the thumb container on a
 * hardware layer, and it drops that layer once the drawer is idle.
 */
package it.ixnenex.tdownloader.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import it.ixnenex.amerigo.R;

public class TabDrawerLayout extends DrawerLayout implements DrawerLayout.DrawerListener {

    private DrawerLayout.DrawerListener drawerListener;

    private FrameLayout thumbContainer;

    public TabDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (drawerListener != null) {
            drawerListener.onDrawerClosed(drawerView);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (drawerListener != null) {
            drawerListener.onDrawerOpened(drawerView);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if (drawerListener != null) {
            drawerListener.onDrawerStateChanged(newState);
        }
        // The hardware layer is kept only while the state is dragging or settling, so it is
        // released as soon as the drawer comes to rest.
        if (newState == STATE_IDLE) {
            thumbContainer.setLayerType(LAYER_TYPE_NONE, null);
        } else {
            thumbContainer.setLayerType(LAYER_TYPE_HARDWARE, null);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (drawerListener != null) {
            drawerListener.onDrawerSlide(drawerView, slideOffset);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbContainer = (FrameLayout) findViewById(R.id.tab_thumb_container);

        // This calls the parent's setter directly because the overridden setDrawerListener below
        // only saves the listener and would never hook this class in.
        super.setDrawerListener(this);
    }

    @Override
    public void setDrawerListener(DrawerLayout.DrawerListener listener) {
        drawerListener = listener;
    }

    public boolean isThumbContainerOpen() {
        return super.isDrawerOpen(thumbContainer);
    }

    private void init() {
    }
}
