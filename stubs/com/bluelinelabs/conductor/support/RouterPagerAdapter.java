// Replacement for Conductor's conductor-support RouterPagerAdapter (2.1.5 is built on the old support library's ViewPager): a ViewPager adapter whose pages are child routers of the host controller.
package com.bluelinelabs.conductor.support;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;

public abstract class RouterPagerAdapter extends PagerAdapter {

    private final Controller host;
    private final SparseArray<Router> routers = new SparseArray<>();

    public RouterPagerAdapter(@NonNull Controller host) {
        this.host = host;
    }

    /** Gives the page's router its root controller (the router may already have one after a restore). */
    public abstract void configureRouter(@NonNull Router router, int position);

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Router router = host.getChildRouter(container, container.getId() + ":" + position);
        configureRouter(router, position);
        routers.put(position, router);
        return router;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The page router is removed without saving its state, unlike Conductor's adapter, which
        // saves each page's router state and restores it when the page is instantiated again.
        host.removeChildRouter((Router) object);
        routers.remove(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        for (RouterTransaction transaction : ((Router) object).getBackstack()) {
            if (transaction.controller().getView() == view) {
                return true;
            }
        }
        return false;
    }

    public Router getRouter(int position) {
        return routers.get(position);
    }
}
