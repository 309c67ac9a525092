/*
 * Comparator that sorts archive items by their file name in descending order, with case ignored.
 */
package it.ixnenex.tdownloader.download2;

import it.ixnenex.tdownloader.archive.FileArchiveItem;

import java.util.Comparator;

/**
 * File list ordered by name, Z to A, ignoring case.
 */
class NameDescComparator implements Comparator<FileArchiveItem> {

    @Override
    public int compare(FileArchiveItem o1, FileArchiveItem o2) {
        // The arguments are swapped against the ascending comparator, which reverses the order:
        // "Banana" comes before "apple".
        return o2.getModel().getNameFile().compareToIgnoreCase(o1.getModel().getNameFile());
    }
}
