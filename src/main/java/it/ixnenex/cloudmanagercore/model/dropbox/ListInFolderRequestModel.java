/*
 * Plain holder for a listing request with one getter and setter per field and no logic; the field
 * names keep their snake_case spelling, so renaming one changes the key a name-based serializer
 * writes.
 */
package it.ixnenex.cloudmanagercore.model.dropbox;

/**
 * Body of files/list_folder and files/list_folder/continue.
 */
public class ListInFolderRequestModel {

    /**
     * path and cursor share one class, and whichever is never set stays null.
     */
    private String path;
    private String cursor;
    /**
     * These are Boolean wrappers rather than boolean, so a flag that is never set stays null
     * instead of false and can be told apart from an explicit false.
     */
    private Boolean recursive;
    private Boolean include_deleted;
    private Boolean include_has_explicit_shared_members;
    private Boolean include_media_info;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public Boolean getRecursive() {
        return recursive;
    }

    public void setRecursive(Boolean recursive) {
        this.recursive = recursive;
    }

    public Boolean getInclude_deleted() {
        return include_deleted;
    }

    public void setInclude_deleted(Boolean include_deleted) {
        this.include_deleted = include_deleted;
    }

    public Boolean getInclude_has_explicit_shared_members() {
        return include_has_explicit_shared_members;
    }

    public void setInclude_has_explicit_shared_members(Boolean include_has_explicit_shared_members) {
        this.include_has_explicit_shared_members = include_has_explicit_shared_members;
    }

    public Boolean getInclude_media_info() {
        return include_media_info;
    }

    public void setInclude_media_info(Boolean include_media_info) {
        this.include_media_info = include_media_info;
    }
}
