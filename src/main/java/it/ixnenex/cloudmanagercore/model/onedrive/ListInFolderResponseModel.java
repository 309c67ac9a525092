/*
 * Gson maps the listing's value array and its @odata.nextLink key onto getFiles and
 * getNextPageToken, the same accessor names as the googledrive ListInFolderResponseModel, although
 * nextPageToken here holds the nextLink value.
 */
package it.ixnenex.cloudmanagercore.model.onedrive;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class ListInFolderResponseModel {

    @SerializedName("value")
    private List<OneDriveCloudItem> files = new ArrayList<>();
    @SerializedName("@odata.nextLink")
    private String nextPageToken;

    public List<OneDriveCloudItem> getFiles() {
        return files;
    }

    public void setFiles(List<OneDriveCloudItem> files) {
        this.files = files;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }
}
