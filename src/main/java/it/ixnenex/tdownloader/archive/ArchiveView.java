/*
 * Callbacks the account presenter drives: progress on and off, the loaded account list or a load
 * error, and per-position sync success or failure.
 */
package it.ixnenex.tdownloader.archive;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.tdownloader.model.CloudAccountResumeEntry;

import java.util.ArrayList;

public interface ArchiveView extends MvpView {


    void showAccounts(ArrayList<CloudAccountResumeEntry> accounts);

    void showProgress();

    void onAccountSynced(CloudAccountResumeEntry entry, int position);

    void onAccountSyncError(CloudAccountResumeEntry entry, int position);

    void hideProgress();

    void showLoadError();

}
