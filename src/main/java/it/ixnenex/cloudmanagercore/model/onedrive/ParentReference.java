/*
 * Holds a parent's id and path; the copy and move request models embed it to name the target
 * folder.
 */
package it.ixnenex.cloudmanagercore.model.onedrive;

public class ParentReference {

    private String id;
    private String path;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
