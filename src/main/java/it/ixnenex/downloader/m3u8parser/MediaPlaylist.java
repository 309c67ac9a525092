/*
 * Immutable result of PlaylistParser.parseMedia: every field is public final and set once in the
 * constructor, and the segment list is exposed read-only.
 */
package it.ixnenex.downloader.m3u8parser;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A media playlist: the segments to download, with their duration, encryption and byte range.
 */
public final class MediaPlaylist extends Playlist {

    /**
     * PlaylistParser sets this to 1 for VOD, 2 for EVENT and 0 otherwise.
     */
    public final int playlistType;
    public final String baseUri;
    public final long startOffsetUs;
    /**
     * PlaylistParser.parseMedia passes 0 here.
     */
    public final long startTimeUs;
    public final boolean hasDiscontinuitySequence;
    public final int discontinuitySequence;
    public final int mediaSequence;
    public final int version;
    /**
     * Stored in microseconds: PlaylistParser multiplies the tag's seconds by 1,000,000, so 10
     * becomes 10,000,000.
     */
    public final long targetDurationUs;
    public final boolean hasEndTag;
    public final boolean hasProgramDateTime;
    public final PlaylistEntry initSegment;
    public final List<PlaylistEntry> entries;

    public MediaPlaylist(int playlistType, String baseUri, long startOffsetUs, long startTimeUs,
                         boolean hasDiscontinuitySequence, int discontinuitySequence, int mediaSequence,
                         int version, long targetDurationUs, boolean hasEndTag, boolean hasProgramDateTime,
                         PlaylistEntry initSegment, List<PlaylistEntry> segments) {
        // baseUri goes both to Playlist and to this class's own field.
        super(baseUri, 0);
        this.playlistType = playlistType;
        this.baseUri = baseUri;
        this.startOffsetUs = startOffsetUs;
        this.startTimeUs = startTimeUs;
        this.hasDiscontinuitySequence = hasDiscontinuitySequence;
        this.discontinuitySequence = discontinuitySequence;
        this.mediaSequence = mediaSequence;
        this.version = version;
        this.targetDurationUs = targetDurationUs;
        this.hasEndTag = hasEndTag;
        this.hasProgramDateTime = hasProgramDateTime;
        this.initSegment = initSegment;
        // unmodifiableList wraps segments without copying it, so later changes to the caller's
        // list still show through entries.
        this.entries = Collections.unmodifiableList(segments);
    }

    public static final class PlaylistEntry implements Serializable {

        public final String url;
        public final long durationUs;
        /**
         * Counts the #EXT-X-DISCONTINUITY tags seen before this entry; it is not the playlist's
         * absolute discontinuitySequence.
         */
        public final int discontinuitySequence;
        /**
         * The sum of the durations of all earlier entries; for example, entries of 4 s and 6 s put
         * the third entry at 10,000,000 µs.
         */
        public final long relativeStartTimeUs;
        public final boolean encrypted;
        public final String keyUri;
        public final String iv;
        public final long byterangeOffset;
        /**
         * PlaylistParser uses -1 here for no byte range, while byterangeOffset still carries the
         * running value.
         */
        public final long byterangeLength;

        public PlaylistEntry(String url, long durationUs, int relativeDiscontinuitySequence,
                             long relativeStartTimeUs, boolean encrypted, String keyUri, String iv,
                             long byterangeOffset, long byterangeLength) {
            this.url = url;
            this.durationUs = durationUs;
            this.discontinuitySequence = relativeDiscontinuitySequence;
            this.relativeStartTimeUs = relativeStartTimeUs;
            this.encrypted = encrypted;
            this.keyUri = keyUri;
            this.iv = iv;
            this.byterangeOffset = byterangeOffset;
            this.byterangeLength = byterangeLength;
        }
    }
}
