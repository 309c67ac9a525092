/*
 * Runs one HTTP download through a segmented download engine and exposes it as a task that callers
 * can start, pause, cancel and poll. start2 moves the task into a runnable state and calls
 * startDownload, which builds a DownloadRequest from the item's URL, segment count and
 * destination, adds resume validators when an earlier attempt left some, and passes it to
 * executeRequest. The engine's listener callbacks then write the shared fields (state, lastError,
 * waitState, downloadedBytes, currentCall) and call notifyUpdate after each change. HTTP failures
 * while the network is up schedule up to three delayed retries on a HandlerThread, whose
 * TaskHandler calls executeRequest again. toErrorCode turns internal states into caller-facing
 * codes, and setStatus maps some of those codes back.
 */
package it.ixnenex.tdownloader.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import io.reactivex.Observable;

import it.ixnenex.CrashReporter;
import it.ixnenex.core.NetworkState;
import it.ixnenex.core.TransferItem;
import it.ixnenex.cloud.Backoff;
import it.ixnenex.download.BaseDownloadTask;
import it.ixnenex.download.DownloadTask.FailureReason;
import it.ixnenex.download.DownloadTask.PauseReason;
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
import it.ixnenex.tdownloader.model.BrowserDownloadItem;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Holds both the resume metadata kept between attempts (etag, lastModified, downloadedBytes,
 * segmentCount) and the live engine objects, which startDownload builds again on each start.
 */
public class DownloadTask extends BaseDownloadTask implements DownloadTaskState {

   private OkHttpClient client;
   private HandlerThread handlerThread;
   private TaskHandler handler;
   /**
    * Engine handle for the running transfer; pause and cancel cancel it and set it to null, and
    * each listener callback replaces it with the task it was given.
    */
   private it.ixnenex.downloader.DownloadTask currentCall;
   private OkUrlDownloader engine;
   private DownloadRequest request;
   private io.reactivex.disposables.Disposable disposable = null;
   /**
    * When true, a finished download ends in state 4 instead of 5 (see onCompleted).
    */
   private Boolean finishAsPaused = false;
   protected boolean canResume;
   protected boolean partial;
   protected transient FileDestination fileWriter;
   protected int segmentCount;
   protected Date lastModified;
   protected String etag;
   protected boolean useIfRange;
   /**
    * -1 means no byte count has been recorded; startDownload sends a resume offset only when this
    * is above 0.
    */
   protected long downloadedBytes = -1L;
   protected FailureReason lastError = null;
   protected PauseReason waitState = null;
   /**
    * Set true by the started, connected and progress callbacks and false on error, completion,
    * pause and cancel; executeRequest refuses to start a new call while it is true.
    */
   private boolean callbackActive = false;
   /**
    * Allows one automatic restart after a range or validator failure; onError clears it when used,
    * and nothing in this class sets it again.
    */
   private boolean limitRetryPending = true;
   private final Object stateLock = new Object();
   private final Object progressLock = new Object();
   /**
    * Number of HTTP retries scheduled so far, capped at 3; reset when the network drops and by
    * resetForRetry.
    */
   private int retryCounter;
   private BrowserDownloadItem downloadItem;

   private NetworkState networkMonitor;
   /**
    * Time of the last progress notification; onConnected resets it to 0 so the first progress
    * callback always notifies.
    */
   private long lastProgressTime;
   private File destinationFile;
   private Boolean retryEnabled;
   protected long totalBytes;


   // One thread at a time, as a single-thread executor, but the idle thread ends after a minute,
   // so a finished task leaves none behind; the next start makes a new one.
   private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
   {
      executor.allowCoreThreadTimeOut(true);
   }

   public DownloadTask(OkHttpClient client) {
      this.client = client;
   }


