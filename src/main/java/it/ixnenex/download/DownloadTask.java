/*
 * Runs one download through the downloader's listener callbacks. DownloadCallback receives start,
 * connect, progress, error and completion events; it updates the integer state, the failure and
 * pause reasons, the validators (lastModified, etag) and the byte counters, then publishes the
 * task through notifyUpdate and notifyCompletion. Errors are classified: HTTP errors get up to
 * three backoff retries, scheduled on a HandlerThread-backed RetryHandler that calls startDownload
 * again, while resume-related errors discard partial data. Subclasses must set loader and request
 * before startDownload, and segmentStore and connectionChecker before callbacks arrive. The
 * integer state is exposed as external codes through mapStatusToCode and can be set from them
 * through setStatus.
 */
package it.ixnenex.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import io.reactivex.Observable;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.downloader.CannotResumeException;
import it.ixnenex.downloader.DestinationIOException;
import it.ixnenex.downloader.DownloadListener2;
import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.FileDestination;
import it.ixnenex.downloader.HttpIOException;
import it.ixnenex.downloader.InsufficientSpaceException;
import it.ixnenex.downloader.InvalidContentRangeException;
import it.ixnenex.downloader.ResourceChangedException;
import it.ixnenex.downloader.UnsuccessfulStatusCodeException;
import it.ixnenex.downloader.UnsupportedRangeException;
import it.ixnenex.downloader.segmented.OkUrlDownloader;
import it.ixnenex.downloader.m.SpeedMeter;
import it.ixnenex.auth.service.CloudServiceCredentials;
import it.ixnenex.cloud.Backoff;
import it.ixnenex.core.NetworkState;
import it.ixnenex.core.TransferItem;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import okhttp3.HttpUrl;

public abstract class DownloadTask<C extends CloudService> extends BaseDownloadTask implements CloudServiceCredentials {
    public enum PauseReason {
        BY_USER, WAITING_NETWORK, WAITING_WIFI, WAITING_EB_RETRY, WAITING_LIMIT, WAITING_LIMIT_RETRY
    }

    public enum FailureReason {
        UNKNOWN, IO, INSUFFICIENT_SPACE, HTTP_EXCEPTION,
        DESTINATION_EXCEPTION, RESOURCE_CHANGED, BAD_STATUS_CODE,
        INVALID_CONTENT_RANGE, CANNOT_RESUME, UNSUPPORTED_RANGE
    }

    private static String LOG_TAG = "DOWNLOADTASK";
    /**
     * lock serializes startDownload, so two callers cannot both pass the downloading check and
     * start the loader twice. stateLock separately guards the callbacks' writes of downloading.
     */
    private final Object lock = new Object();
    protected io.reactivex.disposables.Disposable disposable = null;
    protected transient HttpUrl httpUrl;
    /**
     * Starts at -1, meaning unknown. onProgress stores the loader's total here, and
     * getDownloadedBytes falls back to the cloud object's size while this value is not positive.
     */
    protected long bytesCompleted = -1;
    protected Date lastModified;
    protected String etag;
    protected int retryCount;
    /**
     * Allows exactly one automatic reset after a resume-related error; onError clears it the first
     * time that happens.
     */
    private boolean firstAttempt = true;
    protected DownloadCallback callback;
    protected transient File file;
    private String fileName;
    protected String sourceName;
    protected FailureReason failureReason = null;
    protected PauseReason pauseReason = null;
    private boolean downloading = false;
    private long lastProgressTime;
    private NetworkState connectionChecker;
    protected boolean resumeEnabled;
    protected boolean rangeEnabled;
    protected int segmentCount;
    protected it.ixnenex.downloader.DownloadTask call;
    protected DownloadRequest request;
    protected OkUrlDownloader loader;
    private RetryHandler retryHandler;
    private HandlerThread handlerThread;
    private Object stateLock = new Object();
    protected final C client;

    public DownloadTask(C client) {
        this.client = client;
    }

    protected class DownloadCallback implements DownloadListener2 {

