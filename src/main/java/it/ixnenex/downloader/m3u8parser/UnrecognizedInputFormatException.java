package it.ixnenex.downloader.m3u8parser;

import android.net.Uri;

/**
 * Thrown if the input format was not recognized.
 */
public class UnrecognizedInputFormatException extends ParserException {

    /**
     * The uri of the unrecognized stream.
     */
    public final Uri uri;

    /**
     * Keeps the stream's uri so that handlers can report which input failed.
     */
    public UnrecognizedInputFormatException(String message, Uri uri) {
        super(message);
        this.uri = uri;
    }
}
