/*
 * Holds one entry of the googledrive ListInFolderResponseModel file list: its id, name, MIME type,
 * times, parent ids, links and size, as plain fields with no logic.
 */
package it.ixnenex.cloudmanagercore.model.googledrive;

import java.util.List;

public class GoogleDriveFileItem {

    private String id;
    private String name;
    private String mimeType;
    /**
     * Both times are kept as raw strings and nothing here parses them, so sorting or comparing
     * them needs a parse first.
     */
    private String modifiedByMeTime;
    private String createdTime;
    /**
     * There is no initializer, so parents is null unless set, unlike RequestCopyItemModel, whose
     * parents list starts empty.
     */
    private List<String> parents;
    private String webViewLink;
    private String thumbnailLink;
    /**
     * size is a primitive long, so an item whose answer has no size reads as 0 rather than as
     * missing.
     */
    private long size;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getModifiedByMeTime() {
        return modifiedByMeTime;
    }

    public void setModifiedByMeTime(String modifiedByMeTime) {
        this.modifiedByMeTime = modifiedByMeTime;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    public String getWebViewLink() {
        return webViewLink;
    }

    public void setWebViewLink(String webViewLink) {
        this.webViewLink = webViewLink;
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
