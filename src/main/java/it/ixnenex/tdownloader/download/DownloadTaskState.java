/*
 * Declares only accessors with no behaviour. The retry and resumable flags are Boolean objects, so
 * null is a possible value that callers must handle.
 */
package it.ixnenex.tdownloader.download;

import it.ixnenex.core.TransferTask;

/**
 * The view of a download task that DownloadTask.getSelf hands out and that NativeAdManager takes
 * with a list position: the task with its item and its retry and resume flags.
 */
public interface DownloadTaskState extends DownloadInfo, TransferTask {

    void setRetry(Boolean retry);

    Boolean getRetryEnabled();

    Boolean isResumable();

    long getFileSize();
}
