/*
 * Wraps an UploadSessionCursor and a close flag; the cursor starts as a new object, so on a fresh
 * instance getCursor() is not null.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class UploadSessionAppendModel {

    private UploadSessionCursor cursor = new UploadSessionCursor();
    private boolean close;

    public UploadSessionCursor getCursor() {
        return cursor;
    }

    public void setCursor(UploadSessionCursor cursor) {
        this.cursor = cursor;
    }

    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }
}
