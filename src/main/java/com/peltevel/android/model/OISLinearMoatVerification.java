/*
 * Holds one Moat verification entry of a VAST ad: the vendor, the API framework and URL of its
 * JavaScript resource, and a key-value map of verification parameters filled one pair at a time.
 */
package com.peltevel.android.model;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A Moat verification of a VAST ad; its parameters (e.g. "PartnerCode") become Moat's ad ids.
 */
public class OISLinearMoatVerification {

    private String vendor;
    private String javascriptResourceApiFramework;
    private URL javascriptResourceUrl;
    /**
     * Starts empty, so getVerificationParameters never returns null. A repeated key overwrites the
     * earlier value.
     */
    private Map<String, String> verificationParameters = new HashMap<String, String>();

    public String getVendor() { return vendor; }
    public void setVendor(String vendor) { this.vendor = vendor; }
    public void setJavascriptResourceApiFramework(String value) { this.javascriptResourceApiFramework = value; }
    public void setJavascriptResourceUrl(URL url) { this.javascriptResourceUrl = url; }
    /**
     * Returns the live map, so a caller's changes alter this object.
     */
    public Map<String, String> getVerificationParameters() { return verificationParameters; }
    public void addVerificationParameters(String key, String value) { verificationParameters.put(key, value); }
}
