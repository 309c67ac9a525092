/*
 * Loads the stored cloud accounts off the main thread, sorts them by a display label and hands
 * them to the attached view. loadAccounts uses the loading flag to block overlapping loads and
 * asks the view to show progress. It then runs getAccounts and the sort on the computation
 * scheduler and delivers the result on the main-thread scheduler. Both callbacks clear loading and
 * hide progress, but only the success callback passes the list to showAccounts. Each view call is
 * skipped while getView() returns null, which Mosby does once the view has detached.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.session.CloudServiceSession;

import java.util.Collections;
import java.util.Comparator;

class CloudAccountsPresenter extends MvpBasePresenter<CloudAccountsView> {

    /**
     * Taken once in the constructor from the application-context singleton and reused by every
     * load.
     */
    private CloudAccountManager accountRepository;
    /**
     * Set to true when a load starts and cleared only when that load succeeds or fails.
     */
    private boolean loading;

    public CloudAccountsPresenter() {
        this.accountRepository = CloudAccountManager.getInstance(TDownloadedApplication.getInstance().getApplicationContext());
    }

    /**
     * Maps a code to a label: 1, 2 and 3 each read a string resource, and any other value yields
     * an empty string, which sorts ahead of every non-empty label.
     */
    private String getProviderName(int accountType) {
        String toReturn = "";
        switch (accountType) {
            case 1: {
                toReturn = TDownloadedApplication.getInstance().getApplicationContext().getString(R.string.dropbox_label);
                break;
            }
            case 2: {
                toReturn = TDownloadedApplication.getInstance().getApplicationContext().getString(R.string.onedrive_label);
                break;
            }
            case 3: {
                toReturn = TDownloadedApplication.getInstance().getApplicationContext().getString(R.string.google_drive_long_label);
                break;
            }
        }
        return toReturn;
    }

    public void loadAccounts() {
        // A call made while a load is running is ignored. loading is reset only in the callbacks
        // passed to A below.
        if (loading)
            return;

        loading = true;
        if (getView() != null)
            getView().showLoading();

        accountRepository.getAccounts()
                .map(infoAccounts -> {
                    // Each session's getStatus() value goes through getProviderName, and the two
                    // labels are compared lowercased, so labels "b" and "A" sort as "A", "b".
                    // Collections.sort is stable, so sessions with equal labels keep the order
                    // getAccounts gave them.
                    Collections.sort(infoAccounts, new Comparator<CloudServiceSession>() {
                        @Override
                        public int compare(CloudServiceSession o1, CloudServiceSession o2) {
                            String firstAccount = getProviderName(o1.getStatus());
                            String secondAccount = getProviderName(o2.getStatus());
                            return firstAccount.toLowerCase().compareTo(secondAccount.toLowerCase());
                        }
                    });
                    // The sort works in place, so the same list object goes on to the subscriber.
                    return infoAccounts;
                })
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(infoAccounts -> {
                    loading = false;

                    if (getView() != null) {
                        getView().hideLoading();
                        getView().showAccounts(infoAccounts);
                    }
                }, throwable -> {
                    loading = false;

                    if (getView() != null)
                        getView().hideLoading();
                });
    }
}
