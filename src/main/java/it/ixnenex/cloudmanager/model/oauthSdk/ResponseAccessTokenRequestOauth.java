/*
 * Top-level Gson model for the SDK's authorization response string that AuthActivity parses. Its
 * "request" key nests a Request, which is the only part AuthActivity reads. Here the additional
 * parameters key is snake_case ("additional_parameters"), unlike Request's camelCase
 * "additionalParameters", so the two models cannot share JSON names.
 */
package it.ixnenex.cloudmanager.model.oauthSdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseAccessTokenRequestOauth {

    @SerializedName("additional_parameters")
    @Expose
    private ResponseAdditionalParameters additionalParameters;
    @SerializedName("code")
    @Expose
    private String code;
    /**
     * AuthActivity takes the code verifier from this nested object; if it is absent, getRequest()
     * returns null and the parse step fails.
     */
    @SerializedName("request")
    @Expose
    private Request request;
    @SerializedName("scope")
    @Expose
    private String scope;
    @SerializedName("state")
    @Expose
    private String state;

    public ResponseAdditionalParameters getAdditionalParameters() {
        return additionalParameters;
    }

    public void setAdditionalParameters(ResponseAdditionalParameters additionalParameters) {
        this.additionalParameters = additionalParameters;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
