/*
 * Mutable state of one download segment, shared between segment callbacks: byte range, bytes
 * written so far, lifecycle state and the OkHttp call fetching it.
 */
package it.ixnenex.downloader.segmented;

public class Segment {

    public int index;
    public long rangeStart;
    public long rangeEnd;
    public long downloadedBytes;
    public SegmentState state;
    public okhttp3.Call call;

    public Segment(int index, long downloadedBytes, SegmentState state) {
        this.index = index;
        this.downloadedBytes = downloadedBytes;
        this.state = state;
    }

    public SegmentState getState() {
        return state;
    }

    public void setState(SegmentState state) {
        this.state = state;
    }

    public enum SegmentState {
        PENDING,
        RUNNING,
        SUCCESS,
        FAILED
    }
}
