/*
 * Holds one remote entry's identity, size, times, URLs and parent folder as plain serializable
 * fields with getters and setters, so it can travel in Intent extras or Bundles.
 */
package it.ixnenex.cloudmanagercore.model.cloudservice;

import java.io.Serializable;

/**
 * A file or folder of a cloud account as the services report it. type is 1 for a file and 2 for a
 * folder; the times are the services' own strings. mimeType starts as "", as in its stored copy
 * TDownloaderCloudServiceObjectStorage.
 */
public class CloudServiceObject implements Serializable {

    private String id;
    private String name;
    private long size;
    /**
     * 1 for a file, 2 for a folder; 0 until set, which is neither.
     */
    private int type;
    /**
     * Compare or sort these only within one service, since no common format is enforced here.
     */
    private String createdAt;
    private String modifiedAt;
    private String path;
    /**
     * Three separate links: a web page for the entry, a thumbnail image, and a show or stream
     * address; each stays null until a service sets it.
     */
    private String urlWebFile;
    private String urlThumbFile;
    private String urlShowOrStream;
    /**
     * Not null at construction, so callers can test it with equals or isEmpty before any set;
     * setMimeType can still store null.
     */
    private String mimeType = "";
    /**
     * The parent is kept both by id and by path, set independently; nothing here keeps the two
     * consistent.
     */
    private String idParentFolder;
    private String pathParentFolder;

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

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrlWebFile() {
        return urlWebFile;
    }

    public void setUrlWebFile(String urlWebFile) {
        this.urlWebFile = urlWebFile;
    }

    public String getUrlThumbFile() {
        return urlThumbFile;
    }

    public void setUrlThumbFile(String urlThumbFile) {
        this.urlThumbFile = urlThumbFile;
    }

    public String getUrlShowOrStream() {
        return urlShowOrStream;
    }

    public void setUrlShowOrStream(String urlShowOrStream) {
        this.urlShowOrStream = urlShowOrStream;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getIdParentFolder() {
        return idParentFolder;
    }

    public void setIdParentFolder(String idParentFolder) {
        this.idParentFolder = idParentFolder;
    }

    public String getPathParentFolder() {
        return pathParentFolder;
    }

    public void setPathParentFolder(String pathParentFolder) {
        this.pathParentFolder = pathParentFolder;
    }
}
