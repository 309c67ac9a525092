/*
 * Parses a Content-Range style header value into its first byte, last byte and optional total
 * length, returning null instead of throwing when the text does not have that shape.
 */
package it.ixnenex.downloader.m;

/**
 * A content range is the way of specifying a certain range in a file
 */
public class ContentRange {
    public final long start;
    public final long end;
    public final Long totalLength;

    /**
     * start and end are unboxed into primitive fields, so both must be non-null; only totalLength
     * may be null.
     */
    public ContentRange(Long start, Long end, Long totalLength) {
        this.start = start;
        this.end = end;
        this.totalLength = totalLength;
    }

    public static ContentRange parse(String rangeStr) {

        if (rangeStr == null) {
            return null;
        }

        try {
            // The unit word before the space is not checked. For "bytes 0-499/1234" the splits
            // give start 0, end 499 and total 1234; a total of "*" becomes null.
            String[] splitRange = rangeStr.split(" ");
            if (splitRange.length != 2) return null;
            splitRange = splitRange[1].split("-");
            if (splitRange.length != 2) return null;
            Long start = Long.valueOf(splitRange[0]);
            splitRange = splitRange[1].split("/");
            if (splitRange.length != 2) return null;
            Long end = Long.valueOf(splitRange[0]);
            Long totalLength;
            if (!"*".equals(splitRange[1])) {
                totalLength = Long.valueOf(splitRange[1]);
            } else {
                totalLength = null;
            }
            return new ContentRange(start, end, totalLength);
        } catch (NumberFormatException nfe) {
            return null;
        }

    }
}
