/*
 * Gson-mapped sharing flags of an item: each field is bound to a snake_case JSON key with
 * @SerializedName, marked @Expose, and read or written through plain accessors.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SharingInfo {

    @SerializedName("parent_shared_folder_id")
    @Expose
    private String parentSharedFolderId;
    /**
     * A boolean key absent from the JSON leaves the default false, so absent and explicit false
     * read alike.
     */
    @SerializedName("read_only")
    @Expose
    private boolean readOnly;
    @SerializedName("no_access")
    @Expose
    private boolean noAccess;
    @SerializedName("traverse_only")
    @Expose
    private boolean traverseOnly;

    public String getParentSharedFolderId() {
        return parentSharedFolderId;
    }

    public boolean isNoAccess() {
        return noAccess;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isTraverseOnly() {
        return traverseOnly;
    }

    public void setNoAccess(boolean noAccess) {
        this.noAccess = noAccess;
    }

    public void setParentSharedFolderId(String parentSharedFolderId) {
        this.parentSharedFolderId = parentSharedFolderId;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setTraverseOnly(boolean traverseOnly) {
        this.traverseOnly = traverseOnly;
    }
}
