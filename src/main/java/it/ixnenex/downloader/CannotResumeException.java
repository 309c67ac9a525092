package it.ixnenex.downloader;

/**
 * Thrown when a download could not be resumed.
 */
public class CannotResumeException extends Exception {
    /**
     * Constructs a new {@code CannotResumeException} with the specified detail message.
     *
     * @param detailMessage the detail message.
     */
    public CannotResumeException(String detailMessage) {
        // Keeps only a message and no cause, so the details must go in the text.
        super(detailMessage);
    }
}
