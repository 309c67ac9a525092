/*
 * Builds an in-stream controller for a given ad holder layout, backed by a new OISmodel made from
 * the stored Android context. The nested TrackingListener receives each fired VAST tracking event
 * by its name.
 */
package com.peltevel.android;

import android.content.Context;
import android.widget.RelativeLayout;

import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.model.OISmodel;

/**
 * Entry of the OIS player: makes an in-stream controller for an ad holder view.
 */
public class OIS {

    /** Hears every VAST tracking event that was fired ("impression", "start", ...) */
    public interface TrackingListener {
        void onEvent(String event);
    }

    private final Context context;

    public OIS(Context context) {
        this.context = context;
    }

    public OISinstreamController instreamController(RelativeLayout adHolder) {
        // Each call builds a fresh model, so two controllers never share one.
        return new OISinstreamController(new OISmodel(context, adHolder));
    }
}
