/*
 * Holds the target ParentReference and a name for the copy; unlike RequestMoveItemModel it carries
 * a name, which stays null unless set.
 */
package it.ixnenex.cloudmanagercore.model.onedrive;

public class RequestCopyItemModel {

    private ParentReference parentReference;
    private String name;

    public ParentReference getParentReference() {
        return parentReference;
    }

    public void setParentReference(ParentReference parentReference) {
        this.parentReference = parentReference;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
