/*
 * Mutable pair of an integer status and a transfer item, forming one row of the transfer list.
 */
package it.ixnenex.tdownloader.transferfiles;

import it.ixnenex.core.TransferItem;

public class TransferEntry {
    private int status;
    private TransferItem model;

    public int getStatus() {
        return status;
    }

    public TransferItem getModel() {
        return model;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setModel(TransferItem model) {
        this.model = model;
    }
}
