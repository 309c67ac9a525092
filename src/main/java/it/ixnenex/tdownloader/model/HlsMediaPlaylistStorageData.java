/*
 * Persists a parsed HLS media playlist as a Realm object: its header values, an ordered RealmList
 * of HlsMediaPlaylistSegmentStorageData segments and an optional initialization segment. The
 * constructor and updateInfoPlaylistAndSegment both write every value through the realmSet$
 * methods and set type to 1. Both derive durationUs from the last segment as its
 * relativeStartTimeUs plus durationUs. Both then turn a negative startOffsetUs into a position
 * counted from that new duration, so the duration must be set first. updateInfoPlaylistAndSegment
 * copies header values from a MediaPlaylist and swaps in a new segment list, keeping uuid and
 * initializationSegment.
 */
package it.ixnenex.tdownloader.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.f1;
import io.realm.internal.RealmObjectProxy;

import it.ixnenex.downloader.m3u8parser.MediaPlaylist;

public class HlsMediaPlaylistStorageData
  extends RealmObject
  implements f1 {
  /**
   * The fields are public, but the methods here read and write them only through
   * realmGet$/realmSet$, which a RealmObjectProxy can override. Touching the fields directly
   * bypasses that path.
   */
  public String baseUri;
  public int discontinuitySequence;
  /**
   * Never passed in: it is always computed from the last segment, or 0 for an empty list.
   */
  public long durationUs;
  public boolean hasDiscontinuitySequence;
  public boolean hasEndTag;
  public boolean hasProgramDateTime;
  public HlsMediaPlaylistSegmentStorageData initializationSegment;
  public int mediaSequence;
  public int playlistType;
  public RealmList<HlsMediaPlaylistSegmentStorageData> segments;
  public long startOffsetUs;
  public long startTimeUs;
  public long targetDurationUs;
  public int type;
  /**
   * A protected primary key with no accessor other than realmGet$uuid and realmSet$uuid.
   */
  @io.realm.annotations.PrimaryKey
  protected String uuid;
  public int version;
  
  public HlsMediaPlaylistStorageData() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy)this).realm$injectObjectContext();
    }
  }
  
  /**
   * segments must not be null, because isEmpty() is called on it. startOffsetUs may be negative or
   * -9223372036854775807; the last statement handles both cases. There is no durationUs parameter.
   */
  public HlsMediaPlaylistStorageData(String uuid, int playlistType, String baseUri, long startOffsetUs, long startTimeUs, boolean hasDiscontinuitySequence, int discontinuitySequence,
    int mediaSequence, int version, long targetDurationUs, boolean hasEndTag, boolean hasProgramDateTime, HlsMediaPlaylistSegmentStorageData initializationSegment,
    RealmList<HlsMediaPlaylistSegmentStorageData> segments) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy)this).realm$injectObjectContext();
    }
    realmSet$uuid(uuid);
    // type is always 1, whatever arguments are passed.
    realmSet$type(1);
    realmSet$baseUri(baseUri);
    realmSet$playlistType(playlistType);
    realmSet$startTimeUs(startTimeUs);
    realmSet$hasDiscontinuitySequence(hasDiscontinuitySequence);
    realmSet$discontinuitySequence(discontinuitySequence);
    realmSet$mediaSequence(mediaSequence);
    realmSet$version(version);
    realmSet$targetDurationUs(targetDurationUs);
    realmSet$hasEndTag(hasEndTag);
    realmSet$hasProgramDateTime(hasProgramDateTime);
    realmSet$initializationSegment(initializationSegment);
    realmSet$segments(segments);
    // Only the last element is read, so segments must be in start-time order for the duration to
    // cover them all. Example: last start 20,000,000 and duration 6,000,000 give durationUs
    // 26,000,000. Then a startOffsetUs of -5,000,000 becomes 21,000,000, 7,000,000 stays
    // 7,000,000, and -9223372036854775807 is kept as is.
    if (!segments.isEmpty()) {
      HlsMediaPlaylistSegmentStorageData lastSegment = segments.get(segments.size() - 1);
      realmSet$durationUs(lastSegment.getRelativeStartTimeUs() + lastSegment.getDurationUs());
    } else {
      realmSet$durationUs(0L);
    }
    // A negative offset is counted back from the end of the playlist
    realmSet$startOffsetUs(startOffsetUs != -9223372036854775807L ? startOffsetUs >= 0L ? startOffsetUs : realmGet$durationUs() + startOffsetUs : -9223372036854775807L);
  }
  
  public String realmGet$baseUri() {
    return this.baseUri;
  }
  
  public int realmGet$discontinuitySequence() {
    return this.discontinuitySequence;
  }
  
  public long realmGet$durationUs() {
    return this.durationUs;
  }
  
  public boolean realmGet$hasDiscontinuitySequence() {
    return this.hasDiscontinuitySequence;
  }
  
  public boolean realmGet$hasEndTag() {
    return this.hasEndTag;
  }
  
  public boolean realmGet$hasProgramDateTime() {
    return this.hasProgramDateTime;
  }
  
  public HlsMediaPlaylistSegmentStorageData realmGet$initializationSegment() {
    return this.initializationSegment;
  }
  
  public int realmGet$mediaSequence() {
    return this.mediaSequence;
  }
  
  public int realmGet$playlistType() {
    return this.playlistType;
  }
  
  public RealmList realmGet$segments() {
    return this.segments;
  }
  
  public long realmGet$startOffsetUs() {
    return this.startOffsetUs;
  }
  
  public long realmGet$startTimeUs() {
    return this.startTimeUs;
  }
  
  public long realmGet$targetDurationUs() {
    return this.targetDurationUs;
  }
  
  public int realmGet$type() {
    return this.type;
  }
  
  public String realmGet$uuid() {
    return this.uuid;
  }
  
  public int realmGet$version() {
    return this.version;
  }
  
  public void realmSet$baseUri(String baseUri) {
    this.baseUri = baseUri;
  }
  
  public void realmSet$discontinuitySequence(int discontinuitySequence) {
    this.discontinuitySequence = discontinuitySequence;
  }
  
  public void realmSet$durationUs(long durationUs) {
    this.durationUs = durationUs;
  }
  
  public void realmSet$hasDiscontinuitySequence(boolean hasDiscontinuitySequence) {
    this.hasDiscontinuitySequence = hasDiscontinuitySequence;
  }
  
  public void realmSet$hasEndTag(boolean hasEndTag) {
    this.hasEndTag = hasEndTag;
  }
  
  public void realmSet$hasProgramDateTime(boolean hasProgramDateTime) {
    this.hasProgramDateTime = hasProgramDateTime;
  }
  
  public void realmSet$initializationSegment(HlsMediaPlaylistSegmentStorageData initializationSegment) {
    this.initializationSegment = initializationSegment;
  }
  
  public void realmSet$mediaSequence(int mediaSequence) {
    this.mediaSequence = mediaSequence;
  }
  
  public void realmSet$playlistType(int playlistType) {
    this.playlistType = playlistType;
  }
  
  public void realmSet$segments(RealmList segments) {
    this.segments = segments;
  }
  
  public void realmSet$startOffsetUs(long startOffsetUs) {
    this.startOffsetUs = startOffsetUs;
  }
  
  public void realmSet$startTimeUs(long startTimeUs) {
    this.startTimeUs = startTimeUs;
  }
  
  public void realmSet$targetDurationUs(long targetDurationUs) {
    this.targetDurationUs = targetDurationUs;
  }
  
  public void realmSet$type(int type) {
    this.type = type;
  }
  
  public void realmSet$uuid(String uuid) {
    this.uuid = uuid;
  }
  
  public void realmSet$version(int version) {
    this.version = version;
  }
  
  /**
   * Changes this object in place. If it is Realm-managed, the caller must hold an open write
   * transaction, since Realm only allows changes to managed objects inside one.
   */
  public void updateInfoPlaylistAndSegment(MediaPlaylist newMediaPlaylist, RealmList<HlsMediaPlaylistSegmentStorageData> newSegments) {
    realmSet$type(1);
    realmSet$baseUri(newMediaPlaylist.baseUri);
    realmSet$playlistType(newMediaPlaylist.playlistType);
    realmSet$startTimeUs(newMediaPlaylist.startTimeUs);
    realmSet$hasDiscontinuitySequence(newMediaPlaylist.hasDiscontinuitySequence);
    realmSet$discontinuitySequence(newMediaPlaylist.discontinuitySequence);
    realmSet$mediaSequence(newMediaPlaylist.mediaSequence);
    realmSet$version(newMediaPlaylist.version);
    realmSet$targetDurationUs(newMediaPlaylist.targetDurationUs);
    realmSet$hasEndTag(newMediaPlaylist.hasEndTag);
    realmSet$hasProgramDateTime(newMediaPlaylist.hasProgramDateTime);
    // The previous list is replaced as a whole, not merged; this method deletes no segment
    // objects.
    realmSet$segments(newSegments);
    // newSegments must not be null. The duration is recomputed here, before the start offset
    // below, because the offset depends on it.
    if (!newSegments.isEmpty()) {
      HlsMediaPlaylistSegmentStorageData lastSegment = newSegments.get(newSegments.size() - 1);
      realmSet$durationUs(lastSegment.getRelativeStartTimeUs() + lastSegment.getDurationUs());
    } else {
      realmSet$durationUs(0L);
    }
    // Works on the stored offset, not on a new input. An offset already made non-negative stays as
    // it is. An offset still negative gets the new duration added: with an empty first list,
    // -5,000,000 stays -5,000,000, then an update with duration 40,000,000 gives 35,000,000.
    realmSet$startOffsetUs(realmGet$startOffsetUs() != -9223372036854775807L ? realmGet$startOffsetUs() >= 0L ? realmGet$startOffsetUs() : realmGet$durationUs() + realmGet$startOffsetUs() : -9223372036854775807L);
  }
}
