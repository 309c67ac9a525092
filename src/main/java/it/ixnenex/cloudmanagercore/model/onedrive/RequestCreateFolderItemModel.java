/*
 * Gson writes a folder body with the name, a folder object that starts non-null, and the
 * @name.conflictBehavior string, whose key is not a legal Java name.
 */
package it.ixnenex.cloudmanagercore.model.onedrive;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a new folder: the empty folder facet marks it as a folder.
 */
public class RequestCreateFolderItemModel {

    private String name;
    private Object folder = new Object();
    /**
     * conflict stays null unless set, and by default Gson then leaves the key out of the body.
     */
    @SerializedName("@name.conflictBehavior")
    private String conflict;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getFolder() {
        return folder;
    }

    public void setFolder(Object folder) {
        this.folder = folder;
    }

    public String getConflict() {
        return conflict;
    }

    public void setConflict(String conflict) {
        this.conflict = conflict;
    }
}
