// Stand-in for the IAB Open Measurement SDK's adsession.AdSessionConfiguration.
package com.iab.omid.library.arenadaemon.adsession;

public final class AdSessionConfiguration {
    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner,
            boolean isNativeImpression) {
        return new AdSessionConfiguration();
    }
}
