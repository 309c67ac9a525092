/*
 * Handles the HTTP response for one segment of a download, validates it and streams its bytes to
 * the destination. onResponse rejects failed statuses, changed or unverifiable resources and
 * mismatched ranges. It then copies the body in 8 KB reads, trimming at the segment's end and
 * reporting progress summed over all segments under the shared segments lock. The callback that
 * finishes the final segment either runs a merge task on the executor for multi-connection
 * downloads or signals completion. Error paths end in handleFailure, and both callbacks decrement
 * the operation's running count when they end.
 */
package it.ixnenex.downloader.segmented;

import it.ixnenex.downloader.CannotResumeException;
import it.ixnenex.downloader.DestinationIOException;
import it.ixnenex.downloader.DownloadListener2;
import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.HttpIOException;
import it.ixnenex.downloader.InvalidContentRangeException;
import it.ixnenex.downloader.ResourceChangedException;
import it.ixnenex.downloader.UnsuccessfulStatusCodeException;
import it.ixnenex.downloader.UnsupportedRangeException;
import it.ixnenex.downloader.m.ContentRange;
import it.ixnenex.downloader.m.FileNameResolver;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import okio.Buffer;
import okio.Okio;
import okio.Sink;
import okio.Source;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.internal.http.HttpDate;

public class SegmentCallback implements Callback {

    private final Segment segment;
    private final SegmentedOperation task;
    private final DownloadRequest listener;
    private final long fileLength;
    private final String fileName;
    private final Date lastModified;
    private final String etag;
    private final ExecutorService executor;
    private final DownloadListener2 progressListener;
    private final SegmentTask.MergeListener completionHandler;

    public SegmentCallback(Segment segment,
                           SegmentedOperation task,
                           DownloadRequest listener,
                           long fileLength,
                           String fileName,
                           Date lastModified,
                           String etag,
                           ExecutorService executor,
                           DownloadListener2 progressListener, SegmentTask.MergeListener completionHandler
    ) {
        this.segment = segment;
        this.task = task;
        this.listener = listener;
        this.fileLength = fileLength;
        this.fileName = fileName;
        this.lastModified = lastModified;
        this.etag = etag;
        this.executor = executor;
        this.progressListener = progressListener;
        this.completionHandler=completionHandler;
        // Constructing the callback is what marks the segment RUNNING, before any response has
        // arrived.
        segment.setState(Segment.SegmentState.RUNNING);
    }

    // ---- Helpers
    private void validateContentRange(long expectedStart, long expectedEnd, long totalLength, ContentRange range) throws Exception {
        if (range == null) {
            throw new InvalidContentRangeException("failed to parse Content-Range");
        }

        if (expectedStart != range.start) {
            throw new InvalidContentRangeException("leftpart mismatch");
        }

        if (expectedEnd > range.end) {
            throw new InvalidContentRangeException("rightpart can't be less than rightpart of segmentItem");
        }

        if (totalLength != range.totalLength) {
            throw new InvalidContentRangeException("unexpectedly error, contentLength mismatch");
        }
    }


    /**
     * Under the segments lock a failure is dropped if the operation is already canceled;
     * otherwise, unless hasFailed is true, the segment is marked FAILED, the operation canceled
     * and the error reported.
     */
    private void handleFailure(Exception e) {
        synchronized (task.segments) {
            if (task.isCanceled()) return;

            if (!task.hasFailed()) {
                segment.setState(Segment.SegmentState.FAILED);
                task.cancel();
                progressListener.onError(task, e);
            }
        }
    }

    // ---- onFailure override
    @Override
    public void onFailure(Call call, IOException e) {
        // Transport errors are wrapped as HttpIOException, and the running count is decremented
        // even if the listener throws.
        try {
            Exception ex = new HttpIOException(e);
            handleFailure(ex);
        } finally {
            task.decrementRunning();
        }
    }


    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // A response arriving after cancellation is discarded; finally still closes it and
            // decrements the running count.
            if (task.isCanceled()) {
                return;
            }

            if (!response.isSuccessful()) {
                // A 416 means the requested range lies outside the resource, which is treated as
                // the resource having changed.
                if (response.code() == 416) {
                    String range = response.request().header("Range");
                    throw new ResourceChangedException(
                            "Response code is 416 from DC Code: " + task.hashCode() + " - RangeRequested: " + range);
                } else {
                    throw new UnsuccessfulStatusCodeException(Integer.toString(response.code()));
                }
            }

            int connections = listener.getConnections();
            boolean resumable = listener.isResumable();
            String fileName = this.fileName;

            Date responseLastModified = response.header("Last-Modified") != null ? HttpDate.parse(response.header("Last-Modified")) : null;
            String responseETag = response.header("ETag");

            // Resuming or splitting needs a validator to tell that every part comes from the same
            // file; without Last-Modified and ETag this fails unless overwriting was requested.
            if ((resumable || connections > 1) && responseLastModified == null && responseETag == null
                    && !listener.isOverwrite()) {
                throw new ResourceChangedException("Cannot verify if the file is changed. Missing both lastModified and ETag");
            }

            boolean fileChanged = false;
            String toCompare = null;

