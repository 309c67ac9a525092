// Stand-in for the IAB Open Measurement SDK's adsession.Owner.
package com.iab.omid.library.arenadaemon.adsession;

public enum Owner {
    NATIVE
}
