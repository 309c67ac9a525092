/*
 * Carries the settings for the SDK sign-in: client id, scope, the two redirect URIs, the
 * authorization, token, user-info and end-session endpoints, and an HTTPS flag. AuthActivity reads
 * it from the "config_sdk_params" extra and puts it into the intent for LoginActivityOauth, which
 * is why it implements Serializable. Every field is set only in the constructor and read through
 * getters, so a changed value needs a new instance. Any field added later must itself be
 * serializable, or passing it as an extra will fail.
 */
package it.ixnenex.cloudmanager.model.oauthSdk;

import java.io.Serializable;

public class OauthRequestPermissionConfigParams implements Serializable {


    private String mClientId;
    private String mScope;
    private String mRedirectUri;
    private String mEndSessionRedirectUri;
    private String authorizationEndpointUri;
    private String tokenEndpointUri;
    private String userInfoEndpointUri;
    private String endSessionEndpoint;
    private boolean mHttpsRequired;


    /**
     * Eight positional String arguments come before the boolean, so swapping two of them still
     * compiles; callers must keep this exact order.
     */
    public OauthRequestPermissionConfigParams(String mClientId, String mScope, String mRedirectUri,
                            String mEndSessionRedirectUri, String authorizationEndpointUri,
                            String tokenEndpointUri, String userInfoEndpointUri, String endSessionEndpoint,
                            boolean mHttpsRequired) {
        this.mClientId = mClientId;
        this.mScope = mScope;
        this.mRedirectUri = mRedirectUri;
        this.mEndSessionRedirectUri = mEndSessionRedirectUri;
        this.authorizationEndpointUri = authorizationEndpointUri;
        this.tokenEndpointUri = tokenEndpointUri;
        this.userInfoEndpointUri = userInfoEndpointUri;
        this.endSessionEndpoint = endSessionEndpoint;
        this.mHttpsRequired = mHttpsRequired;
    }

    public String getmClientId() {
        return mClientId;
    }

    public String getmScope() {
        return mScope;
    }

    public String getmRedirectUri() {
        return mRedirectUri;
    }

    public String getmEndSessionRedirectUri() {
        return mEndSessionRedirectUri;
    }

    public String getAuthorizationEndpointUri() {
        return authorizationEndpointUri;
    }

    public String getTokenEndpointUri() {
        return tokenEndpointUri;
    }

    public String getUserInfoEndpointUri() {
        return userInfoEndpointUri;
    }

    public String getEndSessionEndpoint() {
        return endSessionEndpoint;
    }

    public boolean ismHttpsRequired() {
        return mHttpsRequired;
    }
}
