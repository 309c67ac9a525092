/*
 * Holds a token endpoint's JSON reply, filled in by Gson: the SerializedName annotations map
 * snake_case keys such as access_token and account_id onto the service_-prefixed fields.
 * OauthTokenClient treats a null access token as a failed exchange, and OauthSession keeps only
 * the access token from a refresh. Because the class is Serializable, the whole object can be
 * stored or passed on.
 */
package it.ixnenex.cloudmanagercore.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AccessServiceTokenData implements Serializable {


    /**
     * Token lifetime as the provider sends it; it stays 0 when the reply leaves the key out.
     */
    @SerializedName("expires_in")
    protected int expires_in;
    @SerializedName("refresh_token")
    protected String refresh_token;
    @SerializedName("scope")
    protected String scope;
    /**
     * Has no SerializedName, so Gson fills it only from a key literally named serviceCloudType;
     * otherwise it stays 0 unless setServiceCloudType is called.
     */
    protected int serviceCloudType;
    @SerializedName("access_token")
    protected String service_access_token;
    @SerializedName("account_id")
    protected String service_account_id;
    @SerializedName("token_type")
    protected String service_token_type;

    /**
     * Filled from a uid key when the reply has one, and null otherwise.
     */
    @SerializedName("uid")
    protected String service_uid;

    public int getExpires_in() {
        return expires_in;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getScope() {
        return scope;
    }

    public int getServiceCloudType() {
        return serviceCloudType;
    }

    public String getService_access_token() {
        return service_access_token;
    }

    public String getService_account_id() {
        return service_account_id;
    }

    public String getService_token_type() {
        return service_token_type;
    }

    public String getService_uid() {
        return service_uid;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setServiceCloudType(int serviceCloudType) {
        this.serviceCloudType = serviceCloudType;
    }

    public void setService_access_token(String service_access_token) {
        this.service_access_token = service_access_token;
    }

    public void setService_account_id(String service_account_id) {
        this.service_account_id = service_account_id;
    }

    public void setService_token_type(String service_token_type) {
        this.service_token_type = service_token_type;
    }

    public void setService_uid(String service_uid) {
        this.service_uid = service_uid;
    }
}
