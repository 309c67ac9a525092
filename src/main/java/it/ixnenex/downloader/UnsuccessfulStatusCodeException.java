package it.ixnenex.downloader;

/**
 * Thrown when an HTTP response with an unsuccessful status code is received.
 */
public class UnsuccessfulStatusCodeException extends Exception {

    /**
     * Constructs a new {@code UnsuccessfulStatusCodeException} with the specified detail message.
     *
     * @param detailMessage the detail message.
     */
    public UnsuccessfulStatusCodeException(String detailMessage) {
        // A checked exception that is not an IOException, so IOException handlers do not catch it.
        super(detailMessage);
    }
}
