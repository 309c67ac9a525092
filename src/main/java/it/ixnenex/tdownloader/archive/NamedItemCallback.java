/*
 * Callback that reports a named action on a file at a list position.
 */
package it.ixnenex.tdownloader.archive;

public interface NamedItemCallback {
    void onNamedItemAction(String file, int position, ArchiveEntry entry, String action);
}
