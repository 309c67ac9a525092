/*
 * Runs every request of a DownloadPlan through one OkUrlDownloader and reports plan-level progress
 * to a PlaylistTaskListener. createTask counts the pending entries in runningCount and maps each
 * returned DownloadTask to its plan index. The DownloadListener2 built by initCallback then
 * updates that entry's value and reports the whole segment list again as each download starts,
 * completes or fails. When runningCount falls to zero, the listener gets onCompleted if
 * failedCount is zero and onError otherwise. With merge set, a completed download goes to a
 * DecryptTask on mergeExecutor and the final count moves to onDecrypted, and the callbacks and
 * onDecrypted change the shared counters and entries under the static LOCK.
 */
package it.ixnenex.downloader.segmented;

import android.util.Log;

import it.ixnenex.downloader.Cancelable;
import it.ixnenex.downloader.DecryptTask;
import it.ixnenex.downloader.DownloadListener2;
import it.ixnenex.downloader.DownloadPlan;
import it.ixnenex.downloader.DownloadTask;
import it.ixnenex.downloader.SegmentedFileDestination;
import it.ixnenex.downloader.TaskFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

public class MultipleDownloader implements TaskFactory, Cancelable, DecryptTask.DecryptListener {


   /**
    * Static, so every MultipleDownloader instance shares it; the callbacks, the request loop in
    * createTask and onDecrypted all serialize on it.
    */
   private static final Object LOCK = new Object();
    private final ThreadPoolExecutor executor;
    /**
     * The plan being run; its segment list is indexed in step with its request list, so an index
     * from downloadIndexes addresses both.
     */
    DownloadPlan download;
    private DownloadListener2 callback;
    /**
     * Downloads and, in merge mode, decryptions not yet finished; reaching zero is what triggers
     * the final listener call.
     */
    private AtomicInteger runningCount;
    /**
     * Counts failed downloads and failed decryptions; once runningCount reaches zero it decides
     * between onCompleted and onError.
     */
    private AtomicInteger failedCount;
    /**
     * The callbacks unbox the looked-up index into an int, so they rely on the task having been
     * put here first.
     */
    private HashMap<DownloadTask, Integer> downloadIndexes;
    private TaskFactory.PlaylistTaskListener listener;
    private boolean canceled;
    private boolean merge;
    /**
     * Key and default IV for each DecryptTask; the destination's own IV takes precedence when it
     * has one.
     */
    private final byte[] key;
    private final byte[] iv;
    /**
     * Single-thread executor created again by each createTask call and shut down once nothing is
     * left running.
     */
    private ExecutorService mergeExecutor;

    public MultipleDownloader() {
        // This pool is handed to OkUrlDownloader, which also runs merge tasks on it. Its two
        // threads end when idle for a minute, so a finished or canceled plan leaves none behind.
        this.executor = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        this.executor.allowCoreThreadTimeOut(true);
        this.runningCount = new AtomicInteger();
        this.failedCount = new AtomicInteger();
        this.downloadIndexes = new HashMap<>();
        // With merge false, onCompleted never builds a DecryptTask, so the null key and iv are not
        // used.
        this.merge = false;
        this.key = null;
        this.iv = null;
    }

    /**
     * Same pool and counters as the default constructor; mergeSegments switches completion to the
     * decryption path, and encryptionKey and ivVector go to every DecryptTask.
     */
    public MultipleDownloader(boolean mergeSegments, byte[] encryptionKey, byte[] ivVector) {
        this.executor = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        this.executor.allowCoreThreadTimeOut(true);
        this.runningCount = new AtomicInteger();
        this.failedCount = new AtomicInteger();
        this.downloadIndexes = new HashMap<>();
        merge = mergeSegments;
        key = encryptionKey;
        iv = ivVector;
    }

    static Object getLock() {
        return LOCK;
    }

