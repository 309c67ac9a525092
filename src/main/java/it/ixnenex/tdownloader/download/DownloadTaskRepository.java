/*
 * Saves download tasks to a repository and rebuilds them from it, as the persistence side of
 * BaseDownloadTask. loadTasks reads every stored TDownloaderDownloadItem and turns it into a
 * DownloadTask through newItem or newM3u8Item, chosen by the stored download type. For the
 * playlist path it also rebuilds the HLS playlist and the per-segment parser states. insertTask,
 * saveProgress and saveFailure go the other way: they map a live task onto a storage item, or
 * delete it, while holding one shared lock object. Each blocks on the repository's reactive calls
 * inside its own Single or Completable, so the thread it is subscribed on waits for storage.
 */
package it.ixnenex.tdownloader.download;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;

import com.orhanobut.logger.Logger;

import io.reactivex.schedulers.Schedulers;

import io.realm.RealmList;
import io.realm.exceptions.RealmError;

import it.ixnenex.CrashReporter;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.downloader.FileDestination;
import it.ixnenex.downloader.m3u8parser.MediaPlaylist;
import it.ixnenex.downloader.m3u8parser.ParserState;
import it.ixnenex.tdownloader.ConfigManager;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.HlsMediaPlaylistSegmentStorageData;
import it.ixnenex.tdownloader.model.HlsMediaPlaylistStorageData;
import it.ixnenex.tdownloader.model.RequestDownloadStatusStorage;
import it.ixnenex.tdownloader.model.TDownloaderCloudServiceObjectStorage;
import it.ixnenex.tdownloader.model.TDownloaderDownloadItem;
import it.ixnenex.tdownloader.transferfiles.DownloadRepository;
import it.ixnenex.tdownloader.transferfiles.TransferManager;
import it.ixnenex.transfer.BaseDownloadTask;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.transfer.DownloadManager;
import it.ixnenex.download.DownloadTask;
import it.ixnenex.download.M3u8DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class DownloadTaskRepository extends BaseDownloadTask {


    /**
     * Monitor shared by insertTask, saveFailure and saveProgress, so only one of them touches
     * storage at a time. loadTasks does not take it.
     */
    private final Object lock = new Object();
    /**
     * Incremented under the lock each time an insertTask save returns.
     */
    private int operationCount = 0;
    /**
     * Repository singleton that every read, save and delete in this class goes through.
     */
    private DownloadRepository storage;
    /**
     * Needed on the playlist path of loadTasks to reach CloudAccountManager's cookie manager when
     * the HTTP client is built.
     */
    private Context context;

    public DownloadTaskRepository(Context context){
        storage = DownloadRepository.getInstance();
        this.context = context;
    }

    /**
     * Nothing is read until the Single is subscribed, and the whole load then runs on the
     * subscribing thread. Plain items whose task cannot be built are deleted and skipped, so the
     * result can be shorter than the stored list: three items with one failing newItem give two
     * tasks. An exception on the playlist path is not caught here and fails the whole Single.
     */
    @SuppressWarnings("WeakerAccess")
    @Override

    public io.reactivex.Single<List< DownloadTask >> loadTasks() {


        return io.reactivex.Single.fromCallable(new Callable<List< DownloadTask >>() {
            @Override
            public List< DownloadTask > call() {


                // Logs the thread the subscriber's scheduler put the load on.
                Logger.d("THREAD USED: " + Thread.currentThread().getId() + " , " + Thread.currentThread().getId());


                // Waits for the full stored list; an empty list skips the loop and returns an
                // empty task list.
                List< TDownloaderDownloadItem > itemsdownload =  storage.getAllItems().blockingGet();


               Logger.d("RECOVERED  itemsdownload size: " + itemsdownload.size());

                Logger.d("*************");
               Logger.d("RECOVERED  itemsdownload size: " + itemsdownload.size());
                // Writes each recovered item to the log as JSON, building a new Gson for each
                // item.
                for (int i = 0; i < itemsdownload.size(); i++){

                   Logger.d("item: " + new Gson().toJson(itemsdownload.get(i)));

                }
               Logger.d("*************");


               final List< DownloadTask > tasks = new ArrayList< >();

                // Counts from 1 inside the loop and is logged minus one, so the first item logs
                // iteration 0.
                long iteration = 0;


                for (TDownloaderDownloadItem item : itemsdownload) {
                    String uuid = item.getUuid();
                    int status = item.getState();

                    iteration ++;

                    Logger.d("RECOVERED task:" + uuid + " status: " + status +  "iteration: " + (iteration -1));


                   // The file is named by the item's UUID inside its destination path, so path /dl
                   // and uuid abc give /dl/abc.
                   final File file = new File(item.getDestinationPath(), item.getUuid());
                    FileDestination destination = null;
                    // Only destination type 1 gets a segmented file destination built from the
                    // stored segment count. Any other type passes a null destination to newItem.
                    if (item.getDestinationType() == 1){

                        destination = DownloadManager.newFileDownloader(file, item.getSegments());


                    }


                    DownloadTask task = null;

                    // here differenziate for m3u8
                    if (item.getTypeDownload() == 0){
                        // Type 0 is rebuilt as a plain task from the stored fields, in the order
                        // newItem takes them. The stored cloud object is converted back even when
                        // absent, which gives an empty CloudServiceObject.
                        try {
                            task = newItem(
                                    item.getAccountName(),
                                    destination,
                                    item.getDirectoryPath(),
                                    item.getNameFile(),
                                    item.getState(),
                                    item.getUuid(),
                                    item.isAllowRange(),
                                    item.isUseFileNameHint(),
                                    item.getSegments(),
                                    item.getAllowTransferIn3G(),
                                    item.getAllowTransferOverLimit(),
                                    item.getFailureReason(),
                                    item.getPauseReason(),
                                    toCloudServiceObject(item.getItemToDownload()),
                                    item.getLastByteDownload(),
                                    item.getEtag(),
                                    item.getLastModified(),
                                    item.getContentLenght(),
                                    item.isFinalizing(), item.getUrlToDownload(), item.getDestinationPath(), item.getStartTimeOperation()
                            );

                            Logger.d("directorypath: " + item.getDirectoryPath());

                            // Each restored plain task has its progress stream subscribed and
                            // observed on the computation scheduler, feeding the consumer that
                            // ConsumerHelper returns for the application context. The subscription
                            // is not kept.
                            task.observeProgress().subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribe(ConsumerHelper.getInstanceFor(TDownloadedApplication.getInstance().getApplicationContext()).consumer());


                        }catch (Exception e){

                            // If newItem throws, task is still null and is skipped below. The
                            // stored item is deleted on the I/O scheduler, and any delete error is
                            // turned into FALSE and ignored.
                            storage.deleteItem(item).subscribeOn(SchedulerProvider.getInstance().ioScheduler()).onErrorReturnItem(Boolean.FALSE).subscribe();

                            CrashReporter.logException(e);



                        }
                    } else{

                        // Stored items in state 5 or 6 have their record and segments removed from
                        // storage before the playlist is rebuilt.
                        if (item.getState() == 5
                                || item.getState() == 6
                                ){

                            storage.deleteItemAndSegments(item);

                        }

                        // recreate playlist
                        List< MediaPlaylist.PlaylistEntry > entries = new ArrayList< >();
                        // add segment
                        for (HlsMediaPlaylistSegmentStorageData segment: item.getPlaylistToDownload().segments
                             ) {


                            // Each stored segment becomes a playlist entry in stored order, which
                            // is the order insertTask and saveProgress wrote them.
                            MediaPlaylist.PlaylistEntry entry = new MediaPlaylist.PlaylistEntry(
                                    segment.getUrl(),
                                    segment.getDurationUs(),
                                    segment.getRelativeDiscontinuitySequence(),
                                    segment.getRelativeStartTimeUs(),
                                    segment.isEncrypted(),
                                    segment.getEncryptionKeyUri(),
                                    segment.getEncryptionIV(),
                                    segment.getByterangeOffset(),
                                    segment.getByterangeLength()

                            );

                            entries.add(entry);


                        }

                        // The header fields are read through the realmGet$ accessors, in the same
                        // order in which insertTask passed them to the storage constructor.
                        MediaPlaylist mediaPlaylist = new MediaPlaylist(
                                item.getPlaylistToDownload().realmGet$playlistType(),
                                item.getPlaylistToDownload().realmGet$baseUri(),
                                item.getPlaylistToDownload().realmGet$startOffsetUs(),
                                item.getPlaylistToDownload().realmGet$startTimeUs(),
                                item.getPlaylistToDownload().realmGet$hasDiscontinuitySequence(),
                                item.getPlaylistToDownload().realmGet$discontinuitySequence(),
                                item.getPlaylistToDownload().realmGet$mediaSequence(),
                                item.getPlaylistToDownload().realmGet$version(),
                                item.getPlaylistToDownload().realmGet$targetDurationUs(),
                                item.getPlaylistToDownload().realmGet$hasEndTag(),
                                item.getPlaylistToDownload().realmGet$hasProgramDateTime(),
                                null,
                                entries);



                        // recreate parser state status
                        List<ParserState> segmentParserStates = new ArrayList< >();

                        // Each stored request status becomes a ParserState with the same value, in
                        // stored order, so index i still matches the i-th status saved by
                        // saveProgress.
                        for (RequestDownloadStatusStorage segmentParserStateStorage : item.getListSegmentStatus()) {
                            ParserState state = new ParserState();
                            state.setValue(segmentParserStateStorage.getStateRequest());

                            segmentParserStates.add(state);


                        }


                        // The playlist task gets TransferManager's shared completion listener and
                        // a new HTTP client built from the account manager's cookie manager and
                        // the configured default user agent.
                        task = newM3u8Item(
                                item.getDirectoryPath(),
                                item.getNameFile(),
                                item.getUuid(),
                                item.isUseFileNameHint(),
                                item.getAllowTransferIn3G(),
                                item.getAllowTransferOverLimit(),
                                item.getFailureReason(),
                                item.getPauseReason(),
                                item.getLastByteDownload(),
                                item.getLastModified(),
                                item.getContentLenght(),
                                item.isFinalizing(),
                                item.getUrlToDownload(),
                                item.getDestinationPath(),
                                mediaPlaylist,
                                item.getEncrypitionKey(),
                                item.getRelativePathFromRootWhereCreateLinkToTsM3U8(),
                                segmentParserStates,
                                item.getState(),

                                TransferManager.getInstance().getCompletionListener(),
                                TransferUtils.buildHttpClient(CloudAccountManager.getInstance(context).getCookieManager(), ConfigManager.getInstance().getDefaultUserAgent()),
                                item.getStartTimeOperation()
                        );

                    }
                    // Null tasks are dropped, which removes plain items whose newItem call threw.
                    if (task != null) {
                        tasks.add(task);
                    }

                }
                return tasks;
            }
        });
    }

    /**
     * Builds a new storage item from the task and saves it inside the shared lock, only when the
     * Completable is subscribed. saveItem is awaited, so completion means the write returned.
     */
    @SuppressLint("CheckResult")
    @Override
    public io.reactivex.Completable insertTask(DownloadTask task) {
        return io.reactivex.Completable.fromAction(() -> {
                synchronized (lock) {

                    Logger.d("THREAD USED: " + Thread.currentThread().getId() + " , " + Thread.currentThread().getId());

                    TDownloaderDownloadItem item = new TDownloaderDownloadItem();
                    item.setUuid(task.getUuid());
                    // Every new item starts in state 1001 with the current time as its start time.
                    // Playlist tasks later replace the state with their own; plain tasks keep
                    // 1001.
                    item.setState(1001);
                    item.setStartTimeOperation(new Date().getTime());

                    // here differenctiate for m3u8
                    if (task instanceof M3u8DownloadTask){

                        // Type 1 sends the item down the playlist path of loadTasks, which treats
                        // any type other than 0 that way.
                        item.setTypeDownload(1);

                        item.setUuid(task.getUuid());

                        // playlist segment realm
                        RealmList<HlsMediaPlaylistSegmentStorageData> listSegmentStorageData = new RealmList<>();
                        // Every playlist entry is copied in order to a storage segment with its
                        // own random UUID; loadTasks rebuilds entries in this same order.
                        for (int i = 0 ; i < ((M3u8DownloadTask)task).getPlaylist().entries.size(); i ++){

                            // find segment
                            MediaPlaylist.PlaylistEntry entry = ((M3u8DownloadTask)task).getPlaylist().entries.get(i);

                            HlsMediaPlaylistSegmentStorageData segmentStorage = new HlsMediaPlaylistSegmentStorageData(
                                    String.valueOf(UUID.randomUUID()),
                                    entry.url,
                                    entry.durationUs,
                                    entry.discontinuitySequence,
                                    entry.relativeStartTimeUs,
                                    entry.encrypted,
                                    entry.keyUri,
                                    entry.iv,
                                    entry.byterangeOffset,
                                    entry.byterangeLength
                            );

                            listSegmentStorageData.add(segmentStorage);
                        }

                        // get init segment
                        HlsMediaPlaylistSegmentStorageData initSegmentStorageData = null;
                        // The init segment is stored only when the playlist has one; otherwise
                        // null goes into the playlist storage.
                        if (((M3u8DownloadTask)task).getPlaylist().initSegment != null){

                            MediaPlaylist.PlaylistEntry initSegment = ((M3u8DownloadTask)task).getPlaylist().initSegment;

                            initSegmentStorageData = new HlsMediaPlaylistSegmentStorageData(
                                    String.valueOf(UUID.randomUUID()),
                                    initSegment.url,
                                    initSegment.durationUs,
                                    initSegment.discontinuitySequence,
                                    initSegment.relativeStartTimeUs,
                                    initSegment.encrypted,
                                    initSegment.keyUri,
                                    initSegment.iv,
                                    initSegment.byterangeOffset,
                                    initSegment.byterangeLength
                            );
                        }


                        // playlist storage
                        MediaPlaylist mediaPlaylist = ((M3u8DownloadTask)task).getPlaylist();


                        // The playlist storage row gets its own random UUID and holds both the
                        // init segment and the segment list built above.
                        item.setPlaylistToDownload(
                                new HlsMediaPlaylistStorageData(
                                        String.valueOf(UUID.randomUUID()),
                                        mediaPlaylist.playlistType,
                                        mediaPlaylist.baseUri,
                                        mediaPlaylist.startOffsetUs,
                                        mediaPlaylist.startTimeUs,
                                        mediaPlaylist.hasDiscontinuitySequence,
                                        mediaPlaylist.discontinuitySequence,
                                        mediaPlaylist.mediaSequence,
                                        mediaPlaylist.version,
                                        mediaPlaylist.targetDurationUs,
                                        mediaPlaylist.hasEndTag,
                                        mediaPlaylist.hasProgramDateTime,
                                        initSegmentStorageData,
                                        listSegmentStorageData

                                )
                        );

                        item.setNameFile(((M3u8DownloadTask)task).getFileName());

                        item.setDestinationPath(((M3u8DownloadTask)task).getSaveDir());
                        item.setDirectoryPath(((M3u8DownloadTask)task).getDownloadDir());


                        item.setDestinationPath(((M3u8DownloadTask)task).getSaveDir());

                        // The playlist task's own state replaces the initial 1001.
                        item.setState(task.getState());


                    }else{

                        // The plain path stores the fields that loadTasks later hands back to
                        // newItem. Failure and pause reasons are kept as enum names, and only when
                        // set.
                        item.setAccountName(task.getSourceName());


                        item.setLastByteDownload(task.getBytesDone());

                        if (task.getHttpUrl() != null)
                            item.setUrlToDownload(task.getHttpUrl().toString());
                        // get folder and name of the file and set the configuration
                        item.setNameFile(task.getFileName());

                        item.setAllowRange(task.isRangeEnabled());
                        item.setUseFileNameHint(task.isServerRangeSupported());
                        item.setSegments(task.getSegmentCount());
                        item.setAllowTransferIn3G(task.isWifiOnly());
                        item.setAllowTransferOverLimit(task.isPriority());

                        if (task.getFailureReason() != null) {
                            item.setFailureReason(task.getFailureReason().name());
                        }

                        if (task.getPauseReason() != null) {
                            item.setPauseReason(task.getPauseReason().name());
                        }

                        // Attaches a fresh storage copy of the cloud object with a new UUID.
                        item.setItemToDownload(toStorageObject(task.getCloudObject()));

                        item.setEtag(task.getEtag());

                        item.setFinalizing(task.isResumeEnabled());

                        item.setContentLenght(task.getBytesCompleted());

                        item.setLastModified(task.getLastModifiedDate());


                        // The directory path is the parent of the task's file, so /dl/video.mp4
                        // gives /dl.
                        item.setDirectoryPath(task.getFile().getParentFile().getPath());
                        item.setDestinationPath(task.getFileName());
                        // Type 1 is set only for a FileDestination segment store, which is the
                        // case loadTasks rebuilds with newFileDownloader.
                        if (task.getSegmentStore() instanceof FileDestination){

                            item.setDestinationType(1);
                        }
                    }

                    // save in storage

                    storage.saveItem(item).blockingGet();
                    operationCount ++;

                }
        });
    }

    /**
     * Removes the task's stored record inside the shared lock. Playlist tasks first have their
     * item and segments deleted by UUID. Any exception is printed and swallowed, so the
     * Completable completes normally even when a delete throws.
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public io.reactivex.Completable saveFailure(final DownloadTask task) {
        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {


                synchronized (lock) {

                    Logger.d("THREAD USED: " + Thread.currentThread().getId() + " , " + Thread.currentThread().getId());

                    try {

                        // remove playlist if any
                        if (task instanceof M3u8DownloadTask){

                            storage.deleteItemAndSegmentsByUuid(task.getUuid()).blockingGet();


                        }

                        storage.deleteItemByUuid(task.getUuid()).blockingGet();
                    }catch (Exception e){

                        e.printStackTrace();
                    }


                }

            }
        });
    }

    /**
     * Rewrites the stored item under the shared lock: it loads the existing record by UUID, copies
     * the task's current fields onto it and saves it back, so the record has to have been inserted
     * first. If the lookup or any later step throws, the error is logged and swallowed, and the
     * Completable still completes.
     */
    @Override
    public io.reactivex.Completable saveProgress(final DownloadTask task) {
        return io.reactivex.Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {

                synchronized (lock) {

                    Logger.d("THREAD USED: " + Thread.currentThread().getId() + " , " + Thread.currentThread().getId());

                    Logger.d("UPDATE  task status: " +
                            "uuid" + task.getUuid() + " , status: " + task.getStatus() + " state: " + task.getState() );

                    try{

                        // Blocks on the lookup and casts the result to the storage item type.
                        TDownloaderDownloadItem item = (TDownloaderDownloadItem) storage.findItemByUuid(task.getUuid()).blockingGet();

                        item.setUuid(task.getUuid()); // --> questo è uguale a item.getUuid() quindi, nn va aggiornato


                        item.setState(task.getState());
                        item.setAccountName(task.getSourceName());
                        item.setLastByteDownload(task.getBytesDone());

                        if (task.getHttpUrl() != null)
                            item.setUrlToDownload(task.getHttpUrl().toString());

                        if (task.getFileName() != null)
                            item.setNameFile(task.getFileName());


                        item.setDirectoryPath(task.getFileName());
                        item.setAllowRange(task.isRangeEnabled());
                        item.setUseFileNameHint(task.isServerRangeSupported());
                        item.setSegments(task.getSegmentCount());
                        item.setAllowTransferIn3G(task.isWifiOnly());
                        item.setAllowTransferOverLimit(task.isPriority());

                        // A missing reason is written as null, so a failure or pause the task has
                        // cleared is also cleared in storage.
                        if (task.getFailureReason() != null) {
                            item.setFailureReason(task.getFailureReason().name());
                        } else {
                            item.setFailureReason(null);
                        }

                        if (task.getPauseReason() != null) {
                            item.setPauseReason(task.getPauseReason().name());
                        } else {
                            item.setPauseReason(null);
                        }


                        // The stored cloud object is updated in place rather than replaced, and
                        // only when the task has one.
                        if (task.getCloudObject() != null){
                            applyCloudObject(task.getCloudObject(), item);
                        }

                        item.setEtag(task.getEtag());

                        item.setFinalizing(task.isResumeEnabled());

                        item.setContentLenght(task.getBytesCompleted());

                        item.setLastModified(task.getLastModifiedDate());

                        // Here any non-null segment store sets destination type 1, while
                        // insertTask requires a FileDestination.
                        if (task.getSegmentStore() != null){
                            item.setDestinationType(1);
                        }

                        item.setDestinationPath(task.getFileName());

                        // The directory path becomes the file's parent only when a file exists;
                        // otherwise the earlier value stays.
                        if (task.getFile() != null){
                            item.setDirectoryPath(task.getFile().getParentFile().getPath());
                        }



                        // For playlist tasks the stored record and segments are deleted first;
                        // each failure is reported to CrashReporter and does not stop the update.
                        // The playlist, names, key, paths and segment statuses are then rewritten
                        // from the task, and the item is saved again below.
                        if ( task instanceof M3u8DownloadTask){

                            try {
                                storage.deleteItemAndSegments(item);
                                storage.deleteItem(item).blockingGet();
                            }catch (RealmError realmError){
                                 CrashReporter.logException(realmError);

                            }catch (Exception e){
                                 CrashReporter.logException(e);
                            }


                            // Builds fresh segment rows with new UUIDs from the task's current
                            // entries, in playlist order.
                            M3u8DownloadTask m3u8DownloadTask = (M3u8DownloadTask) task;
                            RealmList<HlsMediaPlaylistSegmentStorageData> listSegmentStorageData = new RealmList<>();
                            for (MediaPlaylist.PlaylistEntry entry :m3u8DownloadTask.getPlaylist().entries
                            ) {

                                HlsMediaPlaylistSegmentStorageData segmentStorage = new HlsMediaPlaylistSegmentStorageData(
                                        String.valueOf(UUID.randomUUID()),
                                        entry.url,
                                        entry.durationUs,
                                        entry.discontinuitySequence,
                                        entry.relativeStartTimeUs,
                                        entry.encrypted,
                                        entry.keyUri,
                                        entry.iv,
                                        entry.byterangeOffset,
                                        entry.byterangeLength
                                );

                                listSegmentStorageData.add(segmentStorage);
                            }

                            // playlist storage
                            MediaPlaylist mediaPlaylist = m3u8DownloadTask.getPlaylist();


                            // Replaces the stored playlist's header and segment list with the
                            // task's current playlist and the new rows.
                            item.getPlaylistToDownload().updateInfoPlaylistAndSegment(
                                            mediaPlaylist,

                                            listSegmentStorageData

                                    );


                            item.setRelativePathFromRootWhereCreateLinkToTsM3U8(m3u8DownloadTask.getBaseUrl());

                            item.setNameFile(m3u8DownloadTask.getFileName());
                            item.setEncrypitionKey(m3u8DownloadTask.getKey());


                            item.setDestinationPath(((M3u8DownloadTask) task).getSaveDir());
                            item.setDirectoryPath(m3u8DownloadTask.getDownloadDir());

                            item.setState(m3u8DownloadTask.getState());

                            // Clears the old status rows for this UUID before the new list is
                            // attached, so statuses are replaced rather than appended.
                            storage.clearSegmentStatus(item.getUuid()).blockingGet();

                            // update segments status
                            RealmList<RequestDownloadStatusStorage> listSegmentStatusDownload = new RealmList<>();

                            // One status row per ParserState, in the task's segment order, which
                            // is how loadTasks reads them back. The local variable named storage
                            // hides the repository field inside this loop.
                            for (ParserState state:m3u8DownloadTask.getSegments()
                            ) {
                                // map to storage object

                                RequestDownloadStatusStorage storage = new RequestDownloadStatusStorage();
                                storage.setStateRequest(state.getValue());

                                listSegmentStatusDownload.add(storage);

                            }

                            item.setListSegmentStatus(listSegmentStatusDownload);

                            // Type 1 keeps the item on the playlist path when loadTasks reads it
                            // back.
                            item.setTypeDownload(1);

                        }


                        // save in storage
                        TDownloaderDownloadItem item1 = (TDownloaderDownloadItem)storage.saveItem(item).blockingGet();
                        // Logs the state that saveItem actually returned, to compare with the
                        // state logged before the update.
                        Logger.e("UPDATE after task status: " +
                                "uuid" + item1.getUuid() + " , status: " + item1.getState());
                    }catch (Exception e){


                        Logger.e("error update task: " + e.getMessage());
                        e.printStackTrace();

                    }



                }

            }
        });

    }



    /**
     * Converts a stored cloud object back to the runtime form. A null input gives an empty
     * CloudServiceObject, not null, so newItem always receives an object.
     */
    private CloudServiceObject toCloudServiceObject(TDownloaderCloudServiceObjectStorage cloudServiceObjectStorage){

        CloudServiceObject cloudServiceObject = new CloudServiceObject();

        if (cloudServiceObjectStorage != null){

            cloudServiceObject.setPath(cloudServiceObjectStorage.getPath());
            cloudServiceObject.setName(cloudServiceObjectStorage.getName());
            cloudServiceObject.setCreatedAt(cloudServiceObjectStorage.getCreatedAt());
            cloudServiceObject.setId(cloudServiceObjectStorage.getId());
            cloudServiceObject.setMimeType(cloudServiceObjectStorage.getMimeType());
            cloudServiceObject.setSize(cloudServiceObjectStorage.getSize());
            cloudServiceObject.setModifiedAt(cloudServiceObjectStorage.getModifiedAt());
            cloudServiceObject.setType(cloudServiceObjectStorage.getType());
            cloudServiceObject.setUrlShowOrStream(cloudServiceObjectStorage.getUrlShowOrStream());
            cloudServiceObject.setUrlThumbFile(cloudServiceObjectStorage.getUrlThumbFile());
            cloudServiceObject.setUrlWebFile(cloudServiceObjectStorage.getUrlWebFile());
        }


        return cloudServiceObject;

    }

    /**
     * Copies each field of the runtime object into a new storage row with a fresh random UUID, so
     * each insert gets its own row.
     */
    private TDownloaderCloudServiceObjectStorage toStorageObject(CloudServiceObject cloudServiceObject){

        TDownloaderCloudServiceObjectStorage cloudServiceObjectStorage = new TDownloaderCloudServiceObjectStorage();

        cloudServiceObjectStorage.setUuid(String.valueOf(UUID.randomUUID()));
        cloudServiceObjectStorage.setPath(cloudServiceObject.getPath());
        cloudServiceObjectStorage.setName(cloudServiceObject.getName());
        cloudServiceObjectStorage.setCreatedAt(cloudServiceObject.getCreatedAt());
        cloudServiceObjectStorage.setId(cloudServiceObject.getId());
        cloudServiceObjectStorage.setMimeType(cloudServiceObject.getMimeType());
        cloudServiceObjectStorage.setSize(cloudServiceObject.getSize());
        cloudServiceObjectStorage.setModifiedAt(cloudServiceObject.getModifiedAt());
        cloudServiceObjectStorage.setType(cloudServiceObject.getType());
        cloudServiceObjectStorage.setUrlShowOrStream(cloudServiceObject.getUrlShowOrStream());
        cloudServiceObjectStorage.setUrlThumbFile(cloudServiceObject.getUrlThumbFile());
        cloudServiceObjectStorage.setUrlWebFile(cloudServiceObject.getUrlWebFile());

        return cloudServiceObjectStorage;

    }

    /**
     * Overwrites the fields of the item's existing stored cloud object in place and keeps its
     * UUID; unlike toStorageObject, no new row is made.
     */
    private void applyCloudObject(CloudServiceObject src, TDownloaderDownloadItem dest){

        TDownloaderCloudServiceObjectStorage cloudServiceObjectStorage = dest.getItemToDownload();
        cloudServiceObjectStorage.setPath(src.getPath());
        cloudServiceObjectStorage.setName(src.getName());
        cloudServiceObjectStorage.setCreatedAt(src.getCreatedAt());
        cloudServiceObjectStorage.setId(src.getId());
        cloudServiceObjectStorage.setMimeType(src.getMimeType());
        cloudServiceObjectStorage.setSize(src.getSize());
        cloudServiceObjectStorage.setModifiedAt(src.getModifiedAt());
        cloudServiceObjectStorage.setType(src.getType());
        cloudServiceObjectStorage.setUrlShowOrStream(src.getUrlShowOrStream());
        cloudServiceObjectStorage.setUrlThumbFile(src.getUrlThumbFile());
        cloudServiceObjectStorage.setUrlWebFile(src.getUrlWebFile());

    }
}