            // If both checks fire, the message names ETag because it is tested second.
            if (OkUrlDownloader.isNewer(this.lastModified, responseLastModified)) {
                toCompare = "Last-Modified";
                fileChanged = true;
            }
            if (OkUrlDownloader.valueChanged(this.etag, responseETag)) {
                toCompare = "ETag";
                fileChanged = true;
            }
            if (fileChanged) {
                throw new ResourceChangedException(
                        toCompare + " changed, the file isn't the same");
            }

            long contentLength;

            // With several connections the total comes from the earlier probe; one connection
            // derives it here, since the body holds bytes from rangeStart on, so rangeStart 4000
            // and a 6000-byte body give 10000.
            if (connections > 1) {
                contentLength = fileLength;
            } else {
                fileName = FileNameResolver.fileNameFromResponse(response);
                contentLength = response.body().contentLength() + segment.rangeStart;

                // Space is reserved only for the remaining bytes; on false the method returns
                // without calling handleFailure, while finally still closes the response and
                // decrements the count.
                if (!OkUrlDownloader.reserveSpace(task, contentLength - segment.rangeStart, progressListener)) {
                    return;
                }

                progressListener.onConnected(
                        task,
                        connections,
                        contentLength,
                        false,
                        fileName,
                        responseLastModified,
                        responseETag
                );
            }

            // A 206 must match this segment's range and the total length; a 200 is accepted only
            // at byte zero, because the server then sends the whole file from the start.
            if (response.code() == 206) {
                ContentRange range = ContentRange.parse(response.header("Content-Range"));
                validateContentRange(segment.rangeStart, segment.rangeEnd, contentLength, range);
            } else if (response.code() == 200 && segment.rangeStart != 0) {
                if (resumable) {
                    throw new CannotResumeException("response code 200");
                } else {
                    throw new UnsupportedRangeException("response code 200 on segmented request");
                }
            }

            Source source = response.body().source();
            Sink sink;

            try {
                // Failures opening the destination are wrapped as DestinationIOException, which
                // keeps them apart from network errors.
                sink = Okio.sink(listener.getDestination().openOutputStream(segment.index, connections, resumable, fileName));
            } catch (IOException e) {
                throw new DestinationIOException(e);
            }

            try {
                Buffer buffer = new Buffer();
                try {
                    long bytesRead;
                    boolean reachedEndOfSegment = false;

                    // With rangeStart 1300, downloadedBytes 300 and rangeEnd 1999, bufferSize is
                    // 1000 and segmentSize 1000; downloadedBytes counts toward segmentSize, so the
                    // copy stops once 1000 bytes are recorded for this segment.
                    long bufferSize = segment.rangeStart - segment.downloadedBytes;
                    long segmentSize = segment.rangeEnd - bufferSize + 1;

                    while (true) {
                        try {
                            bytesRead = source.read(buffer, 8192L);
                        } catch (IOException e) {
                            throw new HttpIOException(e);
                        }

                        if (bytesRead == -1) {
                            break;
                        }

                        // Trim the bytes that go past the end of this segment
                        if (connections > 1) {
                            // With segmentSize 1000, downloadedBytes 900 and a read of 8192,
                            // excessBytes is 8092 and only 100 bytes are written; the rest stays
                            // in the buffer, which the finally clears.
                            long excessBytes = segment.downloadedBytes + bytesRead - segmentSize;
                            if (excessBytes > 0) {
                                bytesRead -= excessBytes;
                                reachedEndOfSegment = true;
                            }
                        }

                        try {
                            sink.write(buffer, bytesRead);
                        } catch (IOException e) {
                            // The destination is asked to roll back bytesRead for this segment
                            // before the error propagates.
                            listener.getDestination().rollback(segment.index, connections, bytesRead);
                            throw new DestinationIOException(e);
                        }

                        // Holding progressListener serializes progress reports, and the inner
                        // segments lock yields a consistent sum of every segment's bytes.
                        synchronized (progressListener) {
                            long totalDownloaded = 0;
                            synchronized (task.segments) {
                                segment.downloadedBytes += bytesRead;

                                for (Segment s : task.segments) {
                                    totalDownloaded += s.downloadedBytes;
                                }
                            }

                            progressListener.onProgress(task, totalDownloaded, contentLength);
                        }

                        if (reachedEndOfSegment) {
                            break;
                        }
                    }
                } finally {
                    buffer.clear();
                }
            } finally {
                sink.close();
            }

            // Setting SUCCESS and checking all segments share one lock, so only the callback whose
            // segment completes last sees every segment SUCCESS and goes on.
            synchronized (task.segments) {
                segment.setState(Segment.SegmentState.SUCCESS);
                if (!OkUrlDownloader.allSuccess(task.segments)) {
                    return;
                }
            }

            if (connections > 1) {
                // The merge task is counted as running before this callback's finally decrements
                // the count for itself.
                task.incrementRunning();
                progressListener.onStarted(task);

                SegmentTask mergeTask = new SegmentTask(
                        listener.getDestination(),
                        connections,
                        contentLength,
                        completionHandler
                );
                task.setMergeTask(mergeTask);
                executor.execute(mergeTask);
            } else {
                // With one connection there is no merge step, so completion is reported at once.
                progressListener.onCompleted(task);
            }
        } catch (Exception e) {
            // Every exception thrown above, for status, validators, ranges or I/O, ends here and
            // goes through handleFailure.
            handleFailure(e);
        } finally {
            response.close();
            task.decrementRunning();
        }
    }
}
