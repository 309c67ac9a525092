/*
 * Single callback that reports an action code on a cloud object together with its archive entry.
 */
package it.ixnenex.tdownloader.archive;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;

public interface CloudItemCallback {
    void onCloudObjectAction(CloudServiceObject object, int action, ArchiveEntry entry);
}
