/*
 * Picks and configures a cloud-storage service. createForType maps a BaseTokenResponseModel
 * constant to a provider-specific subclass. Callers attach a session and an HTTP client.
 * buildStorage then sets that provider's flags and builds the service from the factory. The
 * provider addresses are static, so every factory shares them.
 */
package it.ixnenex.cloudmanagercore.config;

import it.ixnenex.cloudmanagercore.CloudAuthenticator;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.BaseTokenResponseModel;

import okhttp3.OkHttpClient;

public abstract class ServiceFactory {
    /**
     * The providers' addresses, one setting each, read here only: the real address by default; a
     * system property of the same name (or an assignment before the first service is built) points
     * one at another server, e.g. a local stand-in.
     */
    public static String DROPBOX_API = setting("cloud.dropbox.api", "https://api.dropboxapi.com/2/");
    public static String DROPBOX_CONTENT = setting("cloud.dropbox.content", "https://content.dropboxapi.com/2/");
    public static String DROPBOX_AUTH = setting("cloud.dropbox.auth", "https://www.dropbox.com/1/oauth2/authorize");
    public static String DROPBOX_TOKEN = setting("cloud.dropbox.token", "https://api.dropboxapi.com/1/oauth2/token");
    public static String GOOGLE_API = setting("cloud.google.api", "https://www.googleapis.com/drive/v3/");
    public static String GOOGLE_UPLOAD = setting("cloud.google.upload", "https://www.googleapis.com/upload/drive/v3/files");
    public static String GOOGLE_AUTH = setting("cloud.google.auth", "https://accounts.google.com/o/oauth2/auth");
    public static String GOOGLE_TOKEN = setting("cloud.google.token", "https://www.googleapis.com/oauth2/v4/token");
    public static String ONEDRIVE_API = setting("cloud.onedrive.api", "https://api.onedrive.com/v1.0/");
    public static String ONEDRIVE_AUTH = setting("cloud.onedrive.auth", "https://login.live.com/oauth20_authorize.srf");
    public static String ONEDRIVE_TOKEN = setting("cloud.onedrive.token", "https://login.live.com/oauth20_token.srf");

    /**
     * Each field calls this once during class initialization, so a property set after the class
     * has loaded is not seen.
     */
    private static String setting(String name, String realAddress) {
        return System.getProperty(name, realAddress);
    }

    public CloudAuthenticator session;
    /**
     * Both default to false, and each subclass's buildStorage overwrites them right before it
     * builds its service.
     */
    public boolean secureTransport, offlineAccess;
    public OkHttpClient httpClient;

    /**
     * Type 1 gives Dropbox, 2 gives OneDrive and 3 gives Google Drive; any other value, such as 0
     * or 4, returns null.
     */
    public static ServiceFactory createForType(int serviceType) {
        switch (serviceType) {
            case BaseTokenResponseModel.DROP_BOX_SERVICE:
                return new DropBoxServiceFactory();
            case BaseTokenResponseModel.GOOGLE_DRIVE_SERVICE:
                return new GoogleDriveServiceFactory();
            case BaseTokenResponseModel.ONE_DRIVE_SERVICE:
                return new OneDriveServiceFactory();
            default:
                return null;
        }
    }

    /**
     * Returns this so calls can chain, as in createForType(t).setSession(s).buildStorage();
     * setHttpClient returns void, so it cannot go in that chain.
     */
    public ServiceFactory setSession(CloudAuthenticator session) {
        this.session = session;
        return this;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Subclasses set the transport and offline flags here, then construct their service from this
     * factory.
     */
    public abstract CloudService buildStorage();
}
