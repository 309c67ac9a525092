/*
 * Orders archive items by their model's last-modified value, oldest first, comparing the two
 * values as Date objects.
 */
package it.ixnenex.tdownloader.download2;

import it.ixnenex.tdownloader.archive.FileArchiveItem;

import java.util.Comparator;
import java.util.Date;

class ModifiedAscComparator implements Comparator<FileArchiveItem> {

    @Override
    public int compare(FileArchiveItem o1, FileArchiveItem o2) {
        return new Date(o1.getModel().getLastModified()).compareTo(new Date(o2.getModel().getLastModified()));
    }
}
