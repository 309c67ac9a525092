/*
 * Holds the session_id that an upload session start returns, the same field that
 * UploadSessionCursor carries.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class SessionResultDropBox {

    private String session_id;

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }
}
