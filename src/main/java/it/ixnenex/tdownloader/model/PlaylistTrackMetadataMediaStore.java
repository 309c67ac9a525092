/*
 * Holds one track's metadata as a Realm object: MIME type, file location, album, artist, size,
 * last-modified value, duration, title and thumbnail location. Each public getter and setter only
 * forwards to its matching realmGet$ or realmSet$ method, and those methods are the only ones here
 * that read or write the fields. Any subclass that overrides one accessor pair therefore changes
 * what both the public getter and the public setter for that property see. The constructor sets
 * nothing, so the strings start as null and size, lastModified and duration start at zero.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmObject;
import io.realm.n1;

public class PlaylistTrackMetadataMediaStore extends RealmObject implements n1
{
    // PROPERTIES ****************************************************************************************************
    private String mimeType;
    /**
     * Kept as a plain String; nothing in this class parses it or checks it as a URL or path.
     */
    private String urlFile;
    private String album;
    private String artist;
    /**
     * The three long values are stored exactly as given, with no range or sign check, so a
     * negative duration or size is kept as it is.
     */
    private long size;
    private long lastModified;
    private long duration;
    private String title;
    /**
     * The thumbnail location is held as a String, separate from urlFile; neither is derived from
     * the other.
     */
    private String urlThumbString;


    // METHODS INTERFACE *********************************************************************************************
    public PlaylistTrackMetadataMediaStore() {
        // Realm creates model instances through a public no-argument constructor, so this one must
        // stay, and it seeds no defaults.
        super();
    }

    // SETTER & GETTER ***********************************************************************************************

    public String getAlbum() {
        // Reads through the realmGet$ accessor rather than the field, so an override of that
        // accessor is honoured; every getter below follows the same pattern.
        return realmGet$album();
    }

    public String getArtist() {
        return realmGet$artist();
    }

    public long getDuration() {
        return realmGet$duration();
    }

    public long getLastModified() {
        return realmGet$lastModified();
    }

    public String getMimeType() {
        return realmGet$mimeType();
    }

    public long getSize() {
        return realmGet$size();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public String getUrlFile() {
        return realmGet$urlFile();
    }

    public String getUrlThumbString() {
        return realmGet$urlThumbString();
    }

    // REALM SETTER & GETTER  ****************************************************************************************

    @Override
    public String realmGet$album() {
        // Direct field read; within this class only getAlbum reaches it.
        return album;
    }

    @Override
    public String realmGet$artist() {
        return artist;
    }

    @Override
    public long realmGet$duration() {
        return duration;
    }

    @Override
    public long realmGet$lastModified() {
        return lastModified;
    }

    @Override
    public String realmGet$mimeType() {
        return mimeType;
    }

    @Override
    public long realmGet$size() {
        return size;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public String realmGet$urlFile() {
        return urlFile;
    }

    @Override
    public String realmGet$urlThumbString() {
        return urlThumbString;
    }

    @Override
    public void realmSet$album(String album) {
        // Stores the reference as given, and null is accepted.
        this.album = album;
    }

    @Override
    public void realmSet$artist(String artist) {
        this.artist = artist;
    }

    @Override
    public void realmSet$duration(long duration) {
        this.duration = duration;
    }

    @Override
    public void realmSet$lastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public void realmSet$mimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void realmSet$size(long size) {
        this.size = size;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$urlFile(String urlFile) {
        this.urlFile = urlFile;
    }

    @Override
    public void realmSet$urlThumbString(String urlThumbString) {
        this.urlThumbString = urlThumbString;
    }

    // METHODS ***********************************************************************************************

    public void setAlbum(String album) {
        // Setters mirror the getters by forwarding to realmSet$ methods; no value is validated,
        // trimmed or normalised on the way in.
        realmSet$album (album);
    }

    public void setArtist(String artist) {
        realmSet$artist(artist);
    }

    public void setDuration(long duration) {
        realmSet$duration(duration);
    }

    public void setLastModified(long lastModified) {
        realmSet$lastModified(lastModified);
    }

    public void setMimeType(String mimeType) {
        realmSet$mimeType (mimeType);
    }

    public void setSize(long size) {
        realmSet$size (size);
    }

    public void setTitle(String title) {
        realmSet$title (title);
    }

    public void setUrlFile(String urlFile) {
        realmSet$urlFile (urlFile);
    }

    public void setUrlThumbString(String urlThumbString) {
        // Like the other setters, this stores whatever string is passed, including null.
        realmSet$urlThumbString(urlThumbString);
    }
}
