/*
 * Holds only the path of the item a delete request names.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class RequestDeleteItemModel {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
