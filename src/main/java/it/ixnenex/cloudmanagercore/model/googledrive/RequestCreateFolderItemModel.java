/*
 * Holds the parents, name and mimeType for a new folder, the same fields as
 * GoogleDriveFileItemCreateNewObject; here, though, parents starts as an empty list that
 * getParents() returns for adding ids in place.
 */
package it.ixnenex.cloudmanagercore.model.googledrive;

import java.util.ArrayList;
import java.util.List;

public class RequestCreateFolderItemModel {

    private List<String> parents = new ArrayList<>();
    private String name;
    private String mimeType;

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
