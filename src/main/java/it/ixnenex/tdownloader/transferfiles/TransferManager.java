/*
 * Process-wide holder with two jobs. Its completion callback starts a playlist writer for the
 * finished task and passes this manager to it, and cancel signals an optional notification
 * handler. Both paths hold the same static lock, so starting a writer and signalling the handler
 * are serialised.
 */
package it.ixnenex.tdownloader.transferfiles;

import it.ixnenex.download.M3u8DownloadTask;
import it.ixnenex.tdownloader.TransferNotificationManager;
import it.ixnenex.tdownloader.download.HlsPlaylistWriter;

public class TransferManager {
    private static TransferManager instance;
    private static final Object lock = new Object();
    private TransferNotificationManager handler;
    private M3u8DownloadTask.TaskStarter completionListener = (task) -> {
        synchronized (lock) {
            new HlsPlaylistWriter(task, this)
                    .start();
        }
    };

    public static TransferManager getInstance() {
        if (instance == null) {
            instance = new TransferManager();
        }
        return instance;
    }

    public void cancel(){
        synchronized (lock){
            if(handler != null)
                handler.onOperationEnd();
        }
    }
    public M3u8DownloadTask.TaskStarter getCompletionListener() {
        return completionListener;
    }

    public void setHandler(TransferNotificationManager handler) {
        this.handler = handler;
    }

    private TransferManager(){

    }

}
