// Stand-in for the IAB Open Measurement SDK's adsession.AdSessionContext.
package com.iab.omid.library.arenadaemon.adsession;

import java.util.List;

public final class AdSessionContext {
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJs,
            List<VerificationScriptResource> resources, String customReferenceData) {
        return new AdSessionContext();
    }
}
