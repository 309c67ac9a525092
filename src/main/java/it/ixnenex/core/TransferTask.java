package it.ixnenex.core;

import io.reactivex.Observable;

public interface TransferTask<I extends TransferItem> {

    /**
     * Get the item to process.
     *
     * @return item to process
     */
    I getItem();

    /**
     * Request to stop the task from running.
     */
    void cancel();

    /**
     * Request to pause the task.
     */
    void pause();

    /**
     * Request to start the task processing.
     */
    void start2();

    /**
     * TransferManager writes numeric codes here, for example 1004 on pause and 1010 when paused
     * back into pending.
     */
    void setStatus(int status);

    void setActive(Boolean active);

    /**
     * TransferManager treats a null result as not priority.
     */
    Boolean isPriority();

    Boolean isWifiOnly();

    int getStatus();

    Observable<TransferTask<I>> observeProgress();

    void updateProgress();
}
