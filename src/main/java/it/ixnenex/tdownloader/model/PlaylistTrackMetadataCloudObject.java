/*
 * Realm object for a cloud-stored track's metadata: account name, MIME type, an int cloud type,
 * file id, object path, and URLs for streaming and for a thumbnail. It has no primary key;
 * PlayListTrackEntry links to it through fileCloudMetadata. Each public getter and setter forwards
 * to its realmGet$ or realmSet$ method, which a RealmObjectProxy can override to read and write
 * stored values.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.l1;

public class PlaylistTrackMetadataCloudObject
  extends RealmObject
  implements l1 {
  private String accountCloudName;
  private String cloudMimeType;
  /**
   * An int with no constants defined here; setCloudType stores any value, and a new object holds
   * 0.
   */
  private int cloudType;
  private String idCloudFile;
  private String pathCloudObject;
  /**
   * Both URLs are stored as the strings given; nothing here checks their format or that they are
   * non-null.
   */
  private String urlStreamFileCloud;
  private String urlThumbFileCloud;
  
  /**
   * Realm needs this no-argument constructor. The proxy check injects the object context before
   * any value is set; every field starts as null or 0.
   */
  public PlaylistTrackMetadataCloudObject() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy)this).realm$injectObjectContext();
    }
  }
  
  public String getAccountCloudName() {
    return realmGet$accountCloudName();
  }
  
  public String getCloudMimeType() {
    return realmGet$cloudMimeType();
  }
  
  public int getCloudType() {
    return realmGet$cloudType();
  }
  
  public String getIdCloudFile() {
    return realmGet$idCloudFile();
  }
  
  public String getPathCloudObject() {
    return realmGet$pathCloudObject();
  }
  
  public String getUrlStreamFileCloud() {
    return realmGet$urlStreamFileCloud();
  }
  
  public String getUrlThumbFileCloud() {
    return realmGet$urlThumbFileCloud();
  }
  
  public String realmGet$accountCloudName() {
    return this.accountCloudName;
  }
  
  public String realmGet$cloudMimeType() {
    return this.cloudMimeType;
  }
  
  public int realmGet$cloudType() {
    return this.cloudType;
  }
  
  public String realmGet$idCloudFile() {
    return this.idCloudFile;
  }
  
  public String realmGet$pathCloudObject() {
    return this.pathCloudObject;
  }
  
  public String realmGet$urlStreamFileCloud() {
    return this.urlStreamFileCloud;
  }
  
  public String realmGet$urlThumbFileCloud() {
    return this.urlThumbFileCloud;
  }
  
  /**
   * Plain field writes: on an unmanaged object, these and the public setters change only this Java
   * object.
   */
  public void realmSet$accountCloudName(String accountCloudName) {
    this.accountCloudName = accountCloudName;
  }
  
  public void realmSet$cloudMimeType(String cloudMimeType) {
    this.cloudMimeType = cloudMimeType;
  }
  
  public void realmSet$cloudType(int cloudType) {
    this.cloudType = cloudType;
  }
  
  public void realmSet$idCloudFile(String idCloudFile) {
    this.idCloudFile = idCloudFile;
  }
  
  public void realmSet$pathCloudObject(String pathCloudObject) {
    this.pathCloudObject = pathCloudObject;
  }
  
  public void realmSet$urlStreamFileCloud(String urlStreamFileCloud) {
    this.urlStreamFileCloud = urlStreamFileCloud;
  }
  
  public void realmSet$urlThumbFileCloud(String urlThumbFileCloud) {
    this.urlThumbFileCloud = urlThumbFileCloud;
  }
  
  public void setAccountCloudName(String accountCloudName) {
    realmSet$accountCloudName(accountCloudName);
  }
  
  public void setCloudMimeType(String cloudMimeType) {
    realmSet$cloudMimeType(cloudMimeType);
  }
  
  public void setCloudType(int cloudType) {
    realmSet$cloudType(cloudType);
  }
  
  public void setIdCloudFile(String idCloudFile) {
    realmSet$idCloudFile(idCloudFile);
  }
  
  public void setPathCloudObject(String pathCloudObject) {
    realmSet$pathCloudObject(pathCloudObject);
  }
  
  public void setUrlStreamFileCloud(String urlStreamFileCloud) {
    realmSet$urlStreamFileCloud(urlStreamFileCloud);
  }
  
  public void setUrlThumbFileCloud(String urlThumbFileCloud) {
    realmSet$urlThumbFileCloud(urlThumbFileCloud);
  }
}
