/*
 * Process-wide singleton that hands out an RxJava Consumer for transfer tasks. That consumer
 * starts a DownloadFinisher once for each task that reaches status 1005, or 1012 for this
 * package's DownloadTask. The item's UUID is recorded in handledUris under a static lock so that
 * repeated emissions are skipped. onTaskFinished removes the UUID and notifies the
 * TransferNotificationManager set through setTransferManager. The helper passes itself to each
 * finisher.
 */
package it.ixnenex.tdownloader.download;

import android.content.Context;
import android.util.Log;

import io.reactivex.functions.Consumer;

import it.ixnenex.core.TransferTask;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.TransferNotificationManager;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConsumerHelper {
    private static final Object lock = new Object();
    private static ConsumerHelper instance;
    /**
     * UUIDs of items whose finisher has started and not yet reported back; read and changed only
     * while holding lock.
     */
    private List<String> handledUris =  new ArrayList<String>();
    private TransferNotificationManager transferManager;


    /**
     * Uses the application context. The constructor ignores its argument, so both factories build
     * the same kind of instance.
     */
    public static ConsumerHelper getInstance(){


        if(instance==null){
            Context ctx = TDownloadedApplication.getAppContext();
            instance = new ConsumerHelper(ctx);
        }
        return instance;
    }
    public static ConsumerHelper getInstanceFor(Context context){
        if(instance==null){
            instance = new ConsumerHelper(context);
        }

        return instance;
    }

    private ConsumerHelper(Context context){

    }


    public Consumer<TransferTask> consumer(){
        return item -> {
            synchronized (lock) {
                Log.d("consumer helper","task: "+item.getStatus());
                // Any task with status 1005 qualifies; status 1012 qualifies only for the
                // DownloadTask of this package.
                if(item.getStatus() == 1005 || (item instanceof DownloadTask && ((DownloadTask) item).getStatus() == 1012)) {
                    String itemId = item.getItem().getUuid();
                    // each finished item is handled only once
                    if(handledUris.contains(itemId)){
                        return;
                    }

                    // Recorded before the finisher starts, so an emission that arrives while it
                    // runs returns early at the check above.
                    handledUris.add(itemId);
                    if(item instanceof it.ixnenex.download.DownloadTask){
                        Log.d("consumer helper","downladtask");
                        it.ixnenex.download.DownloadTask t = (it.ixnenex.download.DownloadTask)item;
                        // A fresh random id fills the argument slot where the branch below passes
                        // the task URL.
                        String session = UUID.randomUUID().toString();
                        new DownloadFinisher(item,
                                t.getFileName().concat("/").concat(t.getUrl()),
                                t.getFile().getParentFile().getAbsolutePath(),
                                session,
                                t.getCloudObject().getName(),
                                t.getCloudObject().getMimeType(),
                                TransferUtils.getFileExtension(t.getCloudObject().getName(),t.getCloudObject().getMimeType()),
                                instance).start();
                    }else if (item instanceof DownloadTask){
                        Log.d("consumer helper","browsertask");
                        DownloadTask t = (DownloadTask)item;
                        new DownloadFinisher(item,t.getDestinationFile().getAbsolutePath(),
                                t.getDownloadItem().getFinalPath(),
                                t.getUrl(),
                                t.getDownloadItem().getNameFile(),
                                t.getDownloadItem().getMimetype(),
                                t.getDownloadItem().getExtension(),instance).start();

                    }
                }
            }
        };
    }

    /**
     * Clearing the UUID lets a later emission for the same item be handled again.
     * setTransferManager must have been called before this runs.
     */
    public void onTaskFinished(String uuid) {

        synchronized (lock){
            handledUris.remove(uuid);
            transferManager.onOperationEnd();
        }
    }

    public void setTransferManager(TransferNotificationManager t){
        this.transferManager = t;
    }
}
