/*
 * Gson model of the authorization request echoed back inside the SDK's response JSON under the
 * "request" key. It holds the client id, redirect URI, scope, response type, state, nonce, the
 * endpoint Configuration and the PKCE verifier data. AuthActivity reads only codeVerifier, from
 * the response parsed in onActivityResult, and appends it to the callback URI. The other fields
 * are parsed but not used there. Each SerializedName matches the camelCase JSON key exactly, so
 * renaming a Java field does not change the mapping, but changing a name string does.
 */
package it.ixnenex.cloudmanager.model.oauthSdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Request {

    /**
     * AdditionalParameters has no fields, so its JSON contents are not kept.
     */
    @SerializedName("additionalParameters")
    @Expose
    private AdditionalParameters additionalParameters;
    @SerializedName("clientId")
    @Expose
    private String clientId;
    /**
     * Forwarded as the code_verifier query parameter; if it is null, the literal text "null" is
     * appended.
     */
    @SerializedName("codeVerifier")
    @Expose
    private String codeVerifier;
    /**
     * In PKCE the challenge is derived from the verifier using the method in the next field.
     */
    @SerializedName("codeVerifierChallenge")
    @Expose
    private String codeVerifierChallenge;
    @SerializedName("codeVerifierChallengeMethod")
    @Expose
    private String codeVerifierChallengeMethod;
    /**
     * Nested object parsed with the Configuration model.
     */
    @SerializedName("configuration")
    @Expose
    private Configuration configuration;
    @SerializedName("nonce")
    @Expose
    private String nonce;
    @SerializedName("redirectUri")
    @Expose
    private String redirectUri;
    @SerializedName("responseType")
    @Expose
    private String responseType;
    @SerializedName("scope")
    @Expose
    private String scope;
    @SerializedName("state")
    @Expose
    private String state;

    public AdditionalParameters getAdditionalParameters() {
        return additionalParameters;
    }

    public void setAdditionalParameters(AdditionalParameters additionalParameters) {
        this.additionalParameters = additionalParameters;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public void setCodeVerifier(String codeVerifier) {
        this.codeVerifier = codeVerifier;
    }

    public String getCodeVerifierChallenge() {
        return codeVerifierChallenge;
    }

    public void setCodeVerifierChallenge(String codeVerifierChallenge) {
        this.codeVerifierChallenge = codeVerifierChallenge;
    }

    public String getCodeVerifierChallengeMethod() {
        return codeVerifierChallengeMethod;
    }

    public void setCodeVerifierChallengeMethod(String codeVerifierChallengeMethod) {
        this.codeVerifierChallengeMethod = codeVerifierChallengeMethod;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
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
