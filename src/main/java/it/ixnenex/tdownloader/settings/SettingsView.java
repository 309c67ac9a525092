/*
 * Callbacks SettingsPresenter uses to report to the settings screen: finished cookie, history and
 * database resets, a generic error, and referral figures.
 */
package it.ixnenex.tdownloader.settings;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.tdownloader.model.ReferralData;

public interface SettingsView extends MvpView {

    void showCookiesResetDone();

    void showOperationError();

    void showHistoryResetDone();

    void showDatabaseResetDone();

    void showReferralCount(Integer count);

    void showReferralCountError();

    void showReferralData(ReferralData referralData);
}
