package it.ixnenex.downloader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import okhttp3.Headers;
import okhttp3.HttpUrl;

/**
 * Represents a single file request to be downloaded.
 */
public class DownloadRequest {

    /**
     * Represents a destination on the file system for a {@code DownloadRequest}.
     */
    public interface Destination {
        /**
         * Reserves the required space if possible.
         *
         * @param length required space to reserve.
         * @throws InsufficientSpaceException if insufficient space is available.
         */
        void reserveSpace(long length) throws InsufficientSpaceException;

        /**
         * Returns {@code OutputStream} where the content of the given segment is written to.
         *
         * @return output stream.
         * @throws IOException if the stream cannot be opened.
         */
        OutputStream openOutputStream(int segmentIndex, int segmentCount, boolean overwrite, String linkSha) throws IOException;

        /**
         * Returns the content length if found, else -1
         */
        long length();

        /**
         * Returns the segment file length if found, else -1
         */
        long getSegmentSize(int i);

        /**
         * Appends the downloaded segment files to the destination.
         */
        void transferSegments(androidx.core.os.CancellationSignal cs, int segmentCount, long duration) throws IOException;

        /**
         * Drops the last {@code length} bytes of a segment's file after a failed write.
         */
        void rollback(int segmentIndex, int segmentCount, long length);
    }

    private final boolean overwrite;
    private final HttpUrl url;
    private final boolean resumable;
    private final Date lastModified;
    private final String etag;
    private final boolean ifRange;

    private final Headers headers;
    private final Destination destination;
    private final long resumeOffset;
    private final int connections;

    /**
     * Builder for {@code DownloadRequest}.
     */
    public static class Builder {
        private boolean overwrite;
        private HttpUrl url;
        private boolean resumable;
        private boolean ifRange;
        private Headers.Builder headers;
        private Date lastModified;
        private String etag;
        private Destination destination;
        private long resumeOffset;
        private int connections;

        /**
         * Constructs a new {@code DownloadRequest.Builder}.
         */
        public Builder() {
            // Created here so header() works before any setHeaders call.
            headers = new Headers.Builder();
        }

        /**
         * Constructs a new {@code DownloadRequest.Builder} with data
         * from a given {@code DownloadRequest}.
         */
        public Builder(DownloadRequest request) {
            url = request.url;
            destination = request.destination;
            connections = request.connections;
            overwrite = request.overwrite;
            lastModified = request.lastModified;
            etag = request.etag;
            resumable = request.resumable;
            resumeOffset = request.resumeOffset;
            ifRange = request.ifRange;
            // A fresh builder, so header() calls here never change the source request's headers.
            headers = request.headers.newBuilder();
        }

        /**
         * Adds an HTTP header.
         *
         * @param name  the header name.
         * @param value the header value.
         */
        public Builder header(String name, String value) {
            headers.add(name, value);
            return this;
        }

        /**
         * Allows to download url to an existing destination.
         *
         * @param overwrite whether destination should be overwritten.
         */
        public Builder setOverwrite(boolean overwrite) {
            this.overwrite = overwrite;
            return this;
        }

        /**
         * Builds a {@code DownloadRequest}.
         * <p>
         * At least the {@code url} and the {@code destination} to download to
         * should be configured.
         * </p>
         * <p>
         * When resuming a download without overwriting, at least a {@code lastModified}
         * or an {@code etag} should be configured.
         * </p>
         *
         * @return download request.
         * @throws IllegalStateException if the url is not set, if destination is
         *                               not set or if resuming without a last modify date or etag.
         */
        public DownloadRequest build() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            if (destination == null) {
                throw new IllegalStateException("destination == null");
            }
            // An unset or negative count becomes 1. This also rewrites the builder's own field.
            if (connections < 1) {
                connections = 1;
            }
            // Either validator is enough. Note that setLastModified(null, null) marks the request
            // resumable, so without overwrite build throws here.
            if (resumable && !overwrite && lastModified == null && etag == null) {
                throw new IllegalStateException("cannot resume without lastModified and etag");
            }
            return new DownloadRequest(this);
        }

        /**
         * Sets the destination where content is downloaded in to.
         */
        public Builder setDestination(Destination destination) {
            this.destination = destination;
            return this;
        }

        /**
         * Sets the entity headers.
         */
        public Builder setHeaders(Headers headers) {
            // Replaces every header added earlier through header().
            this.headers = headers.newBuilder();
            return this;
        }

