/*
 * Holds one page of listed files and the nextPageToken for the following page; files starts empty,
 * so a fresh object returns an empty list rather than null.
 */
package it.ixnenex.cloudmanagercore.model.googledrive;

import java.util.ArrayList;
import java.util.List;

public class ListInFolderResponseModel {

    private List<GoogleDriveFileItem> files = new ArrayList<>();
    private String nextPageToken;

    public List<GoogleDriveFileItem> getFiles() {
        return files;
    }

    public void setFiles(List<GoogleDriveFileItem> files) {
        this.files = files;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }
}
