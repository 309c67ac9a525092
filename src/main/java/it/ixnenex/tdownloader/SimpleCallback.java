package it.ixnenex.tdownloader;

/**
 * A simple callback.
 */
public interface SimpleCallback {
    /**
     * Signals completion only; it carries no result or error value.
     */
    void onComplete();
}
