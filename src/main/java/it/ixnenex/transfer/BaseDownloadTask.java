/*
 * Abstract task store for DownloadTask items that turns saved fields back into tasks by delegating
 * to a DownloadManager. newItem rebuilds a cloud download through restoreItem, and newM3u8Item
 * rebuilds a playlist download through restoreM3u8Item. setManager has to run first, as the
 * manager field starts out null.
 */
package it.ixnenex.transfer;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.core.TransferManager;
import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.m3u8parser.MediaPlaylist;
import it.ixnenex.downloader.m3u8parser.ParserState;
import it.ixnenex.download.DownloadTask;
import it.ixnenex.download.M3u8DownloadTask;

import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;

public abstract class BaseDownloadTask implements TransferManager.TaskStore<DownloadTask> {
    protected DownloadManager manager;

    protected BaseDownloadTask() {
    }

    public void setManager(DownloadManager manager) {
        this.manager = manager;
    }

    /**
     * Arguments go over by position, so their order must match restoreItem, which looks the
     * account up by sourceName and casts responseListener to FileDestination.
     */
    protected DownloadTask newItem(String sourceName, DownloadRequest.Destination responseListener, String directory, String fileName, int status, String url, boolean serverSupportsRangeDownloads, boolean isResumable, int segmentsCount, Boolean allowMobileData, Boolean active, String failureReason, String pauseReason, CloudServiceObject cloudObject, long downloadedBytes, String eTag, Date lastModified, long speed, boolean resumeState, String downloadUrl, String saveDir, long length) throws Exception {
        return manager.restoreItem(sourceName, responseListener, directory, fileName, status, url, serverSupportsRangeDownloads, isResumable, segmentsCount, allowMobileData, active, failureReason, pauseReason, cloudObject, downloadedBytes, eTag, lastModified, speed, resumeState, downloadUrl, saveDir, length);
    }

    /**
     * Unlike newItem this declares no checked exception, matching restoreM3u8Item, which needs no
     * account lookup; arguments are likewise passed in matching order.
     */
    protected DownloadTask newM3u8Item(String downloadDir, String fileName, String baseUrl, boolean allowMobileData, Boolean resumable, Boolean active, String failureReason, String pauseReason, long downloadedBytes, Date lastModified, long speed, boolean resumeState, String eTag, String saveDir, MediaPlaylist playlist, byte[] linkedList, String sourceName, List<ParserState> linkedList1, int status, M3u8DownloadTask.TaskStarter taskStarter, OkHttpClient downloadExecutor, long length) {
        return manager.restoreM3u8Item(downloadDir, fileName, baseUrl, allowMobileData, resumable, active, failureReason, pauseReason, downloadedBytes, lastModified, speed, resumeState, eTag, saveDir, playlist, linkedList, sourceName, linkedList1, status, taskStarter, downloadExecutor, length);
    }
}