    /**
     * Must run before any download is started, since each download call receives this callback.
     */
    private void initCallback() {
        callback = new DownloadListener2() {


            @Override
            public void onCompleted(DownloadTask download) {
                synchronized (getLock()) {
                    // The decrement happens inside the log call, so removing this log line would
                    // also stop the count from dropping.
                    Log.d("MultipleOkDownloader", "download success,  num operations in progress: " + runningCount.decrementAndGet());
                    int index = downloadIndexes.get(download);
                    if (!merge) {
                        // The entry is set to 2 and the whole list is reported with that value.
                        MultipleDownloader.this.download.getSegments().get(index).setValue(2);
                        listener.onPlaylistParsed(MultipleDownloader.this, 2, MultipleDownloader.this.download.getSegments());
                        // Example: three entries where one failed earlier end here with
                        // failedCount 1, so the listener gets onError.
                        if (runningCount.get() == 0) {
                            mergeExecutor.shutdown();
                            if (failedCount.get() == 0)
                                listener.onCompleted(MultipleDownloader.this);
                            else
                                listener.onError(MultipleDownloader.this, new Exception("Not all single operation are in success state"));
                        }
                    } else {
                        // In merge mode the result waits for decryption: the segment counts as
                        // running again until onDecrypted, where the final tally happens. Decrypt tasks run
                        // one at a time on the single-thread mergeExecutor.
                        SegmentedFileDestination destination = (SegmentedFileDestination) download.request().getDestination();
                        runningCount.incrementAndGet();
                        // This downloader is the DecryptListener, so the result comes back through
                        // onDecrypted.
                        DecryptTask task = new DecryptTask(destination.getFile(), key, destination.getIv() != null ? destination.getIv() : iv, MultipleDownloader.this, download);
                        mergeExecutor.execute(task);
                    }
                }
            }

            @Override
            public void onError(DownloadTask download, Exception e) {
                synchronized (getLock()) {
                    // As in onCompleted, the count drops inside the log call.
                    Log.d("MultipleOkDownloader", "download error,  num operations in progress: " + runningCount.decrementAndGet());
                    int index = downloadIndexes.get(download);
                    MultipleDownloader.this.download.getSegments().get(index).setValue(3);
                    failedCount.addAndGet(1);
                    listener.onPlaylistParsed(MultipleDownloader.this, 3, MultipleDownloader.this.download.getSegments());
                    // When the last running item ends in an error, its own exception goes to the
                    // listener instead of a summary one, and mergeExecutor is shut down first so
                    // it accepts no new decryptions.
                    if (runningCount.get() == 0) {
                        mergeExecutor.shutdown();
                        listener.onError(MultipleDownloader.this, e);
                    }
                }
            }

            // Byte progress is not forwarded; the listener sees only per-entry value changes.
            @Override
            public void onProgress(DownloadTask download, long downloadedBytes, long totalBytes) {

            }

            // Sets the entry to 1 and reports the list again; no counter changes here.
            @Override
            public void onStarted(DownloadTask download) {
                synchronized (getLock()) {
                    int index = downloadIndexes.get(download);
                    MultipleDownloader.this.download.getSegments().get(index).setValue(1);
                    listener.onPlaylistParsed(MultipleDownloader.this, 1, MultipleDownloader.this.download.getSegments());
                }
            }

            @Override
            public void onConnected(DownloadTask download, int connections, long totalBytes, boolean resumable, String fileName,
                                    Date lastModified, String etag) {
                synchronized (getLock()) {
                    Log.d("MultipleOkDownloader", "download started, num operations to complete:  " + runningCount.get());
                    // Plan-level onStarted is sent only when a connection is reported while
                    // runningCount is exactly 1; with three entries pending, a connect that
                    // arrives before any has finished sees 3 and sends nothing.
                    if (runningCount.get() == 1) {
                        listener.onStarted(MultipleDownloader.this);
                    }
                    int index = downloadIndexes.get(download);
                    MultipleDownloader.this.download.getSegments().get(index).setValue(1);
                    listener.onPlaylistParsed(MultipleDownloader.this, 1, MultipleDownloader.this.download.getSegments());
                }
            }
        };
    }

    @Override
    public Cancelable createTask(OkHttpClient client, DownloadPlan execute,
                                 TaskFactory.PlaylistTaskListener listener) {
        // Listener and callback are set before any download starts, because the callbacks read
        // both.
        this.listener = listener;
        initCallback();
        // Each call gets a new OkUrlDownloader that shares this instance's two-thread pool.
        OkUrlDownloader downloader = new OkUrlDownloader(client, executor);
        download = execute;
        // A previous plan's decrypt executor is shut down before it is replaced; tasks it already
        // accepted still run.
        if (mergeExecutor != null)
            mergeExecutor.shutdown();
        mergeExecutor = Executors.newSingleThreadExecutor();
        // Entries already at 2 are skipped, so a repeated plan downloads only the rest. Every
        // other entry is reset to 1 and counted before its download starts. downloadIndexes maps
        // each returned task to its plan index for the callbacks.
        // The callbacks wait for this lock, so none runs before every request is counted and indexed.
        synchronized (getLock()) {
            for (int i = 0; i < download.getRequests().size(); i++) {
                if (download.getSegments().get(i).getValue() != 2) {
                    download.getSegments().get(i).setValue(1);
                    runningCount.addAndGet(1);
                    downloadIndexes.put(downloader.download(download.getRequests().get(i), callback), i);
                }
            }
        }
        // Reached when no download was started, for example when every entry is already at 2 or
        // the plan is empty, and completion is then reported straight away on the caller's thread.
        if (runningCount.get() == 0) {
            mergeExecutor.shutdown();
            listener.onCompleted(this);
        }

        // Returns this instance, so canceling the returned Cancelable cancels every indexed task.
        return this;
    }

    /**
     * Called when a DecryptTask ends; it undoes the increment made in the merge branch of
     * onCompleted, then applies the same final count as the non-merge path.
     */
    @Override
    public void onDecrypted(boolean success, DownloadTask download) {
        synchronized (LOCK) {
            runningCount.decrementAndGet();
            // Shut down once the last item ends, so no decryption can be queued after it.
            if (runningCount.get() == 0)
                mergeExecutor.shutdown();
            int index = downloadIndexes.get(download);
            if (success) {
                MultipleDownloader.this.download.getSegments().get(index).setValue(2);
                listener.onPlaylistParsed(MultipleDownloader.this, 2, MultipleDownloader.this.download.getSegments());
                if (runningCount.get() == 0) {
                    if (failedCount.get() == 0)
                        listener.onCompleted(MultipleDownloader.this);
                    else
                        listener.onError(MultipleDownloader.this, new Exception("Not all single operation are in success state"));
                }
            } else {
                // A failed decryption counts like a failed download: the entry goes to 3 and
                // failedCount rises.
                MultipleDownloader.this.download.getSegments().get(index).setValue(3);
                failedCount.addAndGet(1);
                listener.onPlaylistParsed(MultipleDownloader.this, 3, MultipleDownloader.this.download.getSegments());
                if (runningCount.get() == 0) {
                    // No download exception exists on this path, so a summary exception is
                    // reported.
                    listener.onError(MultipleDownloader.this, new Exception("Not all single operation are in success state"));
                }
            }
        }
    }

    /**
     * Cancels every task started for the plan that is not already canceled, then sets the flag;
     * decryptions already queued on mergeExecutor are not touched.
     */
    @Override
    public void cancel() {
        for (DownloadTask task : downloadIndexes.keySet())
            if (!task.isCanceled())
                task.cancel();
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }
}
