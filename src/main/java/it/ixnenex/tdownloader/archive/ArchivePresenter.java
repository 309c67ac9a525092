/*
 * Drives an account list screen. loadAccounts runs the list task one load at a time and hands the
 * entries, or a load error, to the view. syncAccount runs the info task for one account, sets the
 * entry's error flags from the outcome, then tells the view the result at the given position. The
 * callbacks share two pieces of state: the loading flag and the per-account syncing map. Detaching
 * without retain cancels both tasks, while deleteFile and resetAccount call application-wide
 * singletons directly.
 */
package it.ixnenex.tdownloader.archive;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.functions.BiConsumer;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.archive.cloudaccount.CloudAccountInfoTask;
import it.ixnenex.tdownloader.archive.cloudaccount.CloudAccountListTask;
import it.ixnenex.tdownloader.model.CloudAccountResumeEntry;
import it.ixnenex.transfer.CloudAccountManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads the account list with the first task and syncs single accounts with the second. The view
 * may be detached, so every callback checks getView() for null.
 */
public class ArchivePresenter extends MvpBasePresenter<ArchiveView> {

    private CloudAccountListTask firstTask;
    private CloudAccountInfoTask secondTask;

    /**
     * Keyed by account id; true while that account's sync is running, and set back to false in the
     * callback whatever the outcome.
     */
    private HashMap<String, Boolean> syncingAccounts;
    /**
     * Blocks overlapping list loads; it is cleared at the start of the load callback.
     */
    private boolean loading;

    public ArchivePresenter(CloudAccountListTask firstTask, CloudAccountInfoTask secondTask) {
        this.firstTask = firstTask;
        this.secondTask = secondTask;
        syncingAccounts = new HashMap<>();
    }

    @Override
    public void detachView(boolean retain) {
        super.detachView(retain);

        // With retain true the tasks are left running, and their callbacks reach whichever view
        // getView() returns at that time.
        if (!retain) {
            // The null checks let a presenter built with null tasks detach without failing.
            if (firstTask != null)
                firstTask.cancel();
            if (secondTask != null)
                secondTask.cancel();
        }
    }

    /**
     * Only reports the given string to the analytics tracker obtained from the application
     * context.
     */
    public void deleteFile(String file) {
        AnalyticsTracker.getInstance(TDownloadedApplication.getInstance().getApplicationContext()).logNewCloudAccountCreation(file);
    }

    public void loadAccounts() {

        // A call made while a load is running starts nothing and only hides the progress
        // indicator.
        if (!loading) {
            if (getView() != null)
                getView().showProgress();

            // Set before execute: if the task called back at once, setting it afterwards would
            // leave it stuck at true and block every later load.
            loading = true;
            firstTask
                    .execute(new BiConsumer<ArrayList<CloudAccountResumeEntry>, Throwable>() {
                        @Override
                        public void accept(ArrayList<CloudAccountResumeEntry> cloudAccountResumeEntries, Throwable throwable) throws Exception {

                            // Cleared first, on success and on error alike, so the next
                            // loadAccounts call can start a new load.
                            loading = false;

                            if (getView() != null)
                                getView().hideProgress();

                            if (throwable != null) {
                                if (getView() != null)
                                    getView().showLoadError();
                            } else {
                                if (getView() != null)
                                    getView().showAccounts(cloudAccountResumeEntries);
                            }
                        }
                    });
        } else {

            if (getView() != null)
                getView().hideProgress();

        }
    }


    /**
     * Removes the entry's cloud account through the account manager singleton; no view callback
     * follows here.
     */
    public void resetAccount(final CloudAccountResumeEntry entry, final int position) {
        CloudAccountManager.getInstance(TDownloadedApplication.getInstance().getApplicationContext())
                .deleteAccount(entry.getCloudAccount());
    }


    public void syncAccount(final CloudAccountResumeEntry entry, final int position) {

        // Each account key (getCloudAccount().getAccountId()) gets a flag. A call for an account that is
        // already syncing returns at once.
        if (syncingAccounts.containsKey(entry.getCloudAccount().getAccountId()) && syncingAccounts.get(entry.getCloudAccount().getAccountId()))
            return;

        // Marked before the task runs, so a repeat call during this sync hits the early return
        // above.
        syncingAccounts.put(entry.getCloudAccount().getAccountId(), true);

        // The entry itself is the task input; the callback updates and hands that same entry to
        // the view and does not read the result argument.
        secondTask.execute(new BiConsumer<CloudAccountResumeEntry, Throwable>() {
            @Override
            public void accept(CloudAccountResumeEntry result, Throwable throwable) throws Exception {

                // Cleared before either branch, so the account can be synced again after an error
                // as well.
                syncingAccounts.put(entry.getCloudAccount().getAccountId(), false);

                if (throwable != null) {
                    // a sign-in the provider still refuses after the token refresh (401) needs the
                    // account linked again; any other error can be retried
                    if (throwable instanceof retrofit2.HttpException && ((retrofit2.HttpException) throwable).code() == 401)
                        entry.setAccountMustReconfigured(true);
                    else
                        entry.setLastSynkInError(true);
                    if (getView() != null)
                        getView().onAccountSyncError(entry, position);
                } else {
                    // A successful sync clears both error flags, so an entry that earlier failed
                    // or needed relinking no longer carries either mark.
                    entry.setLastSynkInError(false);
                    entry.setAccountMustReconfigured(false);
                    if (getView() != null)
                        getView().onAccountSynced(entry, position);
                }
            }
        }, entry);
    }
}
