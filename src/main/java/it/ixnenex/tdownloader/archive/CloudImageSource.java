/*
 * Wraps a cloud object as an image source whose path is the object's show-or-stream URL;
 * loadImages builds one for each cloud folder item.
 */
package it.ixnenex.tdownloader.archive;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.model.ImageSourceModel;

public class CloudImageSource extends ImageSourceModel<CloudServiceObject> {

    public CloudImageSource(CloudServiceObject cloudServiceObject) {
        this.model = cloudServiceObject;
    }

    @Override
    public String getImageSourcePath() {
        return model.getUrlShowOrStream();
    }
}
