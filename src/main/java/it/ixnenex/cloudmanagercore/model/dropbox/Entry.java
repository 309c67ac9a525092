/*
 * Gson target for one metadata object; the annotated fields take the API's snake-case and dotted
 * keys.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

import com.google.gson.annotations.SerializedName;

/**
 * Dropbox metadata of a file or folder (also a shared link, which adds url).
 */
public class Entry {

    /**
     * ".tag" is not a legal Java name, so the annotation is the only way to map it; its value
     * tells which kind of entry this is.
     */
    @SerializedName(".tag")
    private String tag;
    private String id;
    private String name;
    @SerializedName("path_display")
    private String pathDisplay;
    /**
     * The lower-cased path, suited to comparing paths without regard to case; path_display keeps
     * the casing for showing.
     */
    @SerializedName("path_lower")
    private String pathLower;
    /**
     * Kept as the raw timestamp string from the answer.
     */
    @SerializedName("server_modified")
    private String serverModified;
    /**
     * 0 when the answer has no size key.
     */
    private long size;
    private String url;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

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

    public String getPathDisplay() {
        return pathDisplay;
    }

    public void setPathDisplay(String pathDisplay) {
        this.pathDisplay = pathDisplay;
    }

    public String getPathLower() {
        return pathLower;
    }

    public void setPathLower(String pathLower) {
        this.pathLower = pathLower;
    }

    public String getServerModified() {
        return serverModified;
    }

    public void setServerModified(String serverModified) {
        this.serverModified = serverModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
