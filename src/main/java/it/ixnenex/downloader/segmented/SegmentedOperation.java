/*
 * Holds the state of one download request: its segments, the range-check call, the merge task and
 * a count of running operations. incrementRunning and decrementRunning share countLock. When the
 * count comes back to zero the operation is terminated, any set TaskListener gets onFinished, and
 * later increments throw. cancel acts once under cancelLock: it stops the range-check call, marks
 * each unfinished segment FAILED and cancels its call, then cancels the merge task.
 */
package it.ixnenex.downloader.segmented;

import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.DownloadTask;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.Call;

public class SegmentedOperation implements DownloadTask {
    /**
     * OkUrlDownloader and cancel both synchronize on this list itself while adding or walking
     * segments.
     */
    public final ArrayList<Segment> segments = new ArrayList<>();
    private final Object countLock = new Object();
    private final Object cancelLock = new Object();
    private Call call;
    private DownloadRequest request;
    private SegmentTask mergeTask;
    private int runningOpCount;
    /**
     * Volatile, so isCanceled on other threads sees the flag without taking cancelLock.
     */
    private volatile boolean canceled = false;
    private boolean terminated = false;
    private DownloadTask.TaskListener callback;

    public SegmentedOperation(DownloadRequest downloadRequest) {
        this.request = downloadRequest;
    }

    public void incrementRunning() {
        synchronized (this.countLock) {
            if (this.terminated) {
                throw new IllegalStateException("already terminated");
            } else {
                ++this.runningOpCount;
            }
        }
    }

    /**
     * True once any segment is FAILED and false for an empty list; after cancel, every segment
     * that was unfinished counts as failed.
     */
    public boolean hasFailed() {
        Iterator iterator = this.segments.iterator();

        Segment segment;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            segment = (Segment) iterator.next();
        } while (segment.getState() != Segment.SegmentState.FAILED);

        return true;
    }

    public void decrementRunning() {
        synchronized (this.countLock) {
            --this.runningOpCount;
            // More decrements than increments throw, after the count has already dropped.
            if (this.runningOpCount < 0) {
                throw new IllegalStateException("runningOpCount < 0");
            } else {
                // Reaching zero is final: terminated is set, so a later incrementRunning throws
                // instead of restarting the operation.
                if (this.runningOpCount == 0) {
                    this.terminated = true;
                    if (this.callback != null) {
                        this.callback.onFinished(this);
                    }
                }

            }
        }
    }

    @Override
    public void cancel() {
        synchronized (this.cancelLock) {
            if (!this.canceled) {
                this.canceled = true;
                if (this.call != null) {
                    this.call.cancel();
                    this.call = null;
                }

                synchronized (this.segments) {
                    for (Segment s : this.segments) {
                        // Finished segments keep their state; only segments in any other state are
                        // forced to FAILED.
                        if (s.state != Segment.SegmentState.FAILED && s.state != Segment.SegmentState.SUCCESS) {
                            s.setState(Segment.SegmentState.FAILED);
                            if (s.call != null) {
                                s.call.cancel();
                                s.call = null;
                            }
                        }
                    }
                }

                if (this.mergeTask != null) {
                    this.mergeTask.cancel();
                }
            }
        }
    }

    public void setMergeTask(SegmentTask mergeTask) {
        this.mergeTask = mergeTask;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    @Override
    public boolean isCanceled() {
        return this.canceled;
    }

    @Override
    public DownloadRequest request() {
        return this.request;
    }
}
