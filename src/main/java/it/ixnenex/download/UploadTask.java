/*
 * Holds the upload state shared by upload tasks: the raw integer state, the file source, session
 * parameters, byte counters and the Disposables of the running calls. getStatus and getState map
 * internal states to reported codes through mapStateToErrorCode, and setStatus maps some codes
 * back. Subclasses attach retryPolicy to their network calls. resultConsumer finishes folder
 * resolution and re-enters advanceState. pause and cancel dispose both subscription and
 * pollingTimer so no callback moves the state afterward.
 */
package it.ixnenex.download;

import io.reactivex.functions.Function;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.FileSource;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.core.TransferItem;
import it.ixnenex.core.TransferTask;
import it.ixnenex.transfer.FolderResolver;
import it.ixnenex.transfer.ResolutionPathsHandler;
import it.ixnenex.auth.service.CloudServiceRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

/**
 * Shared fields and status mapping for upload tasks. getState3 gives the raw state;
 * getStatus and getState report the mapped code.
 */
public abstract class UploadTask<C extends CloudService> extends BaseDownloadTask implements CloudServiceRequest{

    protected String fileName;
    protected String remotePath;
    protected String sourcePath;
    protected String parentId;
    protected boolean fileLoaded;
    protected boolean paused = false;
    protected PauseReason pauseReason = null;
    protected CloudServiceObject cloudObject;

    /**
     * Holds uploadUrl, expirationDateTime and nextExpectedRanges. advanceState treats a non-empty
     * map as a session that can be resumed.
     */
    protected Map<String, String> uploadParams = new HashMap<>();
    /**
     * Transient, so default Java serialization skips it.
     */
    protected transient long uploadedBytes;
    protected ErrorCode errorCode = null;
    protected FileSource file;
    /**
     * Replaced by each observer's onSubscribe, so it always refers to the latest network call.
     */
    protected io.reactivex.disposables.Disposable subscription = null;
    protected final C client;
    /**
     * True from starting a folder resolution until resultConsumer gets a result.
     */
    protected boolean scheduled;

    protected FolderResolver scheduler;
    /**
     * Subscription of the folder resolution, disposed when it succeeds or on pause or cancel.
     */
    protected io.reactivex.disposables.Disposable pollingTimer;
    protected io.reactivex.functions.BiConsumer<CloudServiceObject, Throwable> resultConsumer;

    protected Map<String, String> pendingParams = new HashMap<>();

    // Retries up to three times with exponential backoff; HTTP errors are not retried
    protected Function retryPolicy = new Function<io.reactivex.Flowable<Throwable>, org.reactivestreams.Publisher<Object>>() {

        @Override
        public org.reactivestreams.Publisher<Object> apply(io.reactivex.Flowable<Throwable> throwableFlowable) throws Exception {


            // Each error sets state 18 (reported 1013) and notifies. An HttpException is thrown
            // on, which ends the retries at once.
            return throwableFlowable.map(new Function<Throwable, Throwable>() {
                @Override
                public Throwable apply(Throwable throwable) throws Exception {

                    setState(18);
                    notifyUpdate(UploadTask.this);

                    if(throwable instanceof HttpException)
                        throw (HttpException) throwable;
                    else
                        return throwable;

                }
            }).zipWith(io.reactivex.Flowable.range(1, 4), new io.reactivex.functions.BiFunction<Throwable, Integer, Integer>() {
                @Override
                public Integer apply(Throwable throwable, Integer integer) throws Exception {
                    if(integer > 3){
                        if(throwable instanceof Exception)
                            throw (Exception) throwable;
                        throw io.reactivex.exceptions.Exceptions.propagate(throwable);
                    }
                    return integer;}
             }).flatMap(new Function<Integer, org.reactivestreams.Publisher<?>>() {
                @Override
                public org.reactivestreams.Publisher<?> apply(Integer integer) throws Exception {
                    return io.reactivex.Flowable.timer((long) java.lang.Math.pow(2, integer), TimeUnit.SECONDS);
                }
            });
        }
    };

