/*
 * Builds the OneDrive service with offline access on and secure transport off, passing in this
 * configured factory.
 */
package it.ixnenex.cloudmanagercore.config;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.dropbox.OneDriveService;

public class OneDriveServiceFactory extends ServiceFactory {

    @Override
    public CloudService buildStorage() {
        secureTransport = false;
        offlineAccess = true;
        return new OneDriveService(this);
    }
}
