/*
 * Runs a destination's transferSegments as a Runnable and reports the outcome through a
 * MergeListener. A CancellationSignal is checked before the transfer and again after it, and once
 * it is canceled neither onMerged nor onError is sent. onTerminated comes from the finally block
 * after every run, canceled or not.
 */
package it.ixnenex.downloader.segmented;

import it.ixnenex.downloader.DownloadRequest;

import java.io.IOException;

public class SegmentTask implements Runnable {
    private DownloadRequest.Destination output;
    private int index;
    private long offset;
    private final androidx.core.os.CancellationSignal signal = new androidx.core.os.CancellationSignal();
    private final MergeListener listener;

    public SegmentTask(DownloadRequest.Destination output, int connections, long offset, MergeListener listener) {
        this.output = output;
        // The index field holds the connection count later passed to transferSegments.
        this.index = connections;
        this.offset = offset;
        this.listener = listener;
    }

    /**
     * Only sets the signal, which transferSegments receives and run checks.
     */
    public void cancel() {
        this.signal.cancel();
    }

    @Override
    public void run() {
        try {
            if (!this.signal.isCanceled()) {
                this.output.transferSegments(this.signal, this.index, this.offset);
                if (!this.signal.isCanceled()) {
                    this.listener.onMerged();
                } else {
                    return;
                }
            } else {
                return;
            }
        } catch (IOException e) {
            if (!this.signal.isCanceled()) {
                this.listener.onError(e);
            }
        } finally {
            this.listener.onTerminated();
        }

    }

    public interface MergeListener {
        void onMerged();

        void onTerminated();

        void onError(IOException e);
    }
}
