/*
 * Starts one HTTP download for a DownloadRequest and follows it to the end through a
 * SegmentedOperation. download picks one of three paths. A resumable if-range request goes
 * straight to merging, and a single-connection request is fetched whole, with a Range header when
 * resuming. A multi-connection request first runs a range check, whose result either splits the
 * file into byte-range segments or falls back to one fetch. Calls and merges started on the
 * operation are counted with incrementRunning; segment requests are enqueued on the OkHttpClient,
 * merges run as a SegmentTask on the shared executor, and outcomes reach the caller's
 * DownloadListener2.
 */
package it.ixnenex.downloader.segmented;

import android.util.Log;

import it.ixnenex.downloader.CannotResumeException;
import it.ixnenex.downloader.DownloadListener2;
import it.ixnenex.downloader.DownloadRequest;
import it.ixnenex.downloader.DownloadTask;
import it.ixnenex.downloader.InsufficientSpaceException;
import it.ixnenex.downloader.ResourceChangedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.http.HttpDate;

public class OkUrlDownloader {
    private final OkHttpClient client;
    /**
     * Builds and enqueues the initial range-check request for multi-connection downloads.
     */
    private final RangeChecker fetcher;
    /**
     * Runs merge tasks and is also passed to each SegmentCallback.
     */
    private final ExecutorService executor;
    /**
     * Optional; when set it may replace the range-check request and every segment request before
     * sending.
     */
    private final RequestInterceptor interceptor;

    public OkUrlDownloader(OkHttpClient client, ExecutorService executor) {
        this(client, executor, null);
    }

    public OkUrlDownloader(OkHttpClient client, ExecutorService executor, RequestInterceptor interceptor) {
        this.client = client;
        this.fetcher = new RangeChecker(client);
        this.executor = executor;
        this.interceptor = interceptor;
    }

    /**
     * True when every segment is SUCCESS; an empty list also gives true.
     */
    public static boolean allSuccess(ArrayList<Segment> segments) {
        return allInState(segments, Segment.SegmentState.SUCCESS);
    }

    private static boolean allInState(ArrayList<Segment> segments, Segment.SegmentState s) {
        Iterator iterator = segments.iterator();

        Segment segment;
        // Walks the list until a segment in another state appears, giving false, or the list ends,
        // giving true.
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            segment = (Segment) iterator.next();
        } while (segment.getState() == s);

