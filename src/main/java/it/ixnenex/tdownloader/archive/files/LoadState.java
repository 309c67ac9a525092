/*
 * Load outcome: not yet set, loaded, or failed with an error.
 */
package it.ixnenex.tdownloader.archive.files;

public enum LoadState {
    NOSET,
    LOADED,
    ERROR
}
