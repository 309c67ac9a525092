/*
 * Presenter with no behaviour beyond the base class, for views that still need one.
 */
package it.ixnenex.tdownloader.archive;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

public class EmptyArchivePresenter extends MvpBasePresenter<com.hannesdorfmann.mosby3.mvp.MvpView> {

    public EmptyArchivePresenter() {
    }
}
