package it.ixnenex.downloader;

import java.io.IOException;

/**
 * Thrown when insufficient space is available.
 */
public class InsufficientSpaceException extends IOException {
    /**
     * Constructs a new {@code InsufficientSpaceException} with the specified detail message.
     *
     * @param message the detail message.
     */
    public InsufficientSpaceException(String message) {
        // An IOException subtype thrown from Destination.reserveSpace when the space check fails.
        super(message);
    }
}
