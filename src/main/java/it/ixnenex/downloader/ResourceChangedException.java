package it.ixnenex.downloader;

/**
 * Thrown when a resource has changed and the download can not be resumed.
 */
public class ResourceChangedException extends Exception {
    /**
     * Constructs a new {@code ResourceChangedException} with the specified detail message.
     *
     * @param detailMessage the detail message.
     */
    public ResourceChangedException(String detailMessage) {
        // A checked exception outside the IOException hierarchy, so it needs its own catch.
        super(detailMessage);
    }

}
