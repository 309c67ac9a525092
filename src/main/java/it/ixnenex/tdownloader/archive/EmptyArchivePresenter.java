package it.ixnenex.tdownloader.archive;

import e.d.a.a.a;

/**
 * Presenter with no behaviour of its own for an untyped view.
 */
public class EmptyArchivePresenter extends a<Object> {

    public EmptyArchivePresenter() {
    }
}
