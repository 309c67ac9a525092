// Stand-in for the IAB Open Measurement SDK's adsession.VerificationScriptResource.
package com.iab.omid.library.arenadaemon.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendor, URL url,
            String parameters) {
        return new VerificationScriptResource();
    }
}
