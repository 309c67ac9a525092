/*
 * Rx mapping function, shared through INSTANCE, that casts its input to a raw ArrayList, passes it
 * to TrackListSorter.sortTracksByDate and returns that same list object; input of any other type
 * throws ClassCastException.
 */
package it.ixnenex.tdownloader.playlists;

import io.reactivex.functions.Function;

import java.util.ArrayList;

public final class SortTracksByDateFunction implements Function<Object, Object> {
    public static final SortTracksByDateFunction INSTANCE = new SortTracksByDateFunction();

    private SortTracksByDateFunction() {
    }

    @Override
    public final Object apply(Object it) throws Exception {
        ArrayList list = (ArrayList) it;
        TrackListSorter.sortTracksByDate(list);
        return list;
    }
}
