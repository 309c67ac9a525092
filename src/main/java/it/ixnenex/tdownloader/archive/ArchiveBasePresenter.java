package it.ixnenex.tdownloader.archive;

import e.d.a.a.a;

/**
 * Adds nothing of its own and stays typed to the ArchiveView3 view.
 */
public class ArchiveBasePresenter extends a<ArchiveView3> {

}
