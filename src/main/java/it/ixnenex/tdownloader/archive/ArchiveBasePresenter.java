/*
 * Mosby presenter bound to ArchiveView3 that adds no behavior to MvpBasePresenter.
 */
package it.ixnenex.tdownloader.archive;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

public class ArchiveBasePresenter extends MvpBasePresenter<ArchiveView3> {

}
