/*
 * Holds the target path of a finished upload plus two primitive flags, autorename and mute, both
 * false unless set; the session data itself sits in UploadSessionCursor.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class UploadSessionCommit {

    private String path;
    private boolean autorename;
    private boolean mute;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isAutorename() {
        return autorename;
    }

    public void setAutorename(boolean autorename) {
        this.autorename = autorename;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
