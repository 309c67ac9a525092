package it.ixnenex.tdownloader.archive;

import e.d.a.a.c_2;

import it.ixnenex.tdownloader.model.CloudAccountResumeEntry;

import java.util.ArrayList;

/**
 * Callbacks for ArchivePresenter. Each position is the value given to syncAccount.
 */
public interface ArchiveView extends c_2 {


    void showAccounts(ArrayList<CloudAccountResumeEntry> accounts);

    void showProgress();

    void onAccountSynced(CloudAccountResumeEntry entry, int position);

    void onAccountSyncError(CloudAccountResumeEntry entry, int position);

    void hideProgress();

    void showLoadError();

}
