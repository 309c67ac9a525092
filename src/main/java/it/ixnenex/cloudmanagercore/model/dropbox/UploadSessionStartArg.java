/*
 * Holds only the close flag of an upload session start, which is false unless set.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class UploadSessionStartArg {

    private boolean close;

    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }
}
