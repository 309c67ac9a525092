/*
 * Builds the Dropbox service after setting both of this factory's flags to false, then hands the
 * factory to the service.
 */
package it.ixnenex.cloudmanagercore.config;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.dropbox.DropBoxCloudService;

public class DropBoxServiceFactory extends ServiceFactory {

    @Override
    public CloudService buildStorage() {
        secureTransport = false;
        offlineAccess = false;
        return new DropBoxCloudService(this);
    }
}
