/*
 * Abstract token model whose subclasses implement accessors over the protected fields. It also
 * holds the integer service constants that choose a provider elsewhere in the code.
 */
package it.ixnenex.cloudmanagercore.model;

public abstract class BaseTokenResponseModel  {
    public abstract String getAccess_token();

    public abstract void setAccess_token(String access_token);

    public abstract String getToken_type();

    public abstract void setToken_type(String token_type);

    public abstract int getServiceCloudType();

    public abstract void setServiceCloudType(int serviceCloudType);

    public abstract String getUid();

    public abstract void setUid(String uid);

    public abstract String getAccount_id();

    public abstract void setAccount_id(String account_id);

    protected String account_id;
    protected String uid;
    protected String access_token;
    protected String token_type;


    /**
     * Provider ids compared by ServiceFactory.createForType and
     * OauthTokenClient.buildAuthorizationUrl; they must stay distinct because they are used as
     * switch case labels.
     */
    public static final int DROP_BOX_SERVICE = 1;
    public static final int ONE_DRIVE_SERVICE = 2;
    public static final int GOOGLE_DRIVE_SERVICE = 3;
    protected int serviceCloudType;

}
