/*
 * Realm object for one playlist track: an id primary key, a title, an int sourceType, and three
 * optional links to metadata records for a cloud object, a media store entry and an archive file.
 * setTitleTrack strips a file extension before storing, so getTitleTrack returns the shortened
 * title. The accessors go through realmGet$/realmSet$ so a RealmObjectProxy can supply stored
 * values.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import io.realm.internal.RealmObjectProxy;
import io.realm.j1;

import it.ixnenex.tdownloader.download2.FileExtensionUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PlayListTrackEntry
  extends RealmObject
  implements j1 {
  /**
   * The SOURCE_TYPE values 1 to 3 are plain int constants. setSourceType accepts any int, and
   * nothing here ties a value to which metadata link is set.
   */
  public static final int SOURCE_TYPE_ARCHIVE = 2;
  public static final int SOURCE_TYPE_MEDIA_STORAGE = 3;
  public static final int SOURCE_TYPE_REMOTE = 1;
  /**
   * Each of the three links may be null; they are read and written independently.
   */
  private PlaylistTrackMetadataCloudObject fileCloudMetadata;
  private PlaylistTrackMetadataMediaStore fileMediaStorage;
  private FileMetadataArchive fileMetadataArchive;
  @PrimaryKey
  private String id;
  /**
   * Defaults to 0, which matches none of the SOURCE_TYPE constants, until setSourceType is called.
   */
  private int sourceType;
  private String titleTrack;
  
  public PlayListTrackEntry() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy)this).realm$injectObjectContext();
    }
  }
  
  public PlaylistTrackMetadataCloudObject getFileCloudMetadata() {
    return realmGet$fileCloudMetadata();
  }
  
  public PlaylistTrackMetadataMediaStore getFileMediaStorage() {
    return realmGet$fileMediaStorage();
  }
  
  public FileMetadataArchive getFileMetadataArchive() {
    return realmGet$fileMetadataArchive();
  }
  
  public String getId() {
    return realmGet$id();
  }
  
  public int getSourceType() {
    return realmGet$sourceType();
  }
  
  public String getTitleTrack()
  {
    // setTitleTrack has already stripped the extension, so the title is returned as stored.
    return realmGet$titleTrack();
  }
  
  public PlaylistTrackMetadataCloudObject realmGet$fileCloudMetadata() {
    return this.fileCloudMetadata;
  }
  
  public PlaylistTrackMetadataMediaStore realmGet$fileMediaStorage() {
    return this.fileMediaStorage;
  }
  
  public FileMetadataArchive realmGet$fileMetadataArchive() {
    return this.fileMetadataArchive;
  }
  
  public String realmGet$id() {
    return this.id;
  }
  
  public int realmGet$sourceType() {
    return this.sourceType;
  }
  
  public String realmGet$titleTrack() {
    return this.titleTrack;
  }
  
  public void realmSet$fileCloudMetadata(PlaylistTrackMetadataCloudObject fileCloudMetadata) {
    this.fileCloudMetadata = fileCloudMetadata;
  }
  
  public void realmSet$fileMediaStorage(PlaylistTrackMetadataMediaStore fileMediaStorage) {
    this.fileMediaStorage = fileMediaStorage;
  }
  
  public void realmSet$fileMetadataArchive(FileMetadataArchive fileMetadataArchive) {
    this.fileMetadataArchive = fileMetadataArchive;
  }
  
  public void realmSet$id(String id) {
    this.id = id;
  }
  
  public void realmSet$sourceType(int sourceType) {
    this.sourceType = sourceType;
  }
  
  public void realmSet$titleTrack(String titleTrack) {
    this.titleTrack = titleTrack;
  }
  
  public void setFileCloudMetadata(PlaylistTrackMetadataCloudObject fileCloudMetadata1) {
    realmSet$fileCloudMetadata(fileCloudMetadata1);
  }
  
  public void setFileMediaStorage(PlaylistTrackMetadataMediaStore fileMediaStorage) {
    realmSet$fileMediaStorage(fileMediaStorage);
  }
  
  public void setFileMetadataArchive(FileMetadataArchive fileMetadataArchive) {
    realmSet$fileMetadataArchive(fileMetadataArchive);
  }
  
  public void setId(String id1) {
    realmSet$id(id1);
  }
  
  public void setSourceType(int sourceType1) {
    realmSet$sourceType(sourceType1);
  }
  
  /**
   * String.replace removes every occurrence of the dot plus extension, not only the trailing one.
   * If the extension found is "mp3", "song.mp3" becomes "song" but "a.mp3b.mp3" becomes "ab".
   */
  public void setTitleTrack(String titleTrack1) {
    if (FileExtensionUtils.hasExtension(titleTrack1)) {
      realmSet$titleTrack(titleTrack1.replace("." + FileExtensionUtils.getExtension(titleTrack1), ""));
    } else {
      realmSet$titleTrack(titleTrack1);
    }
  }
  
  /**
   * SOURCE retention drops the annotation at compile time, so it has no effect at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface SourceTypeTrack {}
}
