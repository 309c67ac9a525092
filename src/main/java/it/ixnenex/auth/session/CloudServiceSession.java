/*
 * Serializable bean for one cloud account session. Its extra getter names read the same two fields
 * as getStatus and getUserInfo.
 */
package it.ixnenex.auth.session;

import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceUserInfoModel;

import java.io.Serializable;

/** @brief A session of a cloud service: account, status, user info and access token. */
public class CloudServiceSession implements Serializable {

    private String accountId;
    /**
     * One int backs status, service type and cloud type, so setStatus changes what all three
     * getters return.
     */
    private int status;
    private CloudServiceUserInfoModel userInfo;
    /**
     * Null until setAccessToken is called; replacing it does not touch the user info or the
     * status.
     */
    private AccessServiceTokenData accessToken;

    public AccessServiceTokenData getAccessToken() {
        return accessToken;
    }

    public CloudServiceUserInfoModel getUserInfo() {
        return userInfo;
    }

    public int getStatus() {
        return status;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccessToken(AccessServiceTokenData accessToken) {
        this.accessToken = accessToken;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserInfo(CloudServiceUserInfoModel userInfo) {
        this.userInfo = userInfo;
    }

    public void setAccountId(String accountId) { this.accountId = accountId; }

    /**
     * The names the screens use for the service type (status) and the user info.
     */
    public int getServiceType() {
        return status;
    }

    public int getCloudType() {
        return status;
    }

    /**
     * Both return the same userInfo reference as getUserInfo, so a change made through one getter
     * is seen through all three.
     */
    public CloudServiceUserInfoModel getAccountInfo() {
        return userInfo;
    }

    public CloudServiceUserInfoModel getAccount() {
        return userInfo;
    }
}