   // Maps the internal state to the status code exposed to callers.
   private int toErrorCode() {
      // States with no case below, such as 11, fall back to 1002.
      int error = 1002;
      // The mapping is not a fixed offset: for example, state 7 becomes 1004 and state 2 becomes
      // 1007, and setStatus applies the same pairs in reverse for the codes it accepts.
      if (state == 10) {
         error = 1002;
      } else if (state == 3) {
         error = 1003;
      } else if (state == 1) {
         error = 1001;
      } else if (state == 6) {
         error = 1006;
      } else if (state == 5) {
         error = 1005;
      } else if (state == 7) {
         error = 1004;
      } else if (state == 2) {
         error = 1007;
      } else if (state == 9) {
         error = 1008;
      } else if (state == 8) {
         error = 1010;
      } else if (state == 4) {
         error = 1012;
      } else if (state == 13) {
         error = 1013;
      } else if (state == 12) {
         error = 1011;
      }

      return error;
   }

   /**
    * The handler thread is created only when none exists, so a retry already scheduled on it
    * survives a restart; the engine is rebuilt every time on the shared one-thread executor.
    */
   private void startDownload() {
      if (handlerThread == null) {
         handlerThread = new HandlerThread("DownloadTaskHandler");
         handlerThread.start();
         handler = new TaskHandler(handlerThread.getLooper());
      }
      engine = new OkUrlDownloader(client, executor);

      try {

         DownloadRequest.Builder request = new DownloadRequest.Builder();

         request.setUrlString(downloadItem.getUrl());
         request.setConnections(segmentCount);
         request.setDestination(fileWriter);
         request.setOverwrite(canResume);

         // A task already in state 1 starts from scratch; any other state first checks whether it
         // can resume.
         if (getStatus2() != 1) {

            // Because of short-circuit evaluation, isResumableError runs only when a validator or
            // canResume is set; when it finds a range or validator failure it also clears the
            // validators and returns true, which sends the task to the restart branch below.
            if ((lastModified != null || etag != null || canResume) && !isResumableError(this)) {

               // With bytes already on disk the request resumes from downloadedBytes; with
               // validators but no bytes (including the -1 default) only the validators are
               // passed.
               if (downloadedBytes > 0) {
                  request.setResumeState(lastModified, etag, downloadedBytes, useIfRange);
               } else {
                  request.setLastModified(lastModified, etag);
               }
            } else {
               // Nothing to resume from: drop the partial data and start over.
               finishSegments(this);
               state = 1;
               notifyUpdate(this);
            }
         }

         this.request = request.build();

         executeRequest();

      } catch (Exception e) {
         CrashReporter.logException(e);
         state = 6;
         notifyUpdate(this);
      }
   }


   /**
    * Records the failure and forgets every resume validator, the byte count and the retry count,
    * so the next startDownload cannot send a stale range.
    */
   protected static void resetForRetry(DownloadTask download, FailureReason errorType) {
      download.lastError = errorType;
      download.downloadedBytes = 0;
      download.lastModified = null;
      download.etag = null;
      download.retryCounter = 0;
   }

   // Deletes every segment and the destination file.
   protected static void finishSegments(DownloadTask download) {
      // Requires fileWriter to be set; with segmentCount 0 only the destination file is deleted.
      for (int i = 0; i < download.segmentCount; i++) {
         download.fileWriter.deleteSegment(i);
      }

      download.fileWriter.deleteFile();
   }

   /**
    * Returns true only for the four range and validator failures, and in that case also resets the
    * task through resetForRetry; IO, HTTP and other failures return false and change nothing.
    */
   protected static boolean isResumableError(DownloadTask download) {
      FailureReason e = download.lastError;

      if (e == FailureReason.RESOURCE_CHANGED || e == FailureReason.INVALID_CONTENT_RANGE || e == FailureReason.CANNOT_RESUME || e == FailureReason.UNSUPPORTED_RANGE) {
         DownloadTask.resetForRetry(download, e);
         return true;
      }
      return false;
   }

