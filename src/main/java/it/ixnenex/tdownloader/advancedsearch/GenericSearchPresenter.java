/*
 * Presenter with no behavior beyond Mosby's MvpBasePresenter, typed to any MvpView.
 */
package it.ixnenex.tdownloader.advancedsearch;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

class GenericSearchPresenter extends MvpBasePresenter<com.hannesdorfmann.mosby3.mvp.MvpView> {
}
