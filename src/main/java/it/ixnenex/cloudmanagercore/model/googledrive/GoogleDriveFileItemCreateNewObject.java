/*
 * Holds the name, MIME type and parent ids for a new item; all three stay null until set, and
 * parents has no empty-list default.
 */
package it.ixnenex.cloudmanagercore.model.googledrive;

import java.util.List;

public class GoogleDriveFileItemCreateNewObject {

    private String name;
    private String mimeType;
    private List<String> parents;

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

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }
}
