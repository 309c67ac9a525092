/*
 * Reads and writes two transfer settings, the concurrent task limit and whether mobile data is
 * allowed, in the "tdownloader_task_preference" store, implementing
 * TransferManager.TransferSettings. Each value is read or written only when the returned Single or
 * Completable is subscribed.
 */
package it.ixnenex.tdownloader.download;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.Single;

import it.ixnenex.core.TransferManager;
import it.ixnenex.tdownloader.download2.PreferenceStore;

import java.util.concurrent.Callable;

public class TaskPreferences implements TransferManager.TransferSettings {
    Context context;

    public TaskPreferences(Context context){
        this.context = context;
    }

    @Override
    public Single<Integer> observeConcurrentLimit() {

        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {

                // Yields -1 when no limit has been stored.
                return (Integer) PreferenceStore.getInstance(context, "tdownloader_task_preference")
                        .get("user.taskpreference.upload.maxtasks", Integer.class, -1);
            }
        });

    }

    @Override
    public Single<Boolean> observeAllowMobileData() {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                // Yields false when nothing has been stored.
                return (Boolean) PreferenceStore.getInstance(context, "tdownloader_task_preference")
                        .get("user.taskpreference.upload.allow.mobile.data",Boolean.class, Boolean.FALSE);
            }
        });
    }

    @Override
    public Completable setConcurrentLimit(final int concurrentLimit) {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {

                // Stored as given, without a range check, so 0 or negative values read back
                // unchanged.
                PreferenceStore.getInstance(context, "tdownloader_task_preference")
                        .put("user.taskpreference.upload.maxtasks", concurrentLimit);
            }
        });

    }

    @Override
    public Completable setAllowMobileData(final boolean allowMobileData) {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {

                PreferenceStore.getInstance(context, "tdownloader_task_preference")
                        .put("user.taskpreference.upload.allow.mobile.data", allowMobileData);
            }
        });

    }
}