    // Maps the internal state to the status code reported to observers
    private int mapStateToErrorCode(){

        // Logs the raw state before mapping, for debugging.
        android.util.Log.d("uploadtask", "internal state on mapping: " + state);

        if(state == 15){
            return 1002;
        }else if(state == 14){
            return 1009;
        }else if(state == 2 || state == 8){
            return 1003;
        }else if(state == 1){
            return 1001;
        }else if(state == 6){
            return 1006;
        }else if(state == 7){
            return 1005;
        }else if(state == 11){
            return 1004;
        }else if(state == 12){
            return 1007;
        }else if(state == 13){
            return 1008;
        }else if(state == 16 || state == 3 || state == 4 || state == 5 || state == 9 || state == 10){
            return 1011;
        }else if(state == 17){
            return 1010;
        }else if(state == 18){
            return 1013;
        }
        else{
            // Any state not listed above is reported like state 15.
            return 1002;
        }
    }

    public enum PauseReason {
        BY_USER, WAITING_NETWORK, WAITING_WIFI, WAITING_LIMIT
    }
    public enum ErrorCode {
        UNKNOWN, IO, HTTP_EXCEPTION, BAD_STATUS_CODE
    }

    public UploadTask(C client){
        this.client = client;

        // On error, an HttpException leads to state 15 and anything else to state 6. On success it
        // stores the folder object, marks the file loaded, re-enters advanceState to create the
        // session, and then disposes the resolution subscription.
        resultConsumer = new io.reactivex.functions.BiConsumer<CloudServiceObject, Throwable>() {
            @Override
            public void accept(CloudServiceObject result, Throwable error) throws Exception {
                android.util.Log.d("uploadTask", "consumed");

                if(error != null){
                    if(error instanceof HttpException){
                        setState(15);
                    }
                    else {
                        setState(6);
                    }
                    notifyUpdate(UploadTask.this);

                }else {
                    cloudObject = result;
                    scheduled = false;
                    fileLoaded = true;
                    setState(1);
                    notifyUpdate(UploadTask.this);
                    advanceState();

                    if(pollingTimer != null)
                        pollingTimer.dispose();
                }
            }
        };
    }

    // Maps a reported status code back to the internal state
    @Override
    public void setStatus(int status) {

        // Only the listed codes change the state, and the others leave it unchanged. 1002 maps to
        // state 4 (status query), not back to 15.
        if(status == 1002){
            state = 4;
        }
        if(status == 1013){
            state = 18;
        }
        if(status == 1007){
            state = 12;
            pauseReason = PauseReason.WAITING_LIMIT;
        }
        if(status == 1008){
            state = 13;
        }
        if(status == 1004){
            state = 11;
            pauseReason = PauseReason.BY_USER;
        }
        if(status == 1011){
            state = 16;
        }
        if(status == 1010){
            state = 17;
            this.pauseReason = PauseReason.WAITING_NETWORK;
        }
    }

    @Override
    public void setActive(Boolean isActive) {
        allowed = isActive;
    }

    @Override
    public CloudServiceObject getServiceObject() {
        return cloudObject;
    }

    /**
     * Each event is sent twice: the task on one stream and its item on the other.
     */
    @Override
    protected void notifyCompletion(TransferTask dTask){
        completions.onNext(dTask);
        completionStates.onNext(dTask.getItem());
    }

    @Override
    protected void notifyUpdate(TransferTask dTask){
        updates.onNext(dTask);
        updateStates.onNext(dTask.getItem());
    }

    /**
     * Whether the delete worked is only logged.
     */
    protected void deleteFile(String fileName){
        File file = new File(fileName);
        boolean deleted = file.delete();
        android.util.Log.d("uploadtask", "File deleted: " + deleted + ", path:" + fileName);
    }

    protected abstract void advanceState();

    public String getFileName(){return fileName;}

