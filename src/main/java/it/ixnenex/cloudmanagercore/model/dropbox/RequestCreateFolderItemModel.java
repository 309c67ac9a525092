/*
 * Holds the path of a folder to create and an autorename flag that is false unless set.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class RequestCreateFolderItemModel {

    private String path;
    private boolean autorename;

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
}