        @Override
        public void onStarted(it.ixnenex.downloader.DownloadTask call) {
            android.util.Log.d(LOG_TAG, "Download finalizing: ");
            android.util.Log.d(LOG_TAG, "params: " + call.request().isResumable() + " , " + call.request().getResumeOffset() + " , " + call.request().getLastModified() + " , " + call.request().isIfRange());
            DownloadTask.this.call = call;
            // Clears both reasons so an earlier pause or failure does not outlive the new attempt.
            // State 4 maps to external code 1012.
            pauseReason = null;
            failureReason = null;
            synchronized (stateLock) {
                downloading = true;
            }
            setInternalState(4);
            notifyUpdate(DownloadTask.this);
        }

        @Override
        public void onConnected(it.ixnenex.downloader.DownloadTask call, int connections, long length, boolean acceptsRanges, String contentType, Date date, String etag2) {
            android.util.Log.d("DOWNLOADTASK", "Download started. Segments: " + String.valueOf(connections) + " - LastModified: " + lastModified + ", ETag: " + etag2);
            android.util.Log.d("DOWNLOADTASK", "params: " + call.request().isResumable() + " , " + call.request().getResumeOffset() + " , " + call.request().getLastModified() + " , " + call.request().isIfRange());
            android.util.Log.d(LOG_TAG, "started");
            synchronized (stateLock) {
                downloading = true;
            }
            pauseReason = null;
            failureReason = null;
            lastProgressTime = 0;
            // A fresh SpeedMeter is created per connection, sized to the reported length. The
            // server's date and ETag are kept as validators for a later resumed request.
            writer = new SpeedMeter(length);
            DownloadTask.this.call = call;
            lastModified = date;
            DownloadTask.this.etag = etag2;
            setInternalState(3);
            try {
                if (length != -1) {
                    // Reserves the length plus one connection's share plus the network speed
                    // limit. For example, length 1000 over 4 connections with a limit of 100
                    // reserves 1000+250+100 = 1350. If space runs out, the state becomes 6 and the
                    // call is cancelled, and the final notifyUpdate publishes that failure.
                    segmentStore.reserveSpace(length + (length / connections) + connectionChecker.getSpeedLimit());
                }
                setInternalState(3);
            } catch (InsufficientSpaceException exc) {
                android.util.Log.d(LOG_TAG, "From Callback onUrlDownloadStarted: " + exc.toString());
                setInternalState(6);
                failureReason = FailureReason.INSUFFICIENT_SPACE;
                DownloadTask.this.call.cancel();
            }
            notifyUpdate(DownloadTask.this);
        }

        @Override
        public void onProgress(it.ixnenex.downloader.DownloadTask call, long bytesCompleted, long bytesTotal) {
            android.util.Log.d(LOG_TAG, "progress , currentbytes: " + bytesCompleted);
            DownloadTask.this.call = call;
            // The names cross over here: the field bytesCompleted receives the total size, while
            // the bytesCompleted parameter, the bytes received so far, goes to bytesDone through
            // setBytesDone.
            DownloadTask.this.bytesCompleted = bytesTotal;
            synchronized (stateLock) {
                downloading = true;
            }
            setBytesDone(bytesCompleted);
            try {
                writer.setCurrentBytes(bytesCompleted);
            } catch (Exception e) {
                e.printStackTrace();
            }
            long time = System.currentTimeMillis();
            // Throttles events to one per 500 ms. Because onConnected resets lastProgressTime to
            // 0, the first progress call after connecting always emits.
            if (time - lastProgressTime >= 500) {
                lastProgressTime = time;
                notifyCompletion(DownloadTask.this);
                notifyUpdate(DownloadTask.this);
            }
        }

