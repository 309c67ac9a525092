/*
 * Pairs an upload session_id with a byte offset; the offset is a primitive long and starts at 0
 * until set.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class UploadSessionCursor {

    private String session_id;
    private long offset;

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
