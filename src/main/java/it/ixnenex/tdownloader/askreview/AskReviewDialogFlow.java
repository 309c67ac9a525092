/*
 * Empty MVP presenter that AskReviewAppViewController creates; it adds no behaviour.
 */
package it.ixnenex.tdownloader.askreview;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

class AskReviewDialogFlow extends MvpBasePresenter<com.hannesdorfmann.mosby3.mvp.MvpView> {

}
