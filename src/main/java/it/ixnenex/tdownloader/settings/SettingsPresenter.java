/*
 * Carries out the settings screen's actions: clearing WebView cookies, deleting the app's download
 * folders, clearing history, switching mobile-data use and loading referral figures. Asynchronous
 * work runs on the computation scheduler and delivers on the main thread, and each subscription is
 * added to one CompositeDisposable. The mobile-data flag is pushed to three managers and stored
 * under "allow_mobile_data_transfer" in the "tdownloader_preference" store, and
 * isMobileDataAllowed reads it back from there.
 */
package it.ixnenex.tdownloader.settings;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.orhanobut.logger.Logger;

import io.reactivex.Single;

import it.ixnenex.CrashReporter;
import it.ixnenex.ReferralManager;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.historybrowser.HistoryRepository;
import it.ixnenex.tdownloader.model.ReferralData;

import java.io.File;

/**
 * Handles settings actions off the main thread and reports back to the view. Every callback checks
 * getView() for null, because the view may be detached by then.
 */
public class SettingsPresenter extends MvpBasePresenter<SettingsView> {

    /**
     * Source of both the invite count and the referral data requested in loadReferralData.
     */
    private final ReferralManager dataManager;
    /**
     * Collects every subscription the presenter starts, so they can be disposed together.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables;

    public SettingsPresenter(ReferralManager dataManager) {
        this.dataManager = dataManager;
        this.disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    public void clearCookies() {
        // From API 22 CookieManager alone removes and flushes the cookies. Older releases wrap the
        // removal in a CookieSyncManager and finish with sync() to persist it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(TDownloadedApplication.getInstance().getApplicationContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        // The done message is sent right away; on the newer path removeAllCookies gets no
        // callback, so the message does not wait for removal to finish.
        if(getView() != null) {
            getView().showCookiesResetDone();
        }
    }

    public void resetDatabase() {
        // Any throwable from the file deletion shows the operation error; otherwise the
        // database-reset message is shown.
        disposables.add(deleteAppFiles()
                                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                                .subscribe((aBoolean, throwable) -> {
                                    if(getView() != null) {
                                        if(throwable != null) {
                                            getView().showOperationError();
                                        }
                                        else {
                                            getView().showDatabaseResetDone();
                                        }
                                    }
                                })
        );
    }

    public void resetHistory() {
        // The callback never reads the throwable, so the history reset is reported as done whether
        // clearHistory succeeds or fails.
        disposables.add(HistoryRepository.getInstance().clearHistory()
                                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                                .subscribe((aBoolean, throwable) -> {
                                    if(getView() != null) {
                                        getView().showHistoryResetDone();
                                    }
                                })
        );
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete removes only
     * empty directories. A plain file skips the loop and is deleted directly. The boolean from
     * delete is not checked.
     */
    void deleteRecursively(File dir) {
        if(dir.isDirectory())
            for(File child : dir.listFiles()) {
                Logger.d("Delete file: " + child.getAbsolutePath());
                deleteRecursively(child);
            }

        dir.delete();
    }

    /**
     * Deletes an "Amerigo" folder in three places: under StorageLocator's storage directory, under
     * the app's external files dir, and at root/Android/data/package/files/Amerigo for each
     * storage root. It emits true once all of them have been tried.
     */
    private Single<Boolean> deleteAppFiles() {
        return Single.fromCallable(() -> {

            File dir = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
            deleteRecursively(dir);

            // Any exception from the external-files step is sent to CrashReporter, and the
            // per-root loop below still runs.
            try {
                dir = new File(TDownloadedApplication.getAppContext().getExternalFilesDir(null), "Amerigo");
                deleteRecursively(dir);
            }
            catch(Exception e) {
                CrashReporter.logException(e);
            }

            String[] allStorages = TransferUtils.getStorageRoots(TDownloadedApplication.getInstance().getApplicationContext());

            // An empty root array skips the loop. Example: root "/storage/emulated/0" with package
            // "com.example" gives "/storage/emulated/0/Android/data/com.example/files/Amerigo".
            if(allStorages.length > 0) {
                for(String storage : allStorages) {
                    String path1 = storage.concat("/Android/data/")
                                           .concat(TDownloadedApplication.getInstance().getPackageName().concat("/files/")).concat("Amerigo");
                    dir = new File(path1);
                    deleteRecursively(dir);
                }
            }
            return true;
        });
    }

    /**
     * The flag goes to the app manager and to the cloud OAuth and Drive managers, then is
     * persisted. The screen reloads the switch from the stored value on each attach.
     */
    public void setMobileDataAllowed(boolean allowed) {
        TDownloadedApplication.getInstance().getAppManager().setAllowMobileData(allowed);
        TDownloadedApplication.getInstance().getCloudManager().getOauthManager().setAllowMobileData(allowed);
        TDownloadedApplication.getInstance().getCloudManager().getDriveManager().setAllowMobileData(allowed);

        PreferenceStore.getInstance(TDownloadedApplication.getInstance().getApplicationContext(), "tdownloader_preference")
                .put("allow_mobile_data_transfer", allowed);

    }

    /**
     * Returns the persisted flag, or false when none has been stored yet.
     */
    public Boolean isMobileDataAllowed() {
        return (Boolean) PreferenceStore.getInstance(TDownloadedApplication.getInstance().getApplicationContext(), "tdownloader_preference")
                               .get("allow_mobile_data_transfer", Boolean.class,
                                       false);

    }

    /**
     * Starts two independent requests keyed by the same device id. Their results may arrive in
     * either order and update different parts of the view.
     */
    public void loadReferralData(String androidId) {
        disposables.add(dataManager.loadInvitesCount(androidId)
                              .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                              .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                              .subscribe((count, throwable) -> {
                                  if(getView() != null) {
                                      if(throwable != null) {
                                          getView().showReferralCountError();
                                      }
                                      else {
                                          getView().showReferralCount(count);
                                      }
                                  }

                              })
        );

        disposables.add(dataManager.loadReferralData(androidId)
                              .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                              .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                              .subscribe((referralData, throwable) ->
                              {
                                  if(getView() != null) {
                                      // A referral-data error returns early and leaves the view
                                      // unchanged.
                                      if(throwable != null) {
                                          return;
                                      }
                                      else {
                                          getView().showReferralData(referralData);
                                      }
                                  }

                              })
        );
    }
}
