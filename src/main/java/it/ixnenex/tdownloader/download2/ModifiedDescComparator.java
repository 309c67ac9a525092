package it.ixnenex.tdownloader.download2;

import it.ixnenex.tdownloader.archive.FileArchiveItem;

import java.util.Comparator;
import java.util.Date;

//File list ordered by last modified date, newest first
class ModifiedDescComparator implements Comparator<FileArchiveItem> {

    @Override
    public int compare(FileArchiveItem o1, FileArchiveItem o2) {
        // Arguments are swapped, so newer files sort first.
        return new Date(o2.getModel().getLastModified()).compareTo(new Date(o1.getModel().getLastModified()));
    }
}
