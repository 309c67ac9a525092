/*
 * Keeps browser download tasks in DownloadRepository so they can be restored later, acting as the
 * transfer core's TaskStore. insertTask creates a record keyed by the task's getUrl value,
 * saveProgress copies the task's current fields onto that record, saveFailure deletes it through
 * TaskRemover, and loadTasks rebuilds every record into a DownloadTask through the DownloadManager
 * given to setFactory. The three write paths lock the shared lock, so an insert, update and delete
 * never interleave. Every operation is deferred until subscription and then blocks the subscribing
 * thread on the repository call.
 */
package it.ixnenex.tdownloader.download;

import android.content.Context;
import android.util.Log;

import com.orhanobut.logger.Logger;

import it.ixnenex.CrashReporter;
import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.FileDestination;
import it.ixnenex.tdownloader.model.BrowserDownloadItem;
import it.ixnenex.tdownloader.transferfiles.DownloadRepository;
import it.ixnenex.core.TransferManager;
import it.ixnenex.core.TransferTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BrowserTaskManager implements TransferManager.TaskStore
{
    private static BrowserTaskManager instance;
    /**
     * Also locked by TaskRemover, so deletions are serialized with the inserts and updates here.
     */
    final Object lock = new Object();
    DownloadRepository database;
    /**
     * Null until setFactory runs; buildTask dereferences it, so it must be set before loadTasks
     * meets any record.
     */
    private DownloadManager factory;
    /**
     * The context argument is not stored; only the repository singleton is fetched.
     */
    private BrowserTaskManager(Context context)
    {
        this.database = DownloadRepository.getInstance();
    }

    private DownloadTask buildTask(DownloadRequest.Destination destination, String nameFile, String destinationFolder,int status, String uuid, boolean allowRange, boolean useFileNameHint, int segments, Boolean allowTransferIn3G, Boolean allowTransferOverLimit, String failureReason, String pauseReason, BrowserDownloadItem itemToDownload, long lastByteDownload, String eTag, Date lastModified, long contentLength, boolean isFinalizing, long startTimeOperation,Boolean convertToAudioOnEndDownload)
    {
        // Passes the stored values to DownloadManager.restoreDownload in this order; loadTasks
        // supplies each one from a DownloadRecord.
        return  factory.restoreDownload(destination,nameFile,destinationFolder,status,uuid,allowRange,useFileNameHint,segments,allowTransferIn3G,allowTransferOverLimit,failureReason,pauseReason, itemToDownload,lastByteDownload,eTag, lastModified, contentLength, isFinalizing,startTimeOperation,convertToAudioOnEndDownload);
    }
    /**
     * Keeps the first instance; a later context argument has no effect.
     */
    public static BrowserTaskManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new BrowserTaskManager(context);
        }
        return instance;
    }

    @Override
    public io.reactivex.Completable saveProgress(TransferTask task)
    {
        return io.reactivex.Completable.fromRunnable(() ->
        {
            Logger.d("THREAD USED: " + Thread.currentThread().getId() + " , " + Thread.currentThread().getId());
            synchronized (lock)
            {
                DownloadTask myTask = (DownloadTask) task;
                try
                {
                    // The task's getUrl value doubles as the record uuid. doOnError rethrows, so
                    // blockingGet fails and the catch below reports the error.
                    DownloadRecord record = database.findModelByUuid(myTask.getUrl()).doOnError(error -> {
                        throw new Exception("error in realm");
                    }).blockingGet();
                    // With no record yet, nothing is written, so progress saved before insertTask
                    // has stored its record is dropped.
                    if (record != null)
                    {
                        record.setUuid(myTask.getUrl());
                        record.setState(myTask.getStatus2());
                        record.setLastByteDownload(myTask.getTotalBytes2());
                        record.setNameFile(myTask.getDestinationPath());
                        record.setAllowRange(myTask.getResumable());
                        record.setUseFileNameHint(myTask.getPartial());
                        record.setSegments(myTask.getSegmentCount());
                        record.setAllowTransferIn3G(myTask.isWifiOnly());
                        record.setAllowTransferOverLimit(myTask.isPriority());
                        // The enum name is stored so loadTasks can hand it back as a string; a
                        // null error clears any earlier reason.
                        if(myTask.getLastError()!=null) {
                            record.setFailureReason(myTask.getLastError().name());
                        }
                        else
                        {
                            record.setFailureReason(null);
                        }
                        if(myTask.getWaitState()!=null) {
                            record.setPauseReason(myTask.getWaitState().name());
                        }
                        else
                        {
                            record.setPauseReason(null);
                        }
                            record.assignItemToDownload(myTask.getDownloadItem());
                            record.setEtag(myTask.getEtag());
                            record.setFinalizing(myTask.getUseIfRange());
                            record.setContentLenght(myTask.getDownloadedBytes2());
                            record.setLastModified(myTask.getLastModified2());
                        // Unlike the other fields, a null value here leaves the stored flag
                        // unchanged.
                        if(myTask.getFinishAsPaused()!=null) {
                            record.setConvertToAudioOnEndDownload(myTask.getFinishAsPaused());
                        }
                        // Only file-backed tasks record a destination: type 1 plus the parent
                        // folder, from which loadTasks rebuilds the file as that folder joined
                        // with the uuid.
                        if(myTask.getFileWriter() instanceof FileDestination)
                        {
                            record.setDestinationType(1);
                            File file=myTask.getDestinationFile().getParentFile();
                            record.setUrl(file.getPath());
                        }
                            // Any failure in this block is caught and sent to CrashReporter, so
                            // the returned Completable still completes normally.
                            DownloadRecord record2 = database.saveModel(record).doOnError(error -> {
                                throw new Exception("error in realm");
                            }).blockingGet();
                            Logger.e("UPDATE after task status: uuid" + record2.getUuid() + " , status: " + record2.getState());

                    }
            } catch (Exception e)
                {
                    CrashReporter.logException(e);
                }

        }
    });

}

    @Override
    public io.reactivex.Completable saveFailure(TransferTask task)
    {
        // A failed task is not stored with its reason; its record is removed instead.
        return io.reactivex.Completable.fromRunnable(new TaskRemover(this,task));

    }

    @Override
    public io.reactivex.Completable insertTask(TransferTask task)
    {
        return io.reactivex.Completable.fromRunnable(() ->
        {
            Logger.d("THREAD USED: " + Thread.currentThread().getId() + " , " + Thread.currentThread().getId());
            synchronized (lock)
            {
                DownloadTask myTask = (DownloadTask) task;
                Log.d("storage", "CREATE  task status: uuid" + myTask.getUrl());
                DownloadRecord record = new DownloadRecord();
                record.setUuid(myTask.getUrl());
                record.setStartTimeOperation(new Date().getTime());
                // Each new record starts in state 1001 with the current time in milliseconds; file
                // name, failure and pause reasons are left unset here.
                record.setState(1001);
                record.setLastByteDownload(myTask.getTotalBytes2());
                record.setAllowRange(myTask.getResumable());
                record.setUseFileNameHint(myTask.getPartial());
                record.setSegments(myTask.getSegmentCount());
                record.setAllowTransferIn3G(myTask.isWifiOnly());
                record.setAllowTransferOverLimit(myTask.isPriority());
                    record.assignItemToDownload(myTask.getDownloadItem());
                    record.setEtag(myTask.getEtag());
                    record.setFinalizing(myTask.getUseIfRange());
                    record.setContentLenght(myTask.getDownloadedBytes2());
                    record.setLastModified(myTask.getLastModified2());
                // Set even when null, unlike saveProgress, which skips a null value.
                record.setConvertToAudioOnEndDownload(myTask.getFinishAsPaused());

                if(myTask.getFileWriter() instanceof FileDestination)
                {
                    record.setDestinationType(1);
                    File file=myTask.getDestinationFile().getParentFile();
                    record.setUrl(file.getPath());
                }
                try
                {
                    // A failed save is reported and swallowed, so later saveProgress calls find no
                    // record to update.
                    database.saveModel(record).doOnError(error -> {
                        throw new Exception("error in realm");
                    }).blockingGet();
                } catch (Exception e)
                {
                    CrashReporter.logException(e);
                }

            }
        });

    }

    @Override
    public io.reactivex.Single<List<DownloadTask>> loadTasks()
    {
        // Each subscription rereads the repository and builds new task objects.
        return io.reactivex.Single.fromCallable(() ->
        {
            Logger.d("THREAD USED: " + Thread.currentThread().getId() + " , " + Thread.currentThread().getId());

            List<DownloadRecord> tasks = new ArrayList<>();
            // A repository failure is swallowed and leaves the empty list, so the Single emits no
            // tasks rather than an error.
            try {
                tasks=database.getAllModels().doOnError(error -> {
                    throw new Exception("error in realm");
                }).blockingGet();
            } catch (Exception e) {
            }
            List<DownloadTask> taskList = new ArrayList<>();

            for (DownloadRecord record : tasks)
            {
                BrowserDownloadItem itemToDownload=record.getItemToDownload();
                FileDestination destination=null;
                File file=new File(record.getUrl(),record.getUuid());
                // Records without destination type 1 are restored with a null destination.
                if(record.getDestinationType()==1)
                {
                    // For example, url /x/dl and uuid abc give the file /x/dl/abc, passed with the
                    // stored segment count.
                    destination=DownloadManager.createPartFile(file, record.getSegments());
                }
                DownloadTask task = buildTask(destination,record.getNameFile(), record.getUrl(), record.getState(), record.getUuid(), record.isAllowRange(), record.isUseFileNameHint(), record.getSegments(), record.getAllowTransferIn3G(), record.getAllowTransferOverLimit(), record.getFailureReason(),record.getPauseReason() ,itemToDownload,record.getLastByteDownload(),record.getEtag(), record.getLastModified(),record.getContentLenght(),record.isFinalizing(),record.getStartTimeOperation(),record.getConvertToAudioOnEndDownload());
                // Restored tasks reach the finisher like new ones.
                task.observeProgress().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(ConsumerHelper.getInstance().consumer());
                taskList.add(task);
            }
            Logger.d("size recovered tasks: " + taskList.size());
            return taskList;
        });
    }
    /**
     * Must be called before loadTasks restores any record.
     */
    public void setFactory(DownloadManager factory)
    {
        this.factory=factory;
    }

    // The doOnError bodies above, as the ThrowingConsumer classes call them.
    static void access$28900(Throwable error) throws Exception { throw new Exception("error in realm"); }
    static void access$29000(Throwable error) throws Exception { throw new Exception("error in realm"); }
    static void access$29100(Throwable error) throws Exception { throw new Exception("error in realm"); }
    static void access$29200(Throwable error) throws Exception { throw new Exception("error in realm"); }
}
