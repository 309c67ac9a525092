/*
 * Holds only the target ParentReference of a move, with no new name, unlike RequestCopyItemModel.
 */
package it.ixnenex.cloudmanagercore.model.onedrive;

public class RequestMoveItemModel {

    private ParentReference parentReference;

    public ParentReference getParentReference() {
        return parentReference;
    }

    public void setParentReference(ParentReference parentReference) {
        this.parentReference = parentReference;
    }
}
