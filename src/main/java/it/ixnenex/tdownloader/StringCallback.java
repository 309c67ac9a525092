package it.ixnenex.tdownloader;

/**
 * A callback with a string value
 */
public interface StringCallback {
    /**
     * Receives the string result; nothing here rules out a null value.
     */
    void onResult(String value);
}