        return false;
    }

    /**
     * Reports a change only when both values exist and differ; a missing value on either side
     * never counts as a change.
     */
    public static boolean valueChanged(String requestValue, String serverValue) {
        return requestValue != null && serverValue != null ? !requestValue.equals(serverValue) : false;
    }

    /**
     * True only when both dates exist and the server's is strictly later; a saved date one second
     * older than the server's gives true.
     */
    public static boolean isNewer(Date requestValue, Date serverValue) {
        return requestValue != null && serverValue != null ? requestValue.getTime() < serverValue.getTime() : false;
    }

    private boolean isValidResource(Date requestDate, String serverDateStr, String requestTag, String serverTag, boolean overwrite) {
        // A missing server header becomes a null date, which the checks below treat as absent.
        Date serverDate = serverDateStr != null ? HttpDate.parse(serverDateStr) : null;
        return this.checkValidity(requestDate, serverDate, requestTag, serverTag, overwrite);
    }

    /**
     * With neither a full date pair nor a full tag pair, overwrite alone decides. Otherwise the
     * resource is valid when the server date is not later and the tag did not change, so request
     * tag A against server tag B gives false even when the dates match.
     */
    private boolean checkValidity(Date requestDate, Date serverValue, String requestTag, String serverTag, boolean overwrite) {
        return lacksValidators(requestDate, serverValue, requestTag, serverTag) ? overwrite : !isNewer(requestDate, serverValue) && !valueChanged(requestTag, serverTag);
    }

    /**
     * Only both pairs being incomplete counts as lacking; one full pair is enough to compare.
     */
    private static boolean lacksValidators(Date requestDate, Date serverDate, String requestTag, String serverTag) {
        boolean missingDate = requestDate == null || serverDate == null;
        boolean missingTag = requestTag == null || serverTag == null;
        return missingDate && missingTag;
    }

    /**
     * Splits totalSize into one equal segment per connection, with the last one also taking the
     * remainder. For a resumable request, each segment starts from the bytes its destination
     * already holds and is SUCCESS when full. After space is reserved and onConnected is sent,
     * each unfinished segment gets its own ranged request, and a merge starts when every segment
     * is already complete.
     */
    private void resumeSegments(final SegmentedOperation operation, long totalSize, boolean rangeSupported, String fileName, Date lastModified, String eTag, DownloadListener2 callback) {
        DownloadRequest download = operation.request();
        int connections = download.getConnections();
        // Integer division: 1000 bytes over 3 connections gives 333 per segment, and the last
        // segment's range runs to byte 999, covering 334.
        long segmentSize = totalSize / (long) connections;
        long currentOffset = 0L;
        boolean resumable = download.isResumable();
        // If canceled before or during setup, nothing is started and no callback is sent.
        if (operation.isCanceled()) {
            return;
        }
        synchronized (operation.segments) {
            for (int i = 0; i < connections; ++i) {
                if (operation.isCanceled()) {
                    return;
                }

                Segment.SegmentState segmentState = Segment.SegmentState.PENDING;
                long segmentDownloadedSize;
                if (resumable) {
                    // A stored size of -1 is treated as 0 bytes already held.
                    segmentDownloadedSize = download.getDestination().getSegmentSize(i) != -1L ? download.getDestination().getSegmentSize(i) : 0L;
                    if (isSegmentComplete(segmentDownloadedSize, segmentSize, totalSize, i, connections)) {
                        segmentState = Segment.SegmentState.SUCCESS;
                    }

                    // currentOffset sums bytes already held across segments; it is reported as
                    // progress and enters the space to reserve.
                    currentOffset += segmentDownloadedSize;
                } else {
                    // Not resumable: every segment starts from the beginning of its range and
                    // stays PENDING.
                    segmentDownloadedSize = 0L;
                }

                Segment s = new Segment(i, segmentDownloadedSize, segmentState);
                operation.segments.add(s);
            }

            // On failure reserveSpace has already sent onError, so no request is started.
            boolean isOk = reserveSpace(operation, totalSize + segmentSize - currentOffset, callback);
            if (!isOk) {
                return;
            }
        }

        callback.onConnected(operation, connections, totalSize, rangeSupported, fileName, lastModified, eTag);
        // Progress is reported here only when some bytes were already present.
        if (currentOffset > 0L) {
            callback.onProgress(operation, currentOffset, totalSize);
        }

        synchronized (operation.segments) {
            // With every segment already complete the merge starts here, and the loop below finds
            // nothing to request.
            if (allSuccess(operation.segments)) {
                Log.d("OkUrlDownloader", "all segments are already successfull");
                this.startMerge(operation, callback, connections, totalSize);
            }

            Iterator iterator = operation.segments.iterator();

            while (iterator.hasNext()) {
                Segment segment = (Segment) iterator.next();
                if (segment.state != Segment.SegmentState.SUCCESS) {
                    // The range starts after segment.downloadedBytes, so a resumed segment asks
                    // only for its missing tail; segment 1 of size 333 with 100 bytes held
                    // requests bytes=433-665.
                    Request segmentRequest = this.buildSegmentRequest(segment, segmentSize, segment.downloadedBytes, totalSize, connections, segment.index, download.getUrl(), download);
                    this.startSegment(operation, download, segmentRequest, segment, totalSize, fileName, lastModified, eTag, callback);
                }
            }

        }
    }

    /**
     * Fetches whole with no known total, so no space is reserved.
     */
    private void resumeFromStart(SegmentedOperation operation, DownloadListener2 callback) {
        this.resumeSingle(operation, -1L, callback);
    }

    /**
     * Fetches the whole resource as one segment. When resumable, the destination's current length
     * is the start point: if it equals the resume offset the segment is SUCCESS and onCompleted is
     * sent at once, otherwise a positive length adds an open-ended Range header. Space for the
     * rest is reserved only when totalSize is known.
     */
    private void resumeSingle(SegmentedOperation operation, long totalSize, DownloadListener2 callback) {
        DownloadRequest download = operation.request();
        Request.Builder builder = new Request.Builder();
        builder.url(download.getUrl());
        builder.headers(download.getHeaders());
        if (download.getConnections() > 1) {
            // A copy with one connection replaces the request, and that copy is what the segment
            // callback receives.
            DownloadRequest.Builder downloadBuilder = new DownloadRequest.Builder(download);
            downloadBuilder.setConnections(1);
            download = downloadBuilder.build();
        }

        Segment.SegmentState segmentState = Segment.SegmentState.PENDING;
        long startValue;
        if (download.isResumable()) {
            Log.d("OkUrlDownloader", "single segment, preparing resume");
            startValue = download.getDestination().length() != -1L ? download.getDestination().length() : 0L;
            if (startValue == download.getResumeOffset()) {
                Log.d("OkUrlDownloader", "the single segment is already in successfull status");
                segmentState = Segment.SegmentState.SUCCESS;
            } else {
                if (startValue > 0L) {
                    // For example, 5000 bytes on disk gives Range: bytes=5000-.
                    builder.addHeader("Range", "bytes=" + startValue + "-");
                }
            }
        } else {
            startValue = 0L;
        }

        if (totalSize > 0L) {
            // For example, a total of 8000 with 5000 already held reserves 3000.
            boolean isOk = this.reserveSpace(operation, totalSize - startValue, callback);
            if (!isOk) {
                return;
            }
        }

        Request request;
        if (this.interceptor != null) {
            // The interceptor sees this fetch as segment 1 of 1.
            request = this.interceptor.prepareSegmentRequest(download, 1, 1, builder.build());
        } else {
            request = builder.build();
        }

        DownloadRequest finalDownloadRequest = download;
        synchronized (operation.segments) {
            // Checked under the segments lock that cancel also takes, so a cancel either comes
            // before the segment is added or finds it in the list.
            if (operation.isCanceled()) {
                return;
            }

            Segment s = new Segment(0, startValue, segmentState);
            s.rangeStart = startValue;
            operation.segments.add(s);
            // No file name is known on this path, so null is passed on.
            String fileName = null;
            if (segmentState != Segment.SegmentState.SUCCESS) {
                this.startSegment(operation, finalDownloadRequest, request, s, totalSize, fileName, finalDownloadRequest.getLastModified(), finalDownloadRequest.getEtag(), callback);
            } else {
                // Already complete: reported directly, without a running count or a merge.
                callback.onCompleted(operation);
            }

        }
    }

    /**
     * Counts the merge as running, sends onStarted and hands a SegmentTask to the executor;
     * MergeCallback reports the result, and its onTerminated releases this count.
     */
    private void startMerge(SegmentedOperation operation, DownloadListener2 callback, int connections, long totalLength) {
        operation.incrementRunning();
        DownloadRequest download = operation.request();
        callback.onStarted(operation);
        SegmentTask task = new SegmentTask(download.getDestination(), connections, totalLength, new MergeCallback(operation, callback));
        // Stored so that canceling the operation also cancels the merge.
        operation.setMergeTask(task);
        this.executor.execute(task);
    }

    /**
     * Counts the segment as running, then enqueues its call with a SegmentCallback that also gets
     * the executor and a MergeCallback; the Call is kept on the segment so the operation's cancel
     * can stop it.
     */
    private void startSegment(SegmentedOperation operation, DownloadRequest info, Request request, Segment segment, long finalFileSize, String fileName, Date lastModified, String eTag, DownloadListener2 callback) {
        operation.incrementRunning();
        SegmentCallback segmentCallback = new SegmentCallback(segment, operation, info, finalFileSize, fileName, lastModified, eTag, this.executor, callback, new MergeCallback(operation, callback));
        segment.call = this.client.newCall(request);
        segment.call.enqueue(segmentCallback);
    }

    /**
     * Passes merge outcomes from SegmentTask on to the caller's listener; SegmentTask calls
     * onTerminated after every run, which releases one running count on the operation.
     */
    private static class MergeCallback implements SegmentTask.MergeListener {
        final SegmentedOperation operation;
        final DownloadListener2 callback;

        private MergeCallback(SegmentedOperation operation, DownloadListener2 callback) {
            this.operation = operation;
            this.callback = callback;
        }

        @Override
        public void onMerged() {
            Log.d("OkUrlDownloader", "segments merged successfully");
            this.callback.onCompleted(this.operation);
        }

        @Override
        public void onTerminated() {
            Log.d("OkUrlDownloader", "merge task is terminated");
            this.operation.decrementRunning();
        }

        @Override
        public void onError(IOException e) {
            Log.d("OkUrlDownloader", "error while merging segments");
            this.callback.onError(this.operation, e);
        }
    }

    /**
     * Returns the operation as the caller's handle for canceling; callbacks may come on OkHttp or
     * executor threads, and the single-fetch path may call back before this returns.
     */
    public DownloadTask download(DownloadRequest download, DownloadListener2 callback) {
        SegmentedOperation operation = new SegmentedOperation(download);
        final boolean resumable = download.isResumable();
        final boolean overwrite = download.isOverwrite();
        // A resumable if-range request is treated as already downloaded: the merge starts with
        // getResumeOffset as the total length.
        if (resumable && download.isIfRange()) {
            Log.d("OkUrlDownloader", "resume request type: finalizing");
            this.startMerge(operation, callback, download.getConnections(), download.getResumeOffset());
            return operation;
        } else {
            if (download.getConnections() <= 1) {
                this.resumeFromStart(operation, callback);
            } else {
                // Holds the operation open during the range check; onResult and onError each
                // release this count.
                operation.incrementRunning();
                RangeCheckListener checkListener = new RangeCheckListener() {
                    @Override
                    public void onError(String url, IOException e) {
                        // A canceled operation releases its count without reporting the error.
                        if (operation.isCanceled()) {
                            operation.decrementRunning();
                            return;
                        }

                        callback.onError(operation, e);
                        operation.decrementRunning();
                    }

                    @Override
                    public void onResult(String url, boolean supportsRanges, long totalSize, String lastModified, String eTag, String filename, Exception e) {
                        try {
                            // Returning inside the try still runs the finally, so the range-check
                            // count is released on every exit.
                            if (operation.isCanceled()) {
                                return;
                            }

                            Date lastModifiedDate = null;
                            if (lastModified != null) {
                                lastModifiedDate = HttpDate.parse(lastModified);
                            }

                            if (supportsRanges && totalSize > 0L) {
                                // Ranges work but there is no date or tag to check a resume
                                // against: a resumable request fails, and any other is fetched
                                // whole with the known size.
                                if (lastModified == null && eTag == null && !overwrite) {
                                    Log.d("OkUrlRangeChecker", "Range supported but not allowed. Missing lastModified and etag");
                                    if (resumable) {
                                        callback.onError(operation, new ResourceChangedException("Cannot resume. Missing lastModified and etag"));
                                    } else {
                                        OkUrlDownloader.this.resumeSingle(operation, totalSize, callback);
                                    }

                                    return;
                                }

                                if (resumable) {
                                    // The throw is handled by the catch below, which reports it
                                    // before the finally releases the count.
                                    if (!OkUrlDownloader.this.isValidResource(download.getLastModified(), lastModified, download.getEtag(), eTag, overwrite)) {
                                        throw new ResourceChangedException("Cannot resume. The file is changed or missing lastModified or etag");
                                    }

                                    OkUrlDownloader.this.resumeSegments(operation, totalSize, true, filename, lastModifiedDate, eTag, callback);
                                    return;
                                }

                                Log.d("OkUrlRangeChecker", "Range supported for url: " + url + ", contentLength: " + String.valueOf(totalSize));
                                OkUrlDownloader.this.resumeSegments(operation, totalSize, true, filename, lastModifiedDate, eTag, callback);
                            } else {
                                Log.d("OkUrlRangeChecker", "Not supported: " + e);
                                // No range support or no positive size: a resume cannot continue,
                                // and a fresh download falls back to one request with no range.
                                if (resumable) {
                                    callback.onError(operation, new CannotResumeException("range not supported"));
                                } else {
                                    OkUrlDownloader.this.resumeFromStart(operation, callback);
                                }
                            }
                        } catch (ResourceChangedException ex) {
                            callback.onError(operation, ex);
                            return;
                        } finally {
                            operation.decrementRunning();
                        }

                    }
                };
                // The range check uses the request's URL and headers; the interceptor may replace
                // it.
                Request initialRequest = this.fetcher.buildRangeRequest(download.getUrl().toString(), download.getHeaders());
                if (this.interceptor != null) {
                    initialRequest = this.interceptor.prepareRequest(download, initialRequest);
                }

                Call call = this.fetcher.enqueueRangeCheck(initialRequest, checkListener);
                // Kept so that canceling the operation cancels the range check.
                operation.setCall(call);
            }

            return operation;
        }
    }

    /**
     * InsufficientSpaceException from the destination is reported to the callback and turned into
     * false, so callers only need to return.
     */
    public static boolean reserveSpace(DownloadTask operation, long spaceRequired, DownloadListener2 callback) {
        try {
            operation.request().getDestination().reserveSpace(spaceRequired);
            return true;
        } catch (InsufficientSpaceException e) {
            callback.onError(operation, e);
            return false;
        }
    }

    /**
     * A segment other than the last is complete when it holds segmentSize bytes; the last one when
     * its next start equals totalSize. Example: with 1000 bytes and 3 connections the last segment is
     * complete at 334 bytes, since 666 + 334 = 1000.
     */
    private static boolean isSegmentComplete(long downloadedSize, long segmentSize, long totalSize, int index, int totalSegments) {
        return index == totalSegments - 1 ? segmentStart(segmentSize, downloadedSize, index) == totalSize : downloadedSize == segmentSize;
    }

    /**
     * Records the byte range on the segment and builds an inclusive Range request from the
     * download's headers; with 1000 bytes and 3 segments of 333, index 2 with nothing held gives
     * bytes=666-999.
     */
    Request buildSegmentRequest(Segment segment, long segmentSize, long downloadedSize, long totalSize, int totalSegments, int index, HttpUrl url, DownloadRequest download) {
        segment.rangeStart = segmentStart(segmentSize, downloadedSize, index);
        segment.rangeEnd = segmentEnd(segmentSize, totalSize, index, totalSegments);
        Request.Builder builder = new Request.Builder();
        builder.headers(download.getHeaders());
        builder.url(url);
        builder.addHeader("Range", "bytes=" + String.valueOf(segment.rangeStart) + "-" + String.valueOf(segment.rangeEnd));
        Request request;
        if (this.interceptor != null) {
            request = this.interceptor.prepareSegmentRequest(download, totalSegments, index, builder.build());
        } else {
            request = builder.build();
        }

        return request;
    }

    /**
     * A segment's next byte is its base offset index times segmentSize plus the bytes already
     * held.
     */
    private static long segmentStart(long segmentSize, long downloaded, int index) {
        return segmentSize * (long) index + downloaded;
    }

    /**
     * Inclusive last byte: the final segment ends at total-1 so it takes the division remainder,
     * the others end one before the next base.
     */
    private static long segmentEnd(long segmentSize, long total, int index, int totalSegment) {
        return index == totalSegment - 1 ? total - 1L : segmentSize * (long) (index + 1) - 1L;
    }

    /**
     * prepareRequest gets the range-check request; prepareSegmentRequest gets each ranged or
     * single fetch along with its segment count and index.
     */
    public interface RequestInterceptor {
        Request prepareRequest(DownloadRequest download, Request request);

        Request prepareSegmentRequest(DownloadRequest download, int totalSegments, int index, Request request);
    }
}
