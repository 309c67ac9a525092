// Stand-in for Moat's ReactiveVideoTracker (MoPub build): measures nothing.
package com.moat.analytics.mobile.mpub;

import android.view.View;

import java.util.Map;

public class ReactiveVideoTracker {
    public boolean trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        return false;
    }

    public void dispatchEvent(MoatAdEvent event) {
    }

    public void stopTracking() {
    }
}
