/*
 * Stores one segment of an HLS media playlist as a Realm object: its URL, timing in microseconds,
 * discontinuity index, encryption key URI and IV, and byte range, under a uuid primary key. Values
 * are set through the ten-argument constructor or the public realmSet$ methods. The get methods
 * read back through the realmGet$ methods, so a RealmObjectProxy subclass can supply stored values
 * in place of the plain fields. HlsMediaPlaylistStorageData keeps these objects in its segments
 * list and takes the playlist length from the last one.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmObject;
import io.realm.d1;
import io.realm.internal.RealmObjectProxy;

public class HlsMediaPlaylistSegmentStorageData
  extends RealmObject
  implements d1 {
  
  private long byterangeLength;
  private long byterangeOffset;
  private long durationUs;
  private String encryptionIV;
  private String encryptionKeyUri;
  private boolean isEncrypted;
  private int relativeDiscontinuitySequence;
  /**
   * Start time relative to the playlist start. The playlist adds it to durationUs of its last
   * segment: a start of 20,000,000 plus a duration of 6,000,000 gives a playlist of 26,000,000 µs.
   */
  private long relativeStartTimeUs;
  private String url;
  /**
   * Primary key: each stored segment needs its own uuid, because Realm keeps one object per key
   * value in a table.
   */
  @io.realm.annotations.PrimaryKey
  private String uuid;
  
  public HlsMediaPlaylistSegmentStorageData() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy)this).realm$injectObjectContext();
    }
  }
  
  public HlsMediaPlaylistSegmentStorageData(
    String uuid, String url, long durationUs, int relativeDiscontinuitySequence, long relativeStartTimeUs, boolean isEncrypted, String encryptionKeyUri,
    String encryptionIV, long byterangeOffset, long byterangeLength) {
    // Context injection has to run before the realmSet$ calls below, so that a proxy has its
    // context when those setters run.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy)this).realm$injectObjectContext();
    }
    realmSet$uuid(uuid);
    realmSet$url(url);
    realmSet$durationUs(durationUs);
    realmSet$relativeDiscontinuitySequence(relativeDiscontinuitySequence);
    realmSet$relativeStartTimeUs(relativeStartTimeUs);
    realmSet$isEncrypted(isEncrypted);
    realmSet$encryptionKeyUri(encryptionKeyUri);
    realmSet$encryptionIV(encryptionIV);
    realmSet$byterangeOffset(byterangeOffset);
    realmSet$byterangeLength(byterangeLength);
  }
  
  public long getByterangeLength() {
    return realmGet$byterangeLength();
  }
  
  public long getByterangeOffset() {
    return realmGet$byterangeOffset();
  }
  
  public long getDurationUs() {
    return realmGet$durationUs();
  }
  
  public String getEncryptionIV() {
    return realmGet$encryptionIV();
  }
  
  public String getEncryptionKeyUri() {
    return realmGet$encryptionKeyUri();
  }
  
  public int getRelativeDiscontinuitySequence() {
    return realmGet$relativeDiscontinuitySequence();
  }
  
  public long getRelativeStartTimeUs() {
    return realmGet$relativeStartTimeUs();
  }
  
  public String getUrl() {
    return realmGet$url();
  }
  
  public String getUuid() {
    return realmGet$uuid();
  }
  
  /**
   * Named as a boolean getter rather than getIsEncrypted. The flag is returned as stored, with no
   * link to whether encryptionKeyUri or encryptionIV are set.
   */
  public boolean isEncrypted() {
    return realmGet$isEncrypted();
  }
  
  /**
   * These realmGet$/realmSet$ methods touch only the plain fields. The public getters and setUuid
   * call them instead of the fields, so a Realm proxy can override them.
   */
  public long realmGet$byterangeLength() {
    return this.byterangeLength;
  }
  
  public long realmGet$byterangeOffset() {
    return this.byterangeOffset;
  }
  
  public long realmGet$durationUs() {
    return this.durationUs;
  }
  
  public String realmGet$encryptionIV() {
    return this.encryptionIV;
  }
  
  public String realmGet$encryptionKeyUri() {
    return this.encryptionKeyUri;
  }
  
  public boolean realmGet$isEncrypted() {
    return this.isEncrypted;
  }
  
  public int realmGet$relativeDiscontinuitySequence() {
    return this.relativeDiscontinuitySequence;
  }
  
  public long realmGet$relativeStartTimeUs() {
    return this.relativeStartTimeUs;
  }
  
  public String realmGet$url() {
    return this.url;
  }
  
  public String realmGet$uuid() {
    return this.uuid;
  }
  
  public void realmSet$byterangeLength(long byterangeLength) {
    this.byterangeLength = byterangeLength;
  }
  
  public void realmSet$byterangeOffset(long byterangeOffset) {
    this.byterangeOffset = byterangeOffset;
  }
  
  public void realmSet$durationUs(long durationUs) {
    this.durationUs = durationUs;
  }
  
  public void realmSet$encryptionIV(String encryptionIV) {
    this.encryptionIV = encryptionIV;
  }
  
  public void realmSet$encryptionKeyUri(String encryptionKeyUri) {
    this.encryptionKeyUri = encryptionKeyUri;
  }
  
  public void realmSet$isEncrypted(boolean isEncrypted) {
    this.isEncrypted = isEncrypted;
  }
  
  public void realmSet$relativeDiscontinuitySequence(int relativeDiscontinuitySequence) {
    this.relativeDiscontinuitySequence = relativeDiscontinuitySequence;
  }
  
  public void realmSet$relativeStartTimeUs(long relativeStartTimeUs) {
    this.relativeStartTimeUs = relativeStartTimeUs;
  }
  
  public void realmSet$url(String url) {
    this.url = url;
  }
  
  public void realmSet$uuid(String uuid) {
    this.uuid = uuid;
  }
  
  /**
   * The only setter besides the realmSet$ methods; every other value is fixed by the constructor
   * unless realmSet$ is called directly.
   */
  public void setUuid(String uuid) {
    realmSet$uuid(uuid);
  }
}
