package it.ixnenex.cloudmanagercore.config;

import it.ixnenex.cloudmanagercore.CloudAuthenticator;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.BaseTokenResponseModel;

import okhttp3.OkHttpClient;

/**
 * Per-provider configuration for building a CloudService. Each subclass sets secureTransport and
 * offlineAccess before it constructs the service.
 */
public abstract class ServiceFactory {
    public CloudAuthenticator session;
    public boolean secureTransport, offlineAccess;
    public OkHttpClient httpClient;

    /**
     * Returns null for an unrecognised type, so callers must check before calling buildStorage.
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
     * Returns this for chaining; setHttpClient does not.
     */
    public ServiceFactory setSession(CloudAuthenticator session) {
        this.session = session;
        return this;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public abstract CloudService buildStorage();
}
