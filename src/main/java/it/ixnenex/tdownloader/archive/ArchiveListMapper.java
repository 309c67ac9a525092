/*
 * Stateless RxJava Function, shared through one singleton instance, that hands the incoming
 * ArrayList to a presenter helper and returns that same list object rather than a new one.
 */
package it.ixnenex.tdownloader.archive;

import io.reactivex.functions.Function;

import java.util.ArrayList;

public final class ArchiveListMapper implements Function {

    public static final ArchiveListMapper INSTANCE = new ArchiveListMapper();

    private ArchiveListMapper() {
    }

    @Override
    public Object apply(Object obj) throws Exception {
        ArrayList list = (ArrayList) obj;
        ArchivePresenter3.access$28800(list);
        return list;
    }
}
