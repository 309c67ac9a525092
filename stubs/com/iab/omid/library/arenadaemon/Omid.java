// Stand-in for the IAB Open Measurement SDK's Omid entry class: never activates, so no OMID session is made.
package com.iab.omid.library.arenadaemon;

import android.content.Context;

public final class Omid {
    public static String getVersion() {
        return "1.2.0";
    }

    public static boolean activateWithOmidApiVersion(String version, Context context) {
        return false;
    }
}
