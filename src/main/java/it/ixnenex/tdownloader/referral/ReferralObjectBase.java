package it.ixnenex.tdownloader.referral;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

/**
 * Adds no members. It only fixes the type parameter of a to Object.
 */
class ReferralObjectBase extends MvpBasePresenter<Object> {
}
