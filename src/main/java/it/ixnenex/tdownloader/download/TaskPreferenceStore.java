/*
 * Provides two download settings as lazy Rx sources backed by the preference store named
 * tdownloader_task_preference: the maximum number of concurrent tasks and whether mobile data is
 * allowed. Reads and writes happen only when the returned Single or Completable is subscribed, and
 * they run on the subscriber's thread.
 */
package it.ixnenex.tdownloader.download;

import android.content.Context;

import it.ixnenex.core.TransferManager;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.transfer.DownloadManager;

import java.util.concurrent.Callable;

public class TaskPreferenceStore implements TransferManager.TransferSettings {

    Context context;

    public TaskPreferenceStore(Context context){

        this.context = context;
    }


    @Override
    public io.reactivex.Single<Integer> observeConcurrentLimit() {


        // Returns -1 when no limit has been stored. The value PreferenceStore.get returns for
        // Integer.class is cast to Integer.
        return io.reactivex.Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {

               return  (Integer) PreferenceStore.getInstance(context, "tdownloader_task_preference").get("user.taskpreference.download.maxtasks",
                       Integer.class, -1);

            }
        });

    }

    @Override
    public io.reactivex.Single<Boolean> observeAllowMobileData() {


        return io.reactivex.Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Gives FALSE when nothing has been stored under the mobile-data key.
                return (Boolean) PreferenceStore.getInstance(context, "tdownloader_task_preference").get("user.taskpreference.download.allow.mobile.data",
                        Boolean.class, Boolean.FALSE);
            }
        });


    }

    @Override
    public io.reactivex.Completable setConcurrentLimit(final int value) {

        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {

                // Writes under the same key that observeConcurrentLimit reads, so a later
                // subscription to that Single sees this value.
                PreferenceStore.getInstance(context, "tdownloader_task_preference").put("user.taskpreference.download.maxtasks", value);


            }
        });
    }

    @Override
    public io.reactivex.Completable setAllowMobileData(final boolean value) {

        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {

                // Writes under the key that observeAllowMobileData reads.
                PreferenceStore.getInstance(context, "tdownloader_task_preference").put("user.taskpreference.download.allow.mobile.data", value);


            }
        });
    }

    /**
     * The body is empty, so a call has no effect.
     */
    public void onTaskEvent(DownloadManager manager) {

    }
}
