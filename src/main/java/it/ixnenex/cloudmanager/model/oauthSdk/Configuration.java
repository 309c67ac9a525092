/*
 * Gson model for the three service endpoints nested inside a Request, holding authorization,
 * end-session and token URLs. Each SerializedName matches the camelCase JSON key. Expose only
 * takes effect with a Gson built to exclude unexposed fields, and AuthActivity parses with a
 * default Gson.
 */
package it.ixnenex.cloudmanager.model.oauthSdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Configuration {

    @SerializedName("authorizationEndpoint")
    @Expose
    private String authorizationEndpoint;
    @SerializedName("endSessionEndpoint")
    @Expose
    private String endSessionEndpoint;
    @SerializedName("tokenEndpoint")
    @Expose
    private String tokenEndpoint;

    public String getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public void setAuthorizationEndpoint(String authorizationEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
    }

    public String getEndSessionEndpoint() {
        return endSessionEndpoint;
    }

    public void setEndSessionEndpoint(String endSessionEndpoint) {
        this.endSessionEndpoint = endSessionEndpoint;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }
}
