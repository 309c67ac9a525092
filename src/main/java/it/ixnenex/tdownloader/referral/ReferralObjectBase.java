package it.ixnenex.tdownloader.referral;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

/**
 * Adds no members. It only fixes the type parameter to MvpView.
 */
class ReferralObjectBase extends MvpBasePresenter<com.hannesdorfmann.mosby3.mvp.MvpView> {
}
