package it.ixnenex.downloader;

import java.io.IOException;

/**
 * Thrown when an IOException is cause by the http response.
 */
public class HttpIOException extends IOException {

    /**
     * Constructs a new {@code HttpIOException} with an exception as cause.
     *
     * @param cause original exception.
     */
    public HttpIOException(IOException cause) {
        // As an IOException subtype, catch it before any general IOException handler.
        super(cause);
    }
}
