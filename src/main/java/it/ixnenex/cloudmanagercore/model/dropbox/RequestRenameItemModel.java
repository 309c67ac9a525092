/*
 * Holds a source path and a target path for a rename; it has no autorename field, which is the
 * only difference from RequestMoveItemModel.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class RequestRenameItemModel {

    private String from_path;
    private String to_path;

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
}