   /**
    * The plain IOException check comes after the library's specific exception types, so any of
    * them that extend IOException keep their own reason; anything not matched becomes UNKNOWN.
    */
   protected static FailureReason toErrorType(Exception e) {

      if (e instanceof CannotResumeException) {
         return FailureReason.CANNOT_RESUME;
      } else if (e instanceof DestinationIOException) {
         return FailureReason.DESTINATION_EXCEPTION;
      } else if (e instanceof HttpIOException) {
         return FailureReason.HTTP_EXCEPTION;
      } else if (e instanceof InsufficientSpaceException) {
         return FailureReason.INSUFFICIENT_SPACE;
      } else if (e instanceof InvalidContentRangeException) {
         return FailureReason.INVALID_CONTENT_RANGE;
      } else if (e instanceof ResourceChangedException) {
         return FailureReason.RESOURCE_CHANGED;
      } else if (e instanceof UnsuccessfulStatusCodeException) {
         return FailureReason.BAD_STATUS_CODE;
      } else if (e instanceof UnsupportedRangeException) {
         return FailureReason.UNSUPPORTED_RANGE;
      } else if (e instanceof IOException) {
         return FailureReason.IO;
      } else {
         return FailureReason.UNKNOWN;
      }
   }

   @Override
   public void setStatus(int status) {

      // Codes not listed leave the state unchanged. 1002 maps to 11, which toErrorCode does not
      // map back, so it reads back as 1002.
      if (status == 1002) {
         state = 11;
      }
      if (status == 1007) {
         state = 2;
      }
      if (status == 1008) {
         state = 9;
      }
      if (status == 1004) {
         state = 7;
      }
      if (status == 1011) {
         state = 12;
      }
      if (status == 1010) {
         state = 8;
      }
      if (status == 1012) {
         state = 4;
      }

   }


   public String getUrl() {
      return url;
   }

   @Override
   public void setRetry(Boolean retry) {
      retryEnabled = retry;
   }

   public DownloadTaskState getSelf() {
      return this;
   }

   public boolean getResumable() {
      return canResume;
   }

   public boolean getUseIfRange() {
      return useIfRange;
   }

   public boolean getPartial() {
      return partial;
   }

   public void setResumable(boolean resumable) {
      canResume = resumable;
   }

   /**
    * Writes the inherited resumable flag, the value that isResumable and isWifiOnly return, not
    * the retryEnabled field.
    */
   public void setRetryEnabled(Boolean retryEnabled) {
      resumable = retryEnabled;
   }

   public void setDownloadedBytes(long completed) {
      downloadedBytes = completed;
   }

   public void setFinishAsPaused(Boolean finishAsPaused) {
      this.finishAsPaused = finishAsPaused;
   }

   public void setFileWriter(FileDestination fileWriter) {
      this.fileWriter = fileWriter;
   }

   public void setDestinationFile(File destinationFile) {
      this.destinationFile = destinationFile;
   }

   public void setDownloadItem(BrowserDownloadItem downloadItem) {
      this.downloadItem = downloadItem;
   }

   public void setEtag(String etag) {
      this.etag = etag;
   }

   public void setLastError(FailureReason status) {
      lastError = status;
   }

   public void setUseIfRange(boolean useIfRange) {
      this.useIfRange = useIfRange;
   }

