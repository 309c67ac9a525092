package it.ixnenex.downloader.m3u8parser;

import java.io.IOException;

/**
 * Thrown when an error occurs parsing media data and metadata.
 */
public class ParserException extends IOException {

    /**
     * Extends IOException, so handlers for I/O errors also catch parse failures.
     */
    public ParserException(String message) {
        super(message);
    }

}
