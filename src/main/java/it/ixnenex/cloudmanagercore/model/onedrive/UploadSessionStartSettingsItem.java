/*
 * Holds a name-conflict setting that Gson reads and writes under the key @name.conflictBehavior, a
 * key that no Java field name could carry.
 */
package it.ixnenex.cloudmanagercore.model.onedrive;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadSessionStartSettingsItem {
    /**
     * Gson leaves a null value out of its output by default, so the key appears only once set.
     */
    @SerializedName("@name.conflictBehavior")
    @Expose
    private String nameConflictBehavior;

    public UploadSessionStartSettingsItem() {
    }

    public String getNameConflictBehavior() {
        return nameConflictBehavior;
    }

    public void setNameConflictBehavior(String nameConflictBehavior) {
        this.nameConflictBehavior = nameConflictBehavior;
    }
}