        @Override
        public void onError(it.ixnenex.downloader.DownloadTask call, Exception exc) {
            android.util.Log.d(LOG_TAG, "failed");
            android.util.Log.d(LOG_TAG, "params: " + call.request().isResumable() + " , " + call.request().getResumeOffset() + " , " + call.request().getLastModified() + " , " + call.request().isIfRange());
            exc.printStackTrace();
            DownloadTask.this.call = call;
            synchronized (stateLock) {
                downloading = false;
            }
            String msg;
            android.util.Log.d(LOG_TAG, "Download failed. Error: " + exc.toString());
            // State 6 is the default outcome. The branches below overwrite it for network waits,
            // backoff retries or a reset retry.
            setInternalState(6);
            android.util.Log.d("transfermanager", "*********STOP CALL ON DOWNLOAD FOR ERROR************" + downloading + " , error: " + exc.getMessage());
            if (exc instanceof IOException) {
                failureReason = FailureReason.IO;
                if (exc instanceof InsufficientSpaceException) {
                    failureReason = FailureReason.INSUFFICIENT_SPACE;
                    msg = "Download failed. Insufficient space exception";
                } else if (exc instanceof DestinationIOException) {
                    failureReason = FailureReason.DESTINATION_EXCEPTION;
                    msg = "Download failed. Destination exception";
                    cancelSegments(DownloadTask.this);
                } else if (exc instanceof HttpIOException) {
                    failureReason = FailureReason.HTTP_EXCEPTION;
                    setInternalState(10);
                    // A non-zero connection status makes the task wait (state 8) instead of
                    // failing. The pause reason is WAITING_NETWORK for status 2 and WAITING_WIFI
                    // otherwise, and the retry budget restarts.
                    int netState = connectionChecker.getConnectionStatus();
                    if (netState != 0) {
                        setInternalState(8);
                        pauseReason = netState == 2 ? PauseReason.WAITING_NETWORK : PauseReason.WAITING_WIFI;
                        failureReason = null;
                        retryCount = 0;
                        msg = "Download failed. Http exception: Network issue: " + pauseReason;
                    } else if (retryCount >= 3 || pauseReason != null) {
                        msg = "Download failed. Http exception: Failure reason: " + failureReason + ". Retried already too many times. retryCounter: " + retryCount + " - MaxAttemptsRetry: 3";
                    } else {
                        android.util.Log.d("transfermanager", "*********STOP CALL ON DOWNLOAD END READY FOR BACKOFF************" + downloading + " , error: " + exc.getMessage());
                        setInternalState(13);
                        pauseReason = PauseReason.WAITING_EB_RETRY;
                        failureReason = null;
                        // Example: a first failure raises retryCount from 0 to 1, logs "2 attempts
                        // remaining" and posts message 1 after Backoff.randomizedDelay(1).
                        // RetryHandler restarts only if the state is then one it accepts.
                        retryCount++;
                        msg = "Download failed. Http exception: Will retry. " + String.valueOf(3 - retryCount) + " attempts remaining";
                        retryHandler.sendMessageDelayed(retryHandler.obtainMessage(1), Backoff.randomizedDelay(retryCount));
                    }
                } else {
                    msg = "Download failed. IOException";
                }
            } else if (exc instanceof UnsuccessfulStatusCodeException) {
                failureReason = FailureReason.BAD_STATUS_CODE;
                msg = "Download failed. Failure reason: bad status code";
                // Stopping the handler thread drops any pending backoff message, so a bad status
                // code ends retrying.
                stopHandler();
            } else if ((exc instanceof ResourceChangedException) || (exc instanceof InvalidContentRangeException) || (exc instanceof CannotResumeException) || (exc instanceof UnsupportedRangeException)) {
                // Resume-related errors discard the validators and the partial segments, so the
                // next request starts from zero.
                resetState(DownloadTask.this, toFailureReason(exc));
                cancelSegments(DownloadTask.this);
                // Only the first such error on a resumable request becomes a retryable pause
                // (state 2, WAITING_LIMIT_RETRY). The restart is left to a later start call, such
                // as DropboxDownloadTask.resumeOrStart, which restarts tasks in state 2.
                if (!firstAttempt || !call.request().isResumable()) {
                    msg = "Download failed. Failure reason: " + failureReason;
                } else {
                    msg = "Download failed. Will retry, firstAttempt available";
                    firstAttempt = false;
                    setInternalState(2);
                    pauseReason = PauseReason.WAITING_LIMIT_RETRY;
                    failureReason = null;
                }
            } else {
                failureReason = FailureReason.UNKNOWN;
                msg = "Download failed. Failure reason: unknown";
                stopHandler();
            }
            android.util.Log.d(LOG_TAG, msg);
            android.util.Log.d(LOG_TAG, state + "");
            notifyUpdate(DownloadTask.this);
        }