   public void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
   }

   public void setLastModified(Date lastModified) {
      this.lastModified = lastModified;
   }

   public void setNetworkMonitor(NetworkState networkMonitor) {
      this.networkMonitor = networkMonitor;
   }

   public void setWaitState(PauseReason waitState) {
      this.waitState = waitState;
   }

   public void setSegmentCount(int mSegmentCount) {
      segmentCount = mSegmentCount;
   }

   /**
    * Sets the raw internal state with no code mapping, unlike setStatus; the listener callbacks
    * use it.
    */
   public void setStatus2(int status) {
      state = status;
   }

   public void setPartial(boolean partial) {
      this.partial = partial;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   /**
    * Returns at once while an earlier transfer still reports activity, so a retry message or a
    * second start2 does not open a parallel call.
    */
   protected void executeRequest() {
      synchronized (progressLock) {
         if (callbackActive) return;
      }

      // Held from the start, so a pause before the server answers cancels the call.
      currentCall = engine.download(request, new DownloadListener2() {

         @Override
         public void onStarted(it.ixnenex.downloader.DownloadTask task) {
            // Reports state 4 from the moment the engine starts until onConnected replaces it with
            // 3.
            currentCall = task;

            waitState = null;
            lastError = null;

            synchronized (stateLock) {
               callbackActive = true;
            }

            setStatus2(4);
            notifyUpdate(DownloadTask.this);

         }

         @Override
         public void onConnected(it.ixnenex.downloader.DownloadTask task, int connections, long totalBytes, boolean resumable, String lastModified, Date lastModifiedAsDate, String eTag) {
            synchronized (stateLock) {
               callbackActive = true;
            }

            waitState = null;
            lastError = null;
            lastProgressTime = 0;
            writer = new SpeedMeter(totalBytes);
            currentCall = task;
            DownloadTask.this.lastModified = lastModifiedAsDate;
            etag = eTag;

            setStatus2(3);

            try {
               if (totalBytes != -1) {
                  // Reserves the full size plus one connection's share plus the speed limit as
                  // headroom: 1000 bytes over 4 connections with a limit of 0 reserves 1000 + 250
                  // + 0 = 1250. An unknown size (-1) skips the reservation.
                  fileWriter.reserveSpace(totalBytes + (totalBytes / connections) + networkMonitor.getSpeedLimit());
               }

               setStatus2(3);


            } catch (InsufficientSpaceException ise) {
               // Lack of space cancels the transfer at once and leaves the task in state 6 with
               // INSUFFICIENT_SPACE.
               setStatus2(6);
               lastError = FailureReason.INSUFFICIENT_SPACE;
               currentCall.cancel();
               callbackActive = false;
            }
            notifyUpdate(DownloadTask.this);

         }

         @Override
         public void onProgress(it.ixnenex.downloader.DownloadTask task, long totalBytes, long downloadedBytes) {
            currentCall = task;
            DownloadTask.this.downloadedBytes = downloadedBytes;
            synchronized (stateLock) {
               callbackActive = true;
            }
            setTotalBytes(totalBytes);

            try {
               // The meter is given the total size; any exception it throws is printed and ignored
               // so that progress notifications still go out.
               writer.setCurrentBytes(totalBytes);
            } catch (Exception e) {
               e.printStackTrace();
            }
            // Throttle progress notifications to one every 250 ms.
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastProgressTime >= 250L) {
               lastProgressTime = currentTime;
               notifyCompletion(DownloadTask.this);
               notifyUpdate(DownloadTask.this);
            }
         }

         @Override
         public void onError(it.ixnenex.downloader.DownloadTask task, Exception e) {
            e.printStackTrace();
            currentCall = task;
            synchronized (stateLock) {
               callbackActive = false;
            }
            // Every failure first sets state 6; the branches below may replace it with a waiting
            // state and decide whether a retry is scheduled.
            setStatus2(6);

            if (e instanceof IOException) {
               lastError = FailureReason.IO;
               if (e instanceof InsufficientSpaceException) {
                  lastError = FailureReason.INSUFFICIENT_SPACE;
               } else if (e instanceof DestinationIOException) {
                  lastError = FailureReason.DESTINATION_EXCEPTION;
                  // A write failure on the destination also deletes all segments and the file, so
                  // the next start cannot resume from partial data.
                  finishSegments(DownloadTask.this);
               } else if (e instanceof HttpIOException) {
                  lastError = FailureReason.HTTP_EXCEPTION;
                  setStatus2(10);
                  int connectionStatus = networkMonitor.getConnectionStatus();

                  // A non-zero connection status parks the task in state 8, waiting for network
                  // when the status is 2 and for Wi-Fi otherwise, and resets retryCounter so the
                  // retry budget is full once the connection returns.
                  if (connectionStatus != 0) {
                     setStatus2(8);
                     waitState = connectionStatus == 2 ? PauseReason.WAITING_NETWORK : PauseReason.WAITING_WIFI;
                     lastError = null;

                     retryCounter = 0;

                     String reasonMessage = "Download failed. Http exception: Network issue: " + waitState;
                  } else {

                     // A retry is scheduled only while retryCounter is below 3 and waitState is
                     // null; waitState becomes null again only when a later attempt reaches
                     // onStarted or onConnected. Retries 1, 2 and 3 each wait
                     // Backoff.randomizedDelay of that count before message 1 reaches TaskHandler.
                     if (retryCounter < 3 && waitState == null) {
                        setStatus2(13);

                        waitState = PauseReason.WAITING_EB_RETRY;
                        lastError = null;
                        retryCounter++;

                        String reasonMessage = "Download failed. Http exception: Will retry. " + String.valueOf(3 - retryCounter) + " attempts remaining";

                        // No message is sent once cancel, completion or a final error has dropped
                        // the handler.
                        if (handler != null) {
                           handler.sendMessageDelayed(handler.obtainMessage(1), Backoff.randomizedDelay(retryCounter));
                        }
                     } else {
                        String reasonMessage = "Download failed. Http exception: Failure reason: " + lastError + ". Retried already too many times. retryCounter: " + retryCounter + " - MaxAttemptsRetry: 3";
                     }
                  }
               }
            } else if (e instanceof UnsuccessfulStatusCodeException) {
               // A bad status code is final: the handler thread is stopped, so no retry can be
               // delivered, and the task stays in state 6.
               lastError = FailureReason.BAD_STATUS_CODE;
               handler = null;
               if (handlerThread != null) handlerThread.quit();
               handlerThread = null;
            } else if (e instanceof ResourceChangedException || e instanceof InvalidContentRangeException || e instanceof CannotResumeException || e instanceof UnsupportedRangeException) {

               // Range and validator failures wipe the resume data and every segment. The first
               // time, if the request is resumable, the task moves to state 2, which start2
               // accepts for a fresh start; after that such a failure stays in state 6.
               resetForRetry(DownloadTask.this, toErrorType(e));
               finishSegments(DownloadTask.this);

               if (limitRetryPending && task.request().isResumable()) {
                  limitRetryPending = false;
                  setStatus2(2);
                  waitState = PauseReason.WAITING_LIMIT_RETRY;
                  lastError = null;
               } else {
                  String reasonMessage = "Download failed. Failure reason: " + lastError;
               }

            } else {
               // Unrecognised exceptions are final and stop the handler thread like a bad status
               // code.
               lastError = FailureReason.UNKNOWN;
               handler = null;
               if (handlerThread != null) handlerThread.quit();
               handlerThread = null;
            }

            notifyUpdate(DownloadTask.this);

         }

         @Override
         public void onCompleted(it.ixnenex.downloader.DownloadTask task) {
            currentCall = task;
            synchronized (stateLock) {
               callbackActive = false;
            }
            lastError = null;
            waitState = null;
            // The task ends in state 4 instead of 5 when finishAsPaused is set; the handler thread
            // is then stopped and the next startDownload creates a new one.
            if (finishAsPaused) {
               setStatus2(4);
            } else {
               setStatus2(5);
            }
            notifyUpdate(DownloadTask.this);
            handler = null;
            if (handlerThread != null) handlerThread.quit();
            handlerThread = null;
         }

      });
   }


   @Override
   public String getDownloadUrl() {
      return downloadItem != null ? downloadItem.getFinalPath() : null;
   }

   @Override
   public String getUuid() {
      return url;
   }

   @Override
   public String getDestinationPath() {
      return downloadItem != null ? downloadItem.getNameFile() : "";
   }

   @Override
   public void cancel() {
      if (disposable != null) disposable.dispose();
      if (currentCall != null) {
         currentCall.cancel();
         currentCall = null;
      }
      state = 9;
      callbackActive = false;

      notifyUpdate(this);

      finishSegments(DownloadTask.this);
      handler = null;
      if (handlerThread != null) handlerThread.quit();
      handlerThread = null;
   }

   @Override
   public Boolean getRetryEnabled() {
      return retryEnabled;
   }

   @Override
   public TransferItem getItem() {
      getSelf();
      return this;
   }

   @Override
   public Boolean isResumable() {
      return resumable;
   }

   @Override
   public String getName() {
      return lastError != null ? lastError.name() : "";
   }

   @Override
   public void start2() {

      if (state == 7 ||
              state == 10 ||
              state == 2 ||
              state == 12 ||
              state == 8) {
         state = 3;
         startDownload();
      } else if (state == 1) {
         startDownload();
      } else if (state == 6) {
         state = 3;
         startDownload();
      }
      notifyUpdate(this);
   }

   @Override
   public long getTotalBytes() {
      return totalBytes;
   }


   @Override
   public int getStatus() {
      return toErrorCode();
   }

   @Override
   public String getUuid2() {
      return downloadItem != null ? downloadItem.getExtension() : "";
   }

   public long getDownloadedBytes2() {
      return downloadedBytes;
   }


   public Boolean getFinishAsPaused() {
      return finishAsPaused;
   }

   @Override
   public Observable observeProgress() {
      return updates;
   }

   public DownloadRequest.Destination getFileWriter() {
      return fileWriter;
   }

   @Override
   public void pause() {
      if (state == 7) {
         waitState = PauseReason.BY_USER;
      } else {
         waitState = PauseReason.WAITING_NETWORK;
      }
      if (disposable != null) disposable.dispose();
      if (currentCall != null) {
         currentCall.cancel();
         currentCall = null;
      }
      callbackActive = false;
      notifyUpdate(DownloadTask.this);
   }


   public File getDestinationFile() {
      return destinationFile;
   }


   @Override
   public long getDownloadedBytes() {
      return downloadedBytes;
   }

   public String getEtag() {
      return etag;
   }

   @Override
   public Observable getChildren() {
      return completionStates;
   }

   public FailureReason getLastError() {
      return lastError;
   }

   @Override
   public long getFileSize() {
      return totalBytes;
   }

   @Override
   public int getState() {
      return toErrorCode();
   }

   public BrowserDownloadItem getDownloadItem() {
      return downloadItem;
   }

   // Progress as a percentage of the total size.
   @Override
   public int getRetryCount() {
      if (getTotalBytes2() > 0) {
         // Multiplies before dividing, so 512 of 2048 bytes gives 25; a zero or negative total
         // gives 0.
         return (int) (getDownloadedBytes() * 100 / getTotalBytes2());
      } else {
         return 0;
      }
   }

   public long getTotalBytes2() {
      return totalBytes;
   }


   public Date getLastModified2() {
      return lastModified;
   }

   @Override
   public Observable getRelatedItems() {
      return completionStates;
   }

   public PauseReason getWaitState() {
      return waitState;
   }

   @Override
   public String getLocalPath() {
      return downloadItem.getFinalPath();
   }

   public int getSegmentCount() {
      return segmentCount;
   }

   public int getStatus2() {
      return state;
   }

   @Override
   public Boolean isWifiOnly() {
      return resumable;
   }

   @Override
   public Boolean isPriority() {
      return allowed;
   }

   @Override
   public void setActive(Boolean active) {
      allowed = active;
   }

   @Override
   public long getSpeed() {
      // Returns the total size, the same value as getTotalBytes and getFileSize.
      return totalBytes;
   }

   @Override
   public String getTaskUuid() {
      return getUuid();
   }

   /**
    * Runs on the task's HandlerThread, so retries run off the caller's thread, and once the thread
    * quits its looper drops any retries still pending.
    */
   private class TaskHandler extends Handler {

      public TaskHandler(Looper looper) {
         super(looper);
      }

      // Runs a scheduled retry once the network is available again.
      @Override
      public void handleMessage(Message msg) {
         if (msg.what != 1) return;

         // Retries only from states 3, 1, 12 or 13 (onError sets 13 when it schedules a retry), so
         // a cancelled task in state 9 is ignored; if the network has dropped again, the task
         // moves to state 8 instead of starting.
         if (state == 3 ||
                 state == 1 ||
                 state == 12 ||
                 state == 13) {
            int network = networkMonitor.getConnectionStatus();

            if (network == 0) {
               executeRequest();
            } else {
               setStatus2(8);
               notifyUpdate(DownloadTask.this);
            }
         }
      }
   }

}
