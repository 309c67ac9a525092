/*
 * Each method forwards to an inherited DownloadTask method under another name and keeps no state
 * of its own. finish reports the task as it stands, so the state code must be set before it is
 * called.
 */
package it.ixnenex.tdownloader.download;

import okhttp3.OkHttpClient;

/**
 * The browser download task that DownloadManager creates and restores: a DownloadTask with its
 * start time, its mobile-data flag, its raw state and the final notification of DownloadFinisher.
 */
public class BrowserDownloadTask extends DownloadTask {

    public BrowserDownloadTask(OkHttpClient client) {
        super(client);
    }

    public void setStartTime(long startTime) {
        setLength(startTime);
    }

    public void setAllowTransferIn3G(Boolean allow) {
        // A Boolean object, so null is handed to setActive as it is.
        setActive(allow);
    }

    public void setStateCode(int state) {
        setStatus2(state);
    }

    // Reports the state set after the audio extraction, so the manager frees the slot and saves it.
    public void finish() {
        notifyUpdate(this);
    }
}
