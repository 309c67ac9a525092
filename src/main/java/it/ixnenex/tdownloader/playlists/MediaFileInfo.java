/*
 * Mutable holder for one media file's metadata. MediaScanner fills it from a MediaStore row and
 * stores it as the source of a PlaylistTrackItem; it has no logic beyond getters and setters.
 */
package it.ixnenex.tdownloader.playlists;

import android.net.Uri;

public class MediaFileInfo {

    private String title;
    private String album;
    private String mimeType;
    private String path;
    /**
     * MediaScanner stores the string form of the content Uri here.
     */
    private String url;
    /**
     * Null unless set; emitVideoRow sets it and emitAudioRow does not.
     */
    private Uri uri;
    /**
     * Copied from MediaStore DATE_MODIFIED, which counts seconds since the epoch.
     */
    private long dateModified;
    /**
     * Copied from MediaStore DURATION, which is in milliseconds.
     */
    private long duration;
    private long size;
    private String artist;

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getDuration() {
        return duration;
    }

    public long getDateModified() {
        return dateModified;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Uri getUri() {
        return uri;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

}