        @Override
        public void onCompleted(it.ixnenex.downloader.DownloadTask call) {
            android.util.Log.d("DOWNLOADTASK", "Download success: ");
            android.util.Log.d("DOWNLOADTASK", "params: " + call.request().isResumable() + " , " + call.request().getResumeOffset() + " , " + call.request().getLastModified() + " , " + call.request().isIfRange());
            DownloadTask.this.call = call;
            // Marks completion (state 5) and stops the retry thread, since no further backoff is
            // needed.
            setInternalState(5);
            synchronized (stateLock) {
                downloading = false;
            }
            failureReason = null;
            pauseReason = null;
            notifyUpdate(DownloadTask.this);
            stopHandler();
        }

    }

    /**
     * Runs on the task's own HandlerThread. It acts only on message 1 and only while the state is
     * 3, 1, 12 or 13, so a task that has moved to any other state ignores a late retry.
     */
    private class RetryHandler extends Handler {

        public RetryHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && (state == 3 || state == 1 || state == 12 || state == 13)) {
                // Status 0 is the only one treated as usable. Any other status moves the task to
                // state 8 to wait.
                if (connectionChecker.getConnectionStatus() == 0) {
                    android.util.Log.d(LOG_TAG, "backoff");
                    startDownload();
                } else {
                    setInternalState(8);
                    notifyUpdate(DownloadTask.this);
                }
            }
        }
    }

    /**
     * Quitting the looper discards queued retries; startDownload recreates the thread when it is
     * next needed.
     */
    private void stopHandler() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
            retryHandler = null;
        }
    }

    /**
     * Clears everything a resumed request would rely on (offset, date, ETag) and the retry budget,
     * while storing the given reason.
     */
    protected static void resetState(DownloadTask task, FailureReason reason) {
        task.failureReason = reason;
        task.bytesCompleted = 0;
        task.lastModified = null;
        task.etag = null;
        task.retryCount = 0;
    }

    /**
     * Deletes segments 0 to segmentCount-1 and then the destination file; segmentStore must
     * already be set.
     */
    protected static void cancelSegments(DownloadTask task) {
        for (int i = 0; i < task.segmentCount; i++) {
            task.segmentStore.deleteSegment(i);
        }
        task.segmentStore.deleteFile();
    }

    /**
     * Resets the task and returns true only for RESOURCE_CHANGED, INVALID_CONTENT_RANGE,
     * CANNOT_RESUME or UNSUPPORTED_RANGE. Any other reason, including null, leaves the task
     * untouched.
     */
    protected static boolean resetIfResumable(DownloadTask task) {
        FailureReason reason = task.failureReason;
        if (reason != FailureReason.RESOURCE_CHANGED && reason != FailureReason.INVALID_CONTENT_RANGE
                && reason != FailureReason.CANNOT_RESUME && reason != FailureReason.UNSUPPORTED_RANGE) {
            return false;
        }
        resetState(task, reason);
        return true;
    }

    /**
     * The specific types are tested before the plain IOException check because several of them are
     * IOException subtypes, as the nesting in onError shows. Any other exception maps to UNKNOWN.
     */
    protected static FailureReason toFailureReason(Exception exc) {
        if (exc instanceof CannotResumeException) {
            return FailureReason.CANNOT_RESUME;
        }
        if (exc instanceof DestinationIOException) {
            return FailureReason.DESTINATION_EXCEPTION;
        }
        if (exc instanceof HttpIOException) {
            return FailureReason.HTTP_EXCEPTION;
        }
        if (exc instanceof InsufficientSpaceException) {
            return FailureReason.INSUFFICIENT_SPACE;
        }
        if (exc instanceof InvalidContentRangeException) {
            return FailureReason.INVALID_CONTENT_RANGE;
        }
        if (exc instanceof ResourceChangedException) {
            return FailureReason.RESOURCE_CHANGED;
        }
        if (exc instanceof UnsuccessfulStatusCodeException) {
            return FailureReason.BAD_STATUS_CODE;
        }
        if (exc instanceof UnsupportedRangeException) {
            return FailureReason.UNSUPPORTED_RANGE;
        }
        if (exc instanceof IOException) {
            return FailureReason.IO;
        }
        return FailureReason.UNKNOWN;
    }

    // Maps an external transfer code to the internal state
    @Override
    public void setStatus(int mapped) {
        // Codes not listed leave the state unchanged. Codes 1001, 1003, 1005, 1006 and 1013 map by
        // subtracting 1000, so 1003 becomes 3. This is not a full inverse of mapStatusToCode: 1002
        // sets state 11, and state 11 maps back to the default 1002.
        android.util.Log.d(LOG_TAG, "transfer mapping: " + mapped);
        if (mapped == 1002) {
            state = 11;
        }
        if (mapped == 1007) {
            state = 2;
        }
        if (mapped == 1008) {
            state = 9;
        }
        if (mapped == 1004) {
            state = 7;
        }
        if (mapped == 1011) {
            state = 12;
        }
        if (mapped == 1010) {
            state = 8;
        }
        if (mapped == 1012) {
            state = 4;
        }
        if (mapped == 1001 || mapped == 1003 || mapped == 1005 || mapped == 1006 || mapped == 1013) {
            state = mapped - 1000;
        }
    }

    public void setFailureReason(DownloadTask.FailureReason failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public void setActive(Boolean active) {
        this.allowed = active;
    }

    public void setResumeEnabled(boolean resume) {
        resumeEnabled = resume;
    }

    public void setCloudObject(CloudServiceObject cloudObject) {
        this.cloudObject = cloudObject;
    }

    public void setBytesDone(long bytesDone) {
        this.bytesDone = bytesDone;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public void setConnectionChecker(NetworkState connectionChecker) {
        this.connectionChecker = connectionChecker;
    }

    public void setPauseReason(DownloadTask.PauseReason pauseReason) {
        this.pauseReason = pauseReason;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public void setInternalState(int state) {
        this.state = state;
    }

    public void setHttpUrl(HttpUrl httpUrl) {
        this.httpUrl = httpUrl;
    }

    public void setServerRangeSupported(boolean serverRangeSupported) {
        this.serverRangeSupported = serverRangeSupported;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    protected void startDownload() {
        // Precondition: loader and request must already be set, as
        // DropboxDownloadTask.startRequest does. If a download is running the call returns with no
        // side effects; otherwise each call hands a fresh DownloadCallback to the loader.
        synchronized (lock) {
            Log.d("transfermanager", "*********START CALL ON DOWNLOAD************" + downloading);
            if (downloading) {
                return;
            }
            android.util.Log.d("transfermanager", "*********DOWNLOAD STARTED************" + downloading);
            android.util.Log.d(LOG_TAG, "started called in task");
            // The retry thread is created lazily and reused until stopHandler quits it.
            if (handlerThread == null) {
                handlerThread = new HandlerThread("DownloadTaskHandler");
                handlerThread.start();
                retryHandler = new RetryHandler(handlerThread.getLooper());
            }
            callback = new DownloadCallback();
            loader.download(request, callback);
        }
    }

    public String getSourceName() {
        return sourceName;
    }

    public C getClient() {
        return client;
    }

    public long getBytesCompleted() {
        return bytesCompleted;
    }

    public FileDestination getSegmentStore() {
        return segmentStore;
    }

    @Override
    public String getClientId() {
        return cloudObject.getPath();
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String getUuid() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public String getEtag() {
        return etag;
    }

    @Override
    public void cancel() {
        // Moves to state 9 (external code 1008) and publishes it, then deletes the partial
        // segments and the file, so a cancelled task cannot resume from its data.
        if (disposable != null) {
            disposable.dispose();
        }
        if (this.call != null) {
            this.call.cancel();
            this.call = null;
        }
        state = 9;
        this.downloading = false;
        notifyUpdate(this);
        cancelSegments(this);
    }

    public DownloadTask.FailureReason getFailureReason() {
        return failureReason;
    }

    @Override
    public Boolean isPriority() {
        return allowed;
    }

    @Override
    public TransferItem getItem() {
        return this.asTask();
    }

    public CloudServiceObject getCloudObject() {
        return cloudObject;
    }

    public long getBytesDone() {
        return bytesDone;
    }

    @Override
    public Boolean isWifiOnly() {
        return resumable;
    }

    public Date getLastModifiedDate() {
        return lastModified;
    }

    @Override
    public String getName() {

        // Exposes the failure reason's enum name, or an empty string while none is set.
        if (failureReason != null) {
            return failureReason.name();
        }
        return "";
    }

    public DownloadTask.PauseReason getPauseReason() {
        return pauseReason;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    /**
     * Reports bytesDone, the bytes received so far, as getSpeed and getBytesDone also do.
     */
    @Override
    public long getTotalBytes() {
        return bytesDone;
    }

    public int getInternalState() {
        return state;
    }

    @Override
    public int getStatus() {
        return mapStatusToCode();
    }

    public HttpUrl getHttpUrl() {
        return httpUrl;
    }

    public String getUrl() {
        return url;
    }

    public CloudServiceCredentials asTask() {
        return this;
    }

    @Override
    public String getScope() {
        return cloudObject.getName();
    }

    public boolean isRangeEnabled() {
        return rangeEnabled;
    }

    @Override
    public Observable observeProgress() {
        return updates;
    }

    public boolean isResumeEnabled() {
        return resumeEnabled;
    }

    @Override
    public void pause() {
        android.util.Log.d("downloadtaks", "paused called, state before: " + state);
        // Only state 7 counts as a user pause; from any other state the reason is WAITING_NETWORK.
        // The state number is not changed here.
        if (state == 7) {
            pauseReason = PauseReason.BY_USER;
        } else {
            pauseReason = PauseReason.WAITING_NETWORK;
        }

        if (disposable != null) {
            disposable.dispose();
        }
        if (this.call != null) {
            this.call.cancel();
            this.call = null;
        }
        downloading = false;
        notifyUpdate(this);
    }

    @Override
    public String getState2() {
        CloudServiceObject object = cloudObject;
        // Returns an empty string when no cloud object is set, otherwise the object's MIME type.
        if (object == null) {
            return "";
        }
        return object.getMimeType();

    }

    public boolean isServerRangeSupported() {
        return serverRangeSupported;
    }

    @Override
    public long getDownloadedBytes() {
        // Uses the total reported during the download. Before the first progress event (value -1)
        // or after a reset (0), it uses the cloud object's size, which must then be set.
        if (bytesCompleted > 0) {
            return bytesCompleted;
        }
        return cloudObject.getSize();
    }

    // Internal use to map status numbers
    protected int mapStatusToCode() {
        Log.d(LOG_TAG, "internal mapping: " + state);
        // Any state not listed, such as 0 or 11, falls through to 1002, the same code as state 10.
        if (state == 10) {
            return 1002;
        } else if (state == 3) {
            return 1003;
        } else if (state == 1) {
            return 1001;
        } else if (state == 6) {
            return 1006;
        } else if (state == 5) {
            return 1005;
        } else if (state == 7) {
            return 1004;
        } else if (state == 2) {
            return 1007;
        } else if (state == 9) {
            return 1008;
        } else if (state == 8) {
            return 1010;
        } else if (state == 4) {
            return 1012;
        } else if (state == 13) {
            return 1013;
        } else if (state == 12) {
            return 1011;
        }

        return 1002;
    }

    @Override
    public Observable getChildren() {
        return updateStates;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public long getSpeed() {
        return bytesDone;
    }

    public void setRangeEnabled(boolean rangeActive) {
        this.rangeEnabled = rangeActive;
    }

    @Override
    public int getState() {
        return mapStatusToCode();
    }

    public void setResumable(Boolean resumable) {
        this.resumable = resumable;
    }

    @Override
    public int getRetryCount() {
        // Returns a percentage, not a count: bytesDone divided by getDownloadedBytes and
        // truncated, so 250 of 1000 bytes gives 25. A zero or negative bytesDone yields 0 without
        // dividing.
        if (getBytesDone() > 0) {
            return (int) ((((double) getBytesDone()) / ((double) getDownloadedBytes())) * 1.0 * 100.0);
        }
        return 0;
    }

    public void setBytesCompleted(long bytesCompleted) {
        this.bytesCompleted = bytesCompleted;
    }

    public void setSegmentStore(FileDestination segmentStore) {
        this.segmentStore = segmentStore;
    }

    @Override
    public Observable getRelatedItems() {
        return completionStates;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getLocalPath() {
        return cloudObject.getPath();
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public long getLastModified() {
        return length;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * Declared at the end but used throughout: segmentStore by cancelSegments and onConnected,
     * cloudObject by the path, name and size getters.
     */
    protected transient FileDestination segmentStore;
    protected CloudServiceObject cloudObject;
    protected boolean serverRangeSupported;

}
