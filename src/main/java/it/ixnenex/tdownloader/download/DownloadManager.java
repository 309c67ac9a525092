/*
 * A process-wide singleton on top of TransferManager that builds new BrowserDownloadTask objects
 * and rebuilds saved ones. The constructor prepares one OkHttpClient that every task created or
 * restored here shares. getInstance builds the manager from the application context and registers
 * it as the store's factory. createDownload starts a fresh task; restoreDownload recreates one
 * from persisted fields.
 */
package it.ixnenex.tdownloader.download;

import android.content.Context;

import it.ixnenex.core.TransferManager;
import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.FileDestination;
import it.ixnenex.tdownloader.model.BrowserDownloadItem;
import it.ixnenex.download.DownloadTask;

import java.io.File;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class DownloadManager extends TransferManager<DownloadInfo, BrowserDownloadTask> {

    private static DownloadManager instance;

    /**
     * Passed to each task built here, so they share one client and its connection pool.
     */
    private OkHttpClient httpClient;

    protected DownloadManager(Context context, TaskStore taskStore, TransferSettings settings, NetworkChangePolicy networkChangePolicy) {
        super(context, taskStore, settings, networkChangePolicy);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing, though it stays in the chain.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder httpClientBuilder;
        if (httpClient == null) {
            // A new builder gets a 30-second connect timeout and follows redirects, including HTTP
            // to HTTPS switches; other timeouts keep OkHttp's defaults.
            httpClientBuilder = new OkHttpClient.Builder();
            httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS);
            httpClientBuilder.followRedirects(true);
            httpClientBuilder.followSslRedirects(true);
        } else {
            httpClientBuilder = httpClient.newBuilder();
        }
        httpClientBuilder.interceptors().add(logging);

        httpClient = httpClientBuilder.build();
    }

    /**
     * One segment gets an empty suffix and any other count gets "_part": 1 gives "" and 4 gives
     * "_part".
     */
    public static FileDestination createPartFile(File file, int segmentCount) {
        return new FileDestination(file, segmentCount == 1 ? "" : "_part");
    }

    /**
     * Double-checked creation under the class lock keeps only the application context. The store
     * is cast to BrowserTaskManager to register this manager as its factory, so it must be one.
     * Once the instance exists, later calls return it and ignore their arguments.
     */
    public static DownloadManager getInstance(Context context, TaskStore store, TransferSettings settings) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context.getApplicationContext(), store, settings, NetworkChangePolicy.RESTART_ALL);
                }
            }
            ((BrowserTaskManager) store).setFactory(instance);
        }
        return instance;
    }

    /**
     * The task's URL field holds a fresh random UUID, which also names the destination file and
     * the part-file writer under dest. Retry follows the manager's mobile-data setting and 3G
     * transfer starts off. finishAsPaused copies the item's convert-to-audio flag, which later
     * sends the file into DownloadFinisher's audio route.
     */
    public BrowserDownloadTask createDownload(String url, BrowserDownloadItem itemToDownload, File dest, int segments) {

        BrowserDownloadTask task = new BrowserDownloadTask(httpClient);
        task.setUrl(UUID.randomUUID() + "");
        task.setStartTime(new Date().getTime());
        task.setDownloadItem(itemToDownload);
        task.setDestinationFile(new File(dest, task.getUrl()));
        task.setFileWriter(createPartFile(new File(dest, task.getUrl()), segments));
        task.setSegmentCount(segments);
        task.setRetryEnabled(getAllowMobileData());
        task.setAllowTransferIn3G(false);
        task.setStateCode(1);
        task.setNetworkMonitor(this);
        task.setFinishAsPaused(itemToDownload.getConvertToAudioOnEndDownload());
        return task;
    }

    /**
     * Rebuilds a saved task under its stored uuid, which names its file in destinationDir. The
     * destination is cast to FileDestination, so it must be one.
     */
    public BrowserDownloadTask restoreDownload(DownloadRequest.Destination destination, String url, String destinationDir, int state, String uuid, boolean resumable, boolean partial, int segments, Boolean retryEnabled, Boolean allowTransferIn3G, String failureReason, String pauseReason, BrowserDownloadItem itemToDownload, long totalBytes, String etag, Date lastModified, long downloadedBytes, boolean useIfRange, long startTimeOperation, Boolean finishAsPaused) {

        BrowserDownloadTask task = new BrowserDownloadTask(httpClient);
        task.setUrl(uuid);
        task.setStartTime(startTimeOperation);
        task.setDownloadItem(itemToDownload);
        task.setDestinationFile(new File(destinationDir, uuid));
        task.setResumable(resumable);
        task.setRetryEnabled(retryEnabled);
        task.setAllowTransferIn3G(allowTransferIn3G);
        task.setPartial(partial);
        task.setSegmentCount(segments);
        task.setFileWriter((FileDestination) destination);
        if (finishAsPaused != null)
            task.setFinishAsPaused(finishAsPaused);
        task.setStateCode(state);

        try {
            // failureReason and pauseReason are enum names; for null or an unknown name valueOf
            // throws, and the field is set to null instead.
            task.setLastError(DownloadTask.FailureReason.valueOf(failureReason));
        } catch (Exception e) {
            task.setLastError(null);
        }
        try {
            task.setWaitState(DownloadTask.PauseReason.valueOf(pauseReason));
        } catch (Exception e) {
            task.setWaitState(null);
        }

        task.setPartial(partial);
        task.setTotalBytes(totalBytes);
        task.setLastModified(lastModified);
        task.setEtag(etag);
        task.setDownloadedBytes(downloadedBytes);
        task.setUseIfRange(useIfRange);
        task.setFinishAsPaused(finishAsPaused);
        task.setNetworkMonitor(this);
        return task;
    }
}
