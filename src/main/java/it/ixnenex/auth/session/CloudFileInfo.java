/*
 * Mutable, serializable record of one cloud file or folder entry. It is filled through setters
 * after the no-arg constructor and read back through getters. Each getter returns its field as
 * stored, with no copies or checks, so reference values are shared with the caller. Java
 * serialization of an instance succeeds only if the attributes map and the service object it holds
 * are serializable too.
 */
package it.ixnenex.auth.session;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CloudFileInfo implements Serializable {

    private String parentId;
    private String fileId ;
    private String fileName ;
    private boolean directory ;
    /**
     * Both times default to 0 until set, and their unit is whatever the caller of the setter
     * supplies.
     */
    private long createdTime ;
    private long modifiedTime ;
    private int revision;
    private String description;
    /**
     * The constructor starts this as an empty HashMap, so getAttributes is non-null unless
     * setAttributes passes null.
     */
    private Map<String, String> attributes;
    private String checksum;
    private String url;
    /**
     * This is an int, so sizes above Integer.MAX_VALUE (2,147,483,647) cannot be stored.
     */
    private int size;
    private boolean deleted;
    private String mimeType;
    /**
     * These are boxed Booleans, so null means the value was never set, unlike the primitive flags,
     * which default to false.
     */
    private Boolean shared;
    private Boolean favorite;
    private String ownerName;
    private CloudServiceObject serviceObject;

    public CloudFileInfo(){
        attributes = new HashMap<>();
    }

    public String getParentId() {
        return parentId;
    }

    public String getDescription() {
        return description;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Boolean getShared() {
        return shared;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getRevision() {
        return revision;
    }

    public String getFileName() {
        return fileName;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getSize() { return size; }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getFileId() {
        return fileId;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the live map, so entries the caller adds or removes change this object.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Replaces the map outright and keeps a reference to the caller's map instead of copying it.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setLabel(String label) { }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Null until setThumbnailUrl is called, like the other reference fields.
     */
    private String thumbnailUrl;

    public CloudServiceObject getServiceObject() {
        return serviceObject;
    }

    public void setServiceObject(CloudServiceObject serviceObject) {
        this.serviceObject = serviceObject;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
