/*
 * Orders track items by the name of their local file, ignoring case.
 */
package it.ixnenex.tdownloader.playlists;

import java.util.Comparator;

class FileNameComparator implements Comparator<PlaylistTrackItem> {

    /**
     * The presenter argument is neither stored nor used.
     */
    FileNameComparator(LocalTracksPresenter presenter) {
    }

    @Override
    public int compare(PlaylistTrackItem item, PlaylistTrackItem item1) {
        // Both items must have a local file; names are lower-cased before comparing, so "A.mp3"
        // sorts before "b.mp3".
        String filen = item.getLocalFile().getNameFile().toLowerCase();
        String filen1 = item1.getLocalFile().getNameFile().toLowerCase();
        return filen.compareTo(filen1);
    }
}
