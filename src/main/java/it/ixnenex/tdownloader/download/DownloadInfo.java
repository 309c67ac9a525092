/*
 * Extends TransferItem with a download URL, a destination path and two uuid accessors.
 */
package it.ixnenex.tdownloader.download;

import it.ixnenex.core.TransferItem;

public interface DownloadInfo extends TransferItem {

    String getDownloadUrl();

    String getDestinationPath();

    String getTaskUuid();

    String getUuid2();
}
