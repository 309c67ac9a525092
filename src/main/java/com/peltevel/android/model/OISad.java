/*
 * Extends OISvast2 with helpers for the player. It records the base URL of the ad call before
 * parsing, picks the first OMID or Moat verification out of the ad's verification list, and can
 * parse the resource again as an MRAID ad.
 */
package com.peltevel.android.model;

/**
 * The ad being shown: a parsed VAST document plus what the player derives from it.
 */
public class OISad extends OISvast2 {

    private String httpBase = null;

    public OISad(OISconfig config) {
        super(config);
    }

    @Override
    public void parseFromUri(String uri) {
        // relative URLs in the ad's markup resolve against the folder of the ad call
        int slash = uri.lastIndexOf('/');
        httpBase = slash > uri.indexOf("//") + 1 ? uri.substring(0, slash + 1) : uri;
        // The base is set before parsing starts, so it is already available to anything that reads
        // getHttpBase during the parse.
        super.parseFromUri(uri);
    }

    /** Base URL of the ad's markup, or null when it did not come from a URL */
    public String getHttpBase() {
        return httpBase;
    }

    public OISlinearMenuPlus getLinearMenuPlusExtension() {
        return getLinearMenuPlus();
    }

    /** MIME type of the resource */
    public String getResponseType() {
        // Never returns null: a missing creative type becomes an empty string.
        return getCreativeType() == null ? "" : getCreativeType();
    }

    public OISLinearOmidVerification getOmidVerification() {
        // Returns the first match in list order, or null when no entry is an OMID verification.
        // The list is walked as Object because it can hold both verification kinds.
        for (Object verification : getAdVerifications()) {
            if (verification instanceof OISLinearOmidVerification) return (OISLinearOmidVerification) verification;
        }
        return null;
    }

    public OISLinearMoatVerification getMoatVerification() {
        for (Object verification : getAdVerifications()) {
            if (verification instanceof OISLinearMoatVerification) return (OISLinearMoatVerification) verification;
        }
        return null;
    }

    /** Shows a display ad that asks for MRAID again, as an MRAID ad */
    public void toMraid() {
        setAdTypeTo("mraid");
        parseFromString(OISvast2wrapper.toVPAID(getResource()), "");
    }
}
