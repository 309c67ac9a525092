package it.ixnenex.tdownloader.download;

import android.content.Context;

import it.ixnenex.queue.QueueManager;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.transfer.DownloadManager;

import java.util.concurrent.Callable;

/**
 * Reads and writes transfer settings in the "tdownloader_task_preference" store. Setter keys must
 * stay identical to the getter keys.
 */
public class TaskPreferenceStore implements QueueManager.TransferSettings {

    Context context;

    public TaskPreferenceStore(Context context){

        this.context = context;
    }


    @Override
    public i.a.z<Integer> observeConcurrentLimit() {


        return i.a.z.q(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {

               // Returns -1 when no limit has ever been stored.
               return  (Integer) PreferenceStore.open(context, "tdownloader_task_preference").get("user.taskpreference.download.maxtasks",
                       Integer.class, -1);

            }
        });

    }

    @Override
    public i.a.z<Boolean> observeAllowMobileData() {


        return i.a.z.q(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Mobile data stays off until a value is stored.
                return (Boolean) PreferenceStore.open(context, "tdownloader_task_preference").get("user.taskpreference.download.allow.mobile.data",
                        Boolean.class, Boolean.FALSE);
            }
        });


    }

    @Override
    public i.a.b setConcurrentLimit(final int value) {

        return i.a.b.k(new Runnable() {
            @Override
            public void run() {

                PreferenceStore.open(context, "tdownloader_task_preference").put("user.taskpreference.download.maxtasks", value);


            }
        });
    }

    @Override
    public i.a.b setAllowMobileData(final boolean value) {

        return i.a.b.k(new Runnable() {
            @Override
            public void run() {

                PreferenceStore.open(context, "tdownloader_task_preference").put("user.taskpreference.download.allow.mobile.data", value);


            }
        });
    }

    /**
     * Intentionally empty; task events need no handling here.
     */
    public void onTaskEvent(DownloadManager manager) {

    }
}
