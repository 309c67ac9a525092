/*
 * Describes a transfer's name, byte counts, speed, local path, identifier, state, retry count and
 * modification time, plus streams of related and child items.
 */
package it.ixnenex.core;

import io.reactivex.Observable;

public interface TransferItem {
    public String getName();

    public long getTotalBytes();

    public long getDownloadedBytes();

    public long getSpeed();

    public String getLocalPath();

    public java.lang.String getUuid();

    public int getState();

    public int getRetryCount();

    public long getLastModified();

    Observable<TransferItem> getRelatedItems();

    Observable<TransferItem> getChildren();
}
