package it.ixnenex.downloader;

/**
 * A task that can be canceled.
 */
public interface Cancelable {
    /**
     * Returns {@code true} if this task was canceled before it completed normally.
     */
    boolean isCanceled();

    /**
     * Cancels the task.
     */
    void cancel();
}
