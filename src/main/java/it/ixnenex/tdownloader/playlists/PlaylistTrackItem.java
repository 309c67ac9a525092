/*
 * Mutable holder for one track candidate in the pickers. It carries whichever of local file, cloud
 * object or scanned media info fits the item's origin, plus an id, a source type, a selection flag
 * and a position.
 */
package it.ixnenex.tdownloader.playlists;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.model.FileMetadataArchive;

public class PlaylistTrackItem {


    private FileMetadataArchive localFile;
    /**
     * CloudFolderPresenter sets this together with source type 1; the add flow then reads its
     * name, MIME type, id, path and URLs.
     */
    private CloudServiceObject cloudObject;
    private MediaFileInfo source;
    private String id;
    private int sourceType;
    private boolean selected;
    /**
     * CloudFolderPresenter sets 2 for cloud objects of type 1 and 1 for objects of any other type.
     */
    private int position;


    public int getPosition() {
        return position;
    }

    public CloudServiceObject getCloudObject() {
        return cloudObject;
    }

    public MediaFileInfo getSource() {
        return source;
    }

    public FileMetadataArchive getLocalFile() {
        return localFile;
    }

    public String getId() {
        return id;
    }

    public int getSourceType() {
        return sourceType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCloudObject(CloudServiceObject cloudObject) {
        this.cloudObject = cloudObject;
    }

    public void setSource(MediaFileInfo info) {
        this.source = info;
    }

    public void setLocalFile(FileMetadataArchive localFile) {
        this.localFile = localFile;
    }

    public void setSize(long size) {

    }

    public void setLastModified(long lastModified) {

    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }
}
