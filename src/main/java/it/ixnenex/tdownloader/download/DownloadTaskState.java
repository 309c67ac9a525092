package it.ixnenex.tdownloader.download;

/**
 * The view of a download task that DownloadTask.getSelf hands out and that NativeAdManager takes
 * with a list position. Neither caller uses a member of it.
 */
public interface DownloadTaskState {
}
