/*
 * Comparator that sorts archive items by their file name in ascending order, with case ignored.
 */
package it.ixnenex.tdownloader.download2;

import it.ixnenex.tdownloader.archive.FileArchiveItem;

import java.util.Comparator;

/**
 * File list ordered by name, A to Z, ignoring case.
 */
class NameAscComparator implements Comparator<FileArchiveItem> {

    @Override
    public int compare(FileArchiveItem o1, FileArchiveItem o2) {
        // compareToIgnoreCase folds case character by character, so "apple" sorts before "Banana";
        // a null name throws NullPointerException.
        return o1.getModel().getNameFile().compareToIgnoreCase(o2.getModel().getNameFile());
    }
}
