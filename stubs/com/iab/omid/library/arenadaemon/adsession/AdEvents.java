// Stand-in for the IAB Open Measurement SDK's adsession.AdEvents.
package com.iab.omid.library.arenadaemon.adsession;

public final class AdEvents {
    public static AdEvents createAdEvents(AdSession session) {
        return new AdEvents();
    }

    /**
     * Empty; the SDK signals the impression here.
     */
    public void impressionOccurred() {
    }
}
