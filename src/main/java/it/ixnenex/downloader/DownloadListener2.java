package it.ixnenex.downloader;

import java.util.Date;

/**
 * Listen for events while downloading a {@code DownloadRequest}.
 */
public interface DownloadListener2 {

    /**
     * Called before download is started.
     */
    void onStarted(DownloadTask task);

    /**
     * Called when a connection is established for each requested segments.
     */
    void onConnected(DownloadTask task, int index, long duration, boolean resumable, String mime, Date lastModified, String etag);

    /**
     * Called when progress is reported.
     */
    void onProgress(DownloadTask task, long written, long totalSize);

    /**
     * Called when download fails.
     */
    void onError(DownloadTask task, Exception error);

    /**
     * Called when download is finished.
     */
    void onCompleted(DownloadTask task);

}
