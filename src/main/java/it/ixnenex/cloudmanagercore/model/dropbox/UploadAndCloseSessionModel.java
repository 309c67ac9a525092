/*
 * Pairs an UploadSessionCursor with an UploadSessionCommit in one object; both are created up
 * front, so callers can fill them through the getters without calling the setters.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class UploadAndCloseSessionModel {

    private UploadSessionCursor cursor = new UploadSessionCursor();
    private UploadSessionCommit commit = new UploadSessionCommit();


    public UploadAndCloseSessionModel() {
    }

    public UploadSessionCommit getCommit() {
        return commit;
    }

    public UploadSessionCursor getCursor() {
        return cursor;
    }

    public void setCommit(UploadSessionCommit commit) {
        this.commit = commit;
    }

    public void setCursor(UploadSessionCursor cursor) {
        this.cursor = cursor;
    }
}
