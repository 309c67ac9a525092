// Stand-in for Google Mobile Ads' mediation.MediationAdRequest (passed through, never read).
package com.google.android.gms.ads.mediation;

/**
 * Declares none of the real interface's getters.
 */
public interface MediationAdRequest {
}
