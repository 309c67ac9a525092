package it.ixnenex.downloader;

import java.io.IOException;

/**
 * Thrown when an IOException is cause by the destination.
 */
public class DestinationIOException extends IOException {

    /**
     * Constructs a new {@code DestinationIOException} with an exception as cause.
     *
     * @param cause original exception.
     */
    public DestinationIOException(IOException cause) {
        // As an IOException subtype, catch it before any general IOException handler.
        super(cause);
    }
}
