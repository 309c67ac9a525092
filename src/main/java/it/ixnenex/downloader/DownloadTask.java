package it.ixnenex.downloader;

/**
 * A task representing a {@code DownloadRequest}.
 */
public interface DownloadTask {
    /**
     * Returns the request that originated this task.
     */
    DownloadRequest request();
    /**
     * Returns {@code true} if this task was canceled before it completed normally.
     */
    boolean isCanceled();
    /**
     * Cancels the task.
     */
    void cancel();

    /**
     * Listens for events while downloading.
     */
    interface TaskListener {
        /**
         * Called when the task is finished.
         *
         * @param task task.
         */
        void onFinished(DownloadTask task);
    }

}
