/*
 * Holds only the new name sent for a rename.
 */
package it.ixnenex.cloudmanagercore.model.googledrive;

public class RequestRenameItemModel {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
