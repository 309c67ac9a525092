/*
 * Holds one OMID verification entry of a VAST ad: the vendor, the API framework and URL of its
 * JavaScript resource, and the verification parameters kept as one unparsed string.
 */
package com.peltevel.android.model;

import java.net.URL;

/**
 * An OMID verification of a VAST ad (AdVerifications/Verification with apiFramework "OMID").
 */
public class OISLinearOmidVerification {

    private String vendor;
    private String javascriptResourceApiFramework;
    private URL javascriptResourceUrl;
    /**
     * Kept as a single string, unlike the map in the Moat variant, and null until
     * setVerificationParameters is called.
     */
    private String verificationParameters;

    public String getVendor() { return vendor; }
    public void setVendor(String vendor) { this.vendor = vendor; }
    public String getJavascriptResourceApiFramework() { return javascriptResourceApiFramework; }
    public void setJavascriptResourceApiFramework(String value) { this.javascriptResourceApiFramework = value; }
    public URL getJavascriptResourceUrl() { return javascriptResourceUrl; }
    public void setJavascriptResourceUrl(URL url) { this.javascriptResourceUrl = url; }
    public String getVerificationParameters() { return verificationParameters; }
    public void setVerificationParameters(String value) { this.verificationParameters = value; }
}
