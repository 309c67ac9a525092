/*
 * Checked exception that carries a message and, optionally, a cause; it is passed to
 * onPlayerError.
 */
package com.calterio.exceptions;

/**
 * An error of the VAST player: a message and, when it came from one, the cause.
 */
public class MTKError extends Exception {

    public MTKError(String message, Throwable cause) {
        // cause may be null, as it is for media errors.
        super(message, cause);
    }
}
