package it.ixnenex.downloader;

/**
 * Thrown when an invalid range has been received from an HTTP response.
 */
public class InvalidContentRangeException extends Exception {

    /**
     * Constructs a new {@code InvalidContentRangeException} with the specified detail message.
     *
     * @param detailMessage the detail message.
     */
    public InvalidContentRangeException(String detailMessage) {
        // A checked exception outside the IOException hierarchy, so it needs its own catch.
        super(detailMessage);
    }
}
