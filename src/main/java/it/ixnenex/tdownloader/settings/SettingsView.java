package it.ixnenex.tdownloader.settings;

import e.d.a.a.c_2;

import it.ixnenex.tdownloader.model.ReferralData;

/**
 * Callbacks SettingsPresenter calls on the main thread.
 */
public interface SettingsView extends c_2 {

    void showCookiesResetDone();

    void showOperationError();

    void showHistoryResetDone();

    void showDatabaseResetDone();

    void showReferralCount(Integer count);

    void showReferralCountError();

    void showReferralData(ReferralData referralData);
}
