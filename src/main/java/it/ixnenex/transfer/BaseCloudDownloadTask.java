/*
 * Abstract task store for UploadTask items, whose subclasses rebuild saved uploads through
 * newCloudItem, which passes every field in order to the owner's restoreTask. setOwner must be
 * called before newCloudItem, since owner starts out null.
 */
package it.ixnenex.transfer;

import it.ixnenex.cloudmanagercore.FileSource;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.core.TransferManager;
import it.ixnenex.download.UploadTask;

import java.util.Map;

public abstract class BaseCloudDownloadTask implements TransferManager.TaskStore<UploadTask> {
    /**
     * This fully qualified type is the transfer package's TransferManager, not the core one named
     * in the implements clause.
     */
    protected it.ixnenex.transfer.TransferManager owner;

    protected BaseCloudDownloadTask() {
    }

    public void setOwner(it.ixnenex.transfer.TransferManager owner) {
        this.owner = owner;
    }

    protected UploadTask newCloudItem(FileSource fileSource, String cloudId, CloudServiceObject cloudObject, String hash, String url, String fileName, int status, long maxBytes, Map<String, String> customHeaders, String source, Boolean nonMeteredOnly, Boolean resumable, String entry, String tag, Boolean overwrite, String timestamp, long maxRetries, boolean appendMode) throws Exception {
        return owner.restoreTask(fileSource, cloudId, cloudObject, hash, url, fileName, status, maxBytes, customHeaders, source, nonMeteredOnly, resumable, entry, tag, overwrite, timestamp, maxRetries, appendMode);
    }
}
