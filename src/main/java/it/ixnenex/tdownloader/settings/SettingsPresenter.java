package it.ixnenex.tdownloader.settings;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import e.d.a.a.a;
import e.f.a.f_2;

import i.a.z;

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
 * c() for null, because the view may be detached by then.
 */
public class SettingsPresenter extends a<SettingsView> {

    private final ReferralManager dataManager;
    private final i.a.f0.a disposables;

    public SettingsPresenter(ReferralManager dataManager) {
        this.dataManager = dataManager;
        this.disposables = new i.a.f0.a();
    }

    public void clearCookies() {
        // On API 22 and later, the removal is asynchronous with a null callback, so "done" is
        // reported without waiting for it to finish. Older versions clear cookies through
        // CookieSyncManager and sync explicitly.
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
        if(c() != null) {
            c().showCookiesResetDone();
        }
    }

    public void resetDatabase() {
        // Errors lead to showOperationError. Success leads to showDatabaseResetDone, which
        // finishes the activity.
        disposables.b(deleteAppFiles()
                                .D(SchedulerProvider.getInstance().computationScheduler())
                                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                                .z((aBoolean, throwable) -> {
                                    if(c() != null) {
                                        if(throwable != null) {
                                            c().showOperationError();
                                        }
                                        else {
                                            c().showDatabaseResetDone();
                                        }
                                    }
                                })
        );
    }

    public void resetHistory() {
        disposables.b(HistoryRepository.getInstance().clearHistory()
                                .D(SchedulerProvider.getInstance().computationScheduler())
                                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                                .z((aBoolean, throwable) -> {
                                    if(c() != null) {
                                        c().showHistoryResetDone();
                                    }
                                })
        );
    }

    /**
     * Deletes the children depth-first, then the directory itself. For a plain file only the file
     * is deleted. Results of delete are not checked.
     */
    void deleteRecursively(File dir) {
        if(dir.isDirectory())
            for(File child : dir.listFiles()) {
                f_2.b("Delete file: " + child.getAbsolutePath());
                deleteRecursively(child);
            }

        dir.delete();
    }

    /**
     * Removes the "Amerigo" folder in three places. An exception in the first place fails the
     * whole Single. Otherwise it always emits true.
     */
    private z<Boolean> deleteAppFiles() {
        return z.q(() -> {

            File dir = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
            deleteRecursively(dir);

            // Failures here are logged and do not stop the per-storage deletions that follow.
            try {
                dir = new File(TDownloadedApplication.getAppContext().getExternalFilesDir(null), "Amerigo");
                deleteRecursively(dir);
            }
            catch(Exception e) {
                CrashReporter.logException(e);
            }

            String[] allStorages = TransferUtils.getStorageRoots(TDownloadedApplication.getInstance().getApplicationContext());

            if(allStorages.length > 0) {
                for(String storage : allStorages) {
                    // For example, the root "/storage/emulated/0" becomes
                    // "/storage/emulated/0/Android/data/<package>/files/Amerigo".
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
     * The app manager and both transfer managers take the new value first, and then it is
     * persisted for later launches.
     */
    public void setMobileDataAllowed(boolean allowed) {
        TDownloadedApplication.getInstance().getAppManager().setMobileDataAllowed(allowed);
        TDownloadedApplication.getInstance().getCloudManager().getPrimaryTransferManager().setMobileDataAllowed(allowed);
        TDownloadedApplication.getInstance().getCloudManager().getSecondaryTransferManager().setMobileDataAllowed(allowed);

        PreferenceStore.getInstance(TDownloadedApplication.getInstance().getApplicationContext(), "tdownloader_preference")
                .put("allow_mobile_data_transfer", allowed);

    }

    /**
     * Returns false when the preference was never set.
     */
    public Boolean isMobileDataAllowed() {
        return (Boolean) PreferenceStore.getInstance(TDownloadedApplication.getInstance().getApplicationContext(), "tdownloader_preference")
                               .get("allow_mobile_data_transfer", Boolean.class,
                                       false);

    }

    /**
     * Two independent requests. A count error goes to showReferralCountError, while a referral
     * data error is dropped without notifying the view.
     */
    public void loadReferralData(String androidId) {
        disposables.b(dataManager.getReferralCount(androidId)
                              .D(SchedulerProvider.getInstance().computationScheduler())
                              .u(SchedulerProvider.getInstance().mainThreadScheduler())
                              .z((count, throwable) -> {
                                  if(c() != null) {
                                      if(throwable != null) {
                                          c().showReferralCountError();
                                      }
                                      else {
                                          c().showReferralCount(count);
                                      }
                                  }

                              })
        );

        disposables.b(dataManager.getReferralData(androidId)
                              .D(SchedulerProvider.getInstance().computationScheduler())
                              .u(SchedulerProvider.getInstance().mainThreadScheduler())
                              .z((referralData, throwable) ->
                              {
                                  if(c() != null) {
                                      if(throwable != null) {
                                          return;
                                      }
                                      else {
                                          c().showReferralData(referralData);
                                      }
                                  }

                              })
        );
    }
}
