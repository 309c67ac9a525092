/*
 * Holds a single trashed flag, false unless set, with a getter and setter.
 */
package it.ixnenex.cloudmanagercore.model.googledrive;

public class RequestUpdateItemModel {
    private boolean trashed;
    public RequestUpdateItemModel(){

    }

    public boolean isTrashed() {
        return trashed;
    }

    public void setTrashed(boolean trashed) {
        this.trashed = trashed;
    }
}
