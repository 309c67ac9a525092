/*
 * Orders items by their model's last-modified time with Long.compare, which never overflows the
 * way subtracting two longs can. Equal times compare as 0, so a stable sort keeps those items in
 * their earlier order.
 */
package it.ixnenex.tdownloader.download2;

import it.ixnenex.tdownloader.archive.FileArchiveItem;

import java.util.Comparator;

/**
 * File list ordered by date, oldest first.
 */
class DateAscComparator implements Comparator<FileArchiveItem> {

    @Override
    public int compare(FileArchiveItem o1, FileArchiveItem o2) {
        return Long.compare(o1.getModel().getLastModified(), o2.getModel().getLastModified());
    }
}
