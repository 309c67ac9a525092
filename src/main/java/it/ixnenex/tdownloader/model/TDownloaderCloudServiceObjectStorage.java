/*
 * Realm model for one item from a cloud storage service: id and uuid, name, size, a numeric type,
 * creation and modification strings, a path, three URL strings and a MIME type. uuid is the
 * primary key, so Realm treats two objects with the same uuid as the same stored row. As in the
 * other Realm models here, each public getter and setter only forwards to its realmGet$/realmSet$
 * method. The constructor seeds mimeType so getMimeType returns a non-null value before any setter
 * runs. It also seeds mimeType so that the other strings stay null until set.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmObject;
import io.realm.r1;

public class TDownloaderCloudServiceObjectStorage extends RealmObject implements r1
{
    // PROPERTIES ****************************************************************************************************
    private String id;
    /**
     * Both id and uuid are kept. uuid is the primary key; nothing enforces that id is set or unique.
     */
    @io.realm.annotations.PrimaryKey
    private String uuid;
    /**
     * Stored as given; no check for null or empty names.
     */
    private String name;
    /**
     * A long, so sizes past Integer.MAX_VALUE (about 2.1 GB) fit; no sign check is made.
     */
    private long size;
    /**
     * A bare int with no constants defined in this class, so callers decide what each value means.
     */
    private int type;
    /**
     * Both timestamps are kept as strings and never parsed here, so their format is whatever the
     * caller stored.
     */
    private String createdAt;
    private String modifiedAt;
    /**
     * The path and the three URL fields below are independent strings; none is built from another
     * in this class.
     */
    private String path;
    private String urlWebFile;
    private String urlThumbFile;
    private String urlShowOrStream;
    private String mimeType;


    // METHODS *******************************************************************************************************
    public TDownloaderCloudServiceObjectStorage() {
        super();
        // Goes through the accessor like every setter, so an override of realmSet$mimeType also
        // sees this default.
        realmSet$mimeType("");
    }

    // SETTER & GETTER ***********************************************************************************************

    public String getCreatedAt() {
        return realmGet$createdAt();
    }

    public String getId() {
        return realmGet$id();
    }

    public String getMimeType() {
        return realmGet$mimeType();
    }

    public String getModifiedAt() {
        return realmGet$modifiedAt();
    }

    public String getName() {
        return realmGet$name();
    }

    public String getPath() {
        return realmGet$path();
    }

    /**
     * A long read through the accessor, so large sizes are returned without truncation.
     */
    public long getSize() {
        return realmGet$size();
    }

    public int getType() {
        return realmGet$type();
    }

    public String getUrlShowOrStream() {
        return realmGet$urlShowOrStream();
    }

    public String getUrlThumbFile() {
        return realmGet$urlThumbFile();
    }

    public String getUrlWebFile() {
        return realmGet$urlWebFile();

    }

    public String getUuid() {
        return realmGet$uuid();
    }

    // REALM SETTER & GETTER  ****************************************************************************************
    @Override
    public String realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$mimeType() {
        return mimeType;
    }

    @Override
    public String realmGet$modifiedAt() {
        return modifiedAt;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$path() {
        return path;
    }

    @Override
    public long realmGet$size() {
        return size;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$urlShowOrStream() {
        return urlShowOrStream;
    }

    @Override
    public String realmGet$urlThumbFile() {
        return urlThumbFile;
    }

    @Override
    public String realmGet$urlWebFile() {
        return urlWebFile;
    }

    @Override
    public String realmGet$uuid() {
        // Raw read of the primary key; null until setUuid is called.
        return uuid;
    }

    @Override
    public void realmSet$createdAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$mimeType(String mimeType) {
        // Accepts null, which replaces the non-null value seeded by the constructor.
        this.mimeType = mimeType;
    }

    @Override
    public void realmSet$modifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$path(String path) {
        this.path = path;
    }

    @Override
    public void realmSet$size(long size) {
        this.size = size;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }

    @Override
    public void realmSet$urlShowOrStream(String urlShowOrStream) {
        this.urlShowOrStream = urlShowOrStream;
    }

    @Override
    public void realmSet$urlThumbFile(String urlThumbFile) {
        this.urlThumbFile = urlThumbFile;
    }

    @Override
    public void realmSet$urlWebFile(String urlWebFile) {
        this.urlWebFile = urlWebFile;
    }

    @Override
    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }

    // METHODS *******************************************************************************************************
    public void setCreatedAt(String createdAt) {
        // Like every setter in this class, this performs no validation or format check.
        realmSet$createdAt(createdAt);
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public void setMimeType(String mimeType) {
        realmSet$mimeType (mimeType);
    }

    public void setModifiedAt(String modifiedAt) {
        realmSet$modifiedAt(modifiedAt);
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public void setPath(String path) {
        realmSet$path(path);
    }

    public void setSize(long size) {
        realmSet$size(size);
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    public void setUrlShowOrStream(String urlShowOrStream) {
        realmSet$urlShowOrStream(urlShowOrStream);
    }

    public void setUrlThumbFile(String urlThumbFile) {
        realmSet$urlThumbFile(urlThumbFile);
    }

    public void setUrlWebFile(String urlWebFile) {
        realmSet$urlWebFile(urlWebFile);
    }

    /**
     * Realm does not allow changing the primary key of an object it already manages, so set the
     * uuid before the object is stored.
     */
    public void setUuid(String uuid) {
        realmSet$uuid(uuid);
    }
}
