/*
 * Holds the path of an item plus an include_media_info flag; unlike the Boolean in
 * ListInFolderRequestModel, this flag is a primitive and is false unless set.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

public class RequestGetItemModel {

    private String path;
    private boolean include_media_info;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isInclude_media_info() {
        return include_media_info;
    }

    public void setInclude_media_info(boolean include_media_info) {
        this.include_media_info = include_media_info;
    }
}