        /**
         * Sets the last modified date and etag of destination file.
         *
         * @param lastModified last modified date, or {@code null} if no date is set.
         * @param etag         entity tag, or {@code null} if no etag is set.
         */
        public Builder setLastModified(Date lastModified, String etag) {
            // An offset of -1 starts from the beginning, yet the request is still marked
            // resumable.
            return setResumeState(lastModified, etag, -1, false);
        }

        /**
         * Sets the last modified date, etag and offset of destination file in order to
         * resume previous download.
         *
         * @param lastModified last modified date, or {@code null} if no date is set.
         * @param etag         entity tag, or {@code null} if no etag is set.
         * @param offset       resume offset, or {@code -1} to start downloading from the beginning.
         * @param ifRange      whether to use {@code If-Range} or {@code If-Match} header.
         */
        public Builder setResumeState(Date lastModified, String etag, long offset, boolean ifRange) {
            // Nothing in the builder resets this to false once it is set.
            this.resumable = true;
            this.lastModified = lastModified;
            this.etag = etag;
            this.resumeOffset = offset;
            this.ifRange = ifRange;
            return this;
        }

        /**
         * Configure the number of connection used for downloading the file
         */
        public Builder setConnections(int connections) {
            this.connections = connections;
            return this;
        }

        /**
         * Sets the resource URL to download as a string.
         */
        public Builder setUrlString(String url) {
            if (url == null) {
                throw new NullPointerException("url == null");
            }

            // Silently replace web socket URLs with HTTP URLs.
            if (url.regionMatches(true, 0, "ws:", 0, 3)) {
                url = "http:" + url.substring(3);
            } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
                url = "https:" + url.substring(4);
            }

            // HttpUrl.parse returns null for malformed or non-HTTP(S) input; that case becomes
            // IllegalArgumentException.
            HttpUrl parsed = HttpUrl.parse(url);
            if (parsed == null) {
                throw new IllegalArgumentException("unexpected url: " + url);
            }
            return setUrl(parsed);
        }

        /**
         * Sets the resource URL to download.
         */
        public Builder setUrl(HttpUrl url) {
            if (url == null) {
                throw new NullPointerException("url == null");
            }
            this.url = url;
            return this;
        }
    }

    /**
     * Runs none of build()'s checks; calling it directly skips the url, destination, connections
     * and resume rules.
     */
    public DownloadRequest(Builder builder) {
        this.url = builder.url;
        this.destination = builder.destination;
        this.connections = builder.connections;
        this.overwrite = builder.overwrite;
        this.lastModified = builder.lastModified;
        this.etag = builder.etag;
        this.resumable = builder.resumable;
        this.resumeOffset = builder.resumeOffset;
        this.ifRange = builder.ifRange;
        // A snapshot: later edits to the builder's headers do not reach this request.
        this.headers = builder.headers.build();
    }

    /**
     * Returns whether downloaded content has to overwrite existing one.
     *
     * @return overwrite.
     */
    public boolean isOverwrite() {
        return overwrite;
    }

    /**
     * Returns the resource URL to download.
     *
     * @return url.
     */
    public HttpUrl getUrl() {
        return url;
    }

    /**
     * Returns the number of connection to be opened for downloading the resource
     *
     * @return connections.
     */
    public int getConnections() {
        return connections;
    }

    /**
     * Returns whether a resumable download is requested
     *
     * @return resumable.
     */
    public boolean isResumable() {
        return resumable;
    }

    /**
     * Returns the last modified date of the destination file.
     *
     * @return last modified date.
     */
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * Returns whether the unmodified condition should be sent
     * with {@code If-Range} or with {@code If-Match} header.
     *
     * @return whether to send an {@code If-Range} header.
     */
    public boolean isIfRange() {
        return ifRange;
    }

    /**
     * Returns the etag of the destination file.
     *
     * @return etag.
     */
    public String getEtag() {
        return etag;
    }

    /**
     * Returns the offset in order to resume previous download.
     *
     * @return resume state offset.
     */
    public long getResumeOffset() {
        return resumeOffset;
    }

    /**
     * Returns the headers to be sent for requests.
     *
     * @return entity headers to be sent.
     */
    public Headers getHeaders() {
        return headers;
    }

    /**
     * Returns the destination where content is downloaded to.
     *
     * @return destination.
     */
    public Destination getDestination() {
        return destination;
    }
}
