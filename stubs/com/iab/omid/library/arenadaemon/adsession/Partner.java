// Stand-in for the IAB Open Measurement SDK's adsession.Partner.
package com.iab.omid.library.arenadaemon.adsession;

public final class Partner {
    public static Partner createPartner(String name, String version) {
        return new Partner();
    }
}
