/*
 * Builds the Google Drive service after turning on secure transport and offline access on this
 * factory, then passes the factory in.
 */
package it.ixnenex.cloudmanagercore.config;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.dropbox.GoogleDriveCloudService;

public class GoogleDriveServiceFactory extends ServiceFactory {
        @Override
        public CloudService buildStorage() {
            secureTransport = true;
            offlineAccess = true;
            return new GoogleDriveCloudService(this);
        }
}
