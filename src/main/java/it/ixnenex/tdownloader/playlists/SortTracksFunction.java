/*
 * Rx mapping function, shared through INSTANCE, that casts its input to a raw ArrayList, passes it
 * to TrackListSorter.sortTracks and returns that same list object; input of any other type throws
 * ClassCastException.
 */
package it.ixnenex.tdownloader.playlists;

import io.reactivex.functions.Function;

import java.util.ArrayList;

public final class SortTracksFunction implements Function<Object, Object> {
    public static final SortTracksFunction INSTANCE = new SortTracksFunction();

    private SortTracksFunction() {
    }

    @Override
    public final Object apply(Object value) throws Exception {
        ArrayList list = (ArrayList) value;
        TrackListSorter.sortTracks(list);
        return list;
    }
}
