/*
 * Orders playlist groups by name, ignoring case: both names are lowercased and then compared with
 * String.compareTo, so "jazz" sorts before "Rock". A null name throws.
 */
package it.ixnenex.tdownloader.playlists;

import it.ixnenex.tdownloader.model.PlayListGroupEntry;

import java.util.Comparator;

class PlayListNameComparator implements Comparator<PlayListGroupEntry> {

    @Override
    public int compare(PlayListGroupEntry o1, PlayListGroupEntry o2) {

        String s1 = o1.getNamePlayList().toLowerCase();
        String s2 = o2.getNamePlayList().toLowerCase();
        return s1.compareTo(s2);

    }

}
