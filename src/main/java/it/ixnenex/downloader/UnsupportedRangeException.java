package it.ixnenex.downloader;

/**
 * Thrown when the server does not support range.
 */
public class UnsupportedRangeException extends Exception {

    /**
     * Constructs a new {@code UnsupportedRangeException} with the specified detail message.
     *
     * @param detailMessage the detail message.
     */
    public UnsupportedRangeException(String detailMessage) {
        // A checked exception outside the IOException hierarchy, so it needs its own catch.
        super(detailMessage);
    }
}
