/*
 * Holds one drive item, as listed in the onedrive ListInFolderResponseModel, with nested Package
 * and File facets and a ParentReference; Gson fills the fields whose JSON keys are not legal Java
 * names through SerializedName.
 */
package it.ixnenex.cloudmanagercore.model.onedrive;

import com.google.gson.annotations.SerializedName;

public class OneDriveCloudItem {

    private String id;
    private String name;
    /**
     * size is a primitive long, so an item whose answer has no size reads as 0.
     */
    private long size;
    /**
     * Both times are raw strings, and nothing here parses them.
     */
    private String createdDateTime;
    private String lastModifiedDateTime;
    private String webUrl;
    @SerializedName("@content.downloadUrl")
    private String contentDownloadUrl;
    private ParentReference parentReference;
    /**
     * folder is typed as Object, so its contents are untyped and it is mainly useful for a null
     * check; it is non-null when the answer had a folder key.
     */
    private Object folder;
    /**
     * package is a Java keyword, so the field is named aPackage and the key is given through
     * SerializedName.
     */
    @SerializedName("package")
    private Package aPackage;
    private File file;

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

    public String getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(String createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(String lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getContentDownloadUrl() {
        return contentDownloadUrl;
    }

    public void setContentDownloadUrl(String contentDownloadUrl) {
        this.contentDownloadUrl = contentDownloadUrl;
    }

    public ParentReference getParentReference() {
        return parentReference;
    }

    public void setParentReference(ParentReference parentReference) {
        this.parentReference = parentReference;
    }

    public Object getFolder() {
        return folder;
    }

    public void setFolder(Object folder) {
        this.folder = folder;
    }

    public Package getaPackage() {
        return aPackage;
    }

    public void setaPackage(Package aPackage) {
        this.aPackage = aPackage;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Inside this class, the name Package hides java.lang.Package, so code here that needs the JDK
     * type must use its full name.
     */
    public static class Package {

        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * In the same way, File hides java.io.File inside this class.
     */
    public static class File {

        private String mimeType;

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }
}
