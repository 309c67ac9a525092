/*
 * Singleton RxJava Function that sorts an ArrayList of archive entries in place with
 * ArchivePresenter.sort and returns that same list.
 */
package it.ixnenex.tdownloader.archive;

import io.reactivex.functions.Function;

import java.util.ArrayList;

public final class ArchiveListSorter implements Function {

    public static final ArchiveListSorter INSTANCE = new ArchiveListSorter();

    private ArchiveListSorter() {
    }

    @Override
    public final Object apply(Object it) throws Exception {

        // Any input that isn't an ArrayList fails this cast with ClassCastException.
        final ArrayList list = (ArrayList<ArchiveEntry>) it;
        ArchivePresenter.sort(list);
        return list;
    }
}
