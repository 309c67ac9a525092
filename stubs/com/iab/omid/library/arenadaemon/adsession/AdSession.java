// Stand-in for the IAB Open Measurement SDK's adsession.AdSession: measures nothing.
package com.iab.omid.library.arenadaemon.adsession;

import android.content.Context;
import android.view.View;

public class AdSession {
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession();
    }

    public void registerAdView(View adView) {
    }

    public void addFriendlyObstruction(View view) {
    }

    public void start() {
    }

    public void finish() {
    }
}
