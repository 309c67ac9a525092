/*
 * Realm object for a named playlist: an id primary key, a display name and an ordered RealmList of
 * PlayListTrackEntry tracks. The accessors route through realmGet$/realmSet$ so a RealmObjectProxy
 * can back them with stored data.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import io.realm.h1;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

public class PlayListGroupEntry
  extends RealmObject
  implements Serializable, h1 {
  /**
   * Primary key, set with setId; a new object has a null id until then.
   */
  @PrimaryKey
  private String id;
  private String namePlayList;
  /**
   * Null on a new unmanaged object, so getTrackEntryList returns null until setTrackEntryList is
   * called.
   */
  private RealmList<PlayListTrackEntry> trackEntryList;
  
  public PlayListGroupEntry() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy)this).realm$injectObjectContext();
    }
  }
  
  public String getId() {
    return realmGet$id();
  }
  
  public String getNamePlayList() {
    return realmGet$namePlayList();
  }
  
  public RealmList<PlayListTrackEntry> getTrackEntryList() {
    return realmGet$trackEntryList();
  }
  
  public String realmGet$id() {
    return this.id;
  }
  
  public String realmGet$namePlayList() {
    return this.namePlayList;
  }
  
  public RealmList realmGet$trackEntryList() {
    return this.trackEntryList;
  }
  
  public void realmSet$id(String id) {
    this.id = id;
  }
  
  public void realmSet$namePlayList(String namePlayList) {
    this.namePlayList = namePlayList;
  }
  
  public void realmSet$trackEntryList(RealmList trackEntryList) {
    this.trackEntryList = trackEntryList;
  }
  
  public void setId(String id) {
    realmSet$id(id);
  }
  
  public void setNamePlayList(String namePlayList) {
    realmSet$namePlayList(namePlayList);
  }
  
  /**
   * Replaces the whole list; there is no method here to add or remove a single track.
   */
  public void setTrackEntryList(RealmList<PlayListTrackEntry> trackEntryList1) {
    realmSet$trackEntryList(trackEntryList1);
  }
}
