/*
 * Holds a source path, a target path and autorename for a copy, the same fields as
 * RequestMoveItemModel; autorename is a primitive boolean, so it is false unless set.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class RequestCopyItemModel {

    private String from_path;
    private String to_path;
    private boolean autorename;

    public String getFrom_path() {
        return from_path;
    }

    public void setFrom_path(String from_path) {
        this.from_path = from_path;
    }

    public String getTo_path() {
        return to_path;
    }

    public void setTo_path(String to_path) {
        this.to_path = to_path;
    }

    public boolean isAutorename() {
        return autorename;
    }

    public void setAutorename(boolean autorename) {
        this.autorename = autorename;
    }
}