    /**
     * Reads the same allowed flag that setActive, setResumable and isPriority use.
     */
    public Boolean getCanResume() {
        return allowed;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    protected UploadTask asUploadTask(){
        return this;
    }

    public long getBytesSent() {
        return bytesDone;
    }

    public long getUploadedBytes(){
        return uploadedBytes;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getParentId() {
        return parentId;
    }

    public Map<String, String> getUploadParams(){
        return uploadParams;
    }

    public String getSourcePath(){
        return sourcePath;
    }

    public PauseReason getPauseReason(){
        return pauseReason;
    }

    public FileSource getFile(){
        return file;
    }

    /**
     * The raw internal state, unlike getState and getStatus, which return mapped codes.
     */
    public int getState3(){
        return state;
    }

    /**
     * Returns url, the same value as getUuid, and setTitle writes it.
     */
    public String getTitle() {
        return url;
    }

    public CloudServiceRequest asTaskView(){
        return this;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isFileLoaded() {
        return fileLoaded;
    }

    @Override
    public String getUuid() {
        return url;
    }

    public void setFileName(String path) {
        this.fileName = path;
    }

    public void setAvailable(Boolean available) {
        this.resumable = available;
    }

    @Override
    public void cancel() {
        // Disposing the running call means its observer never gets a result that could move the
        // state after the cancel.
        if(subscription != null)
            subscription.dispose();

        if(pollingTimer != null)
            pollingTimer.dispose();

        // State 13 reports 1008. pollingTimer is disposed here as well.
        state = 13;
        notifyUpdate(this);
    }

    public void setResumable(Boolean resume) {
        this.allowed = resume;
    }

    @Override
    public Boolean isPriority() {
        return allowed;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public TransferItem getItem() {
        return this.asTaskView();
    }

    public void setCloudObject(CloudServiceObject cloudObject) {
        this.cloudObject = cloudObject;
    }

    /**
     * Returns fileName.
     */
    @Override
    public String getAccessToken(){
        return fileName;
    };

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public Boolean isWifiOnly() {
        return resumable;
    }

    public void setFileLoaded(boolean fileLoaded) {
        this.fileLoaded = fileLoaded;
    }

    @Override
    public String getName() {
        // Falls back to "N.D." when no error is recorded.
        return errorCode != null ? errorCode.name(): "N.D.";
    }

    public void setBytesSent(long bytesSent) {
        this.bytesDone = bytesSent;
    }

    public void setUploadedBytes(long uploadedBytes){
        this.uploadedBytes = uploadedBytes;
    }

    @Override
    public long getTotalBytes() {
        // Returns bytesDone, the offset the server has confirmed.
        return bytesDone;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    @Override
    public int getStatus() {
        return mapStateToErrorCode();
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setUploadParams(Map<String, String> uploadParams) {
        this.uploadParams = uploadParams;
    }

    public void setSourcePath(String filePath) {
        this.sourcePath = filePath;
    }

    public void setPauseReason(PauseReason pauseReason) {
        this.pauseReason = pauseReason;
    }

    public void setListener(ResolutionPathsHandler resolutionPathsHandler) {}

    /**
     * pause does not change state. The reason is BY_USER only if state 11 was set beforehand, for
     * example through setStatus(1004). Otherwise it is WAITING_NETWORK.
     */
    @Override
    public void pause() {
        android.util.Log.d("uploadtask", "paused called, state before: " + state);

        if(subscription != null)
            subscription.dispose();

        if(pollingTimer != null)
            pollingTimer.dispose();

        if(state == 11)
            pauseReason = PauseReason.BY_USER;
        else
            this.pauseReason = PauseReason.WAITING_NETWORK;

        notifyUpdate(this);
    }

    public void setScheduler(FolderResolver scheduler) {
        this.scheduler = scheduler;
    }



    @Override
    public long getDownloadedBytes() {
        // The size of the file source, used as the total for progress and speed.
        return file.getSize();
    }

    public void setFile(FileSource file) {
        this.file = file;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public long getSpeed() {
        // Returns the running uploadedBytes total.
        return uploadedBytes;
    }

    public void setTitle(String title) {
        this.url = title;
    }

    @Override
    public int getState() {
        return mapStateToErrorCode();
    }

    @Override
    public int getRetryCount() {
        // Percentage of the file confirmed by the server. For example, 2,500,000 of 10,000,000
        // bytes gives 25. When bytesSent is 0 it returns 0 without dividing.
        return getBytesSent() > 0 ? (int) ((((double) getBytesSent() * 1.0) / ((double) getDownloadedBytes()) * 1.0) * 100) : 0;
    }

    @Override
    public String getServiceName() {
        // Returns parentId.
        return parentId;
    }

    @Override
    public String getLocalPath() {
        // Needs cloudObject, which resultConsumer or setCloudObject sets.
        return cloudObject.getPath();
    }

    @Override
    public long getLastModified() {
        // Returns the inherited length field.
        return length;
    }
}
