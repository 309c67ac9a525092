/*
 * Probes whether a server honours byte ranges before a download starts. buildRangeRequest adds a
 * two-byte Range header to a request, and enqueueRangeCheck sends it through the given OkHttp
 * client. A 206 with a parseable Content-Range is reported as accepted with its total length. Any
 * other successful response is reported as not accepted with the body length. Errors raised while
 * reading the response reach onResult with an exception, while network failures go to onError.
 */
package it.ixnenex.downloader.segmented;

import android.util.Log;

import it.ixnenex.downloader.m.ContentRange;
import it.ixnenex.downloader.m.FileNameResolver;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RangeChecker {

    private final OkHttpClient client;

    public RangeChecker(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Returns the enqueued call so the caller can cancel it; the listener runs on an OkHttp
     * dispatcher thread, not the caller's.
     */
    public Call enqueueRangeCheck(Request request, RangeCheckListener listener) {
        String url = request.url().toString();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(url, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String etag = null, lastModified = null, fileName;
                    ContentRange cr = null;
                    try {
                        // Non-2xx codes are thrown so the catch below reports them as not
                        // accepted, with length -1 and null validators and name.
                        if (!response.isSuccessful()) {
                            throw new Exception("unsuccesful response " + response.code());
                        }

                        etag = response.header("ETag") != null ? response.header("ETag") : null;
                        lastModified = response.header("Last-Modified") != null ? response.header("Last-Modified")
                                : null;
                        fileName = FileNameResolver.fileNameFromResponse(response);

                        Log.d("OkUrlRangeChecker","File name hint: "+fileName);

                        // A 206 means the Range header was honoured, but its Content-Range must
                        // parse, otherwise the probe counts as an error rather than as unsupported
                        // ranges.
                        if (response.code() == 206) {
                            String rangeHeader = response.header("Content-Range");
                            cr = ContentRange.parse(rangeHeader);
                            if (cr == null) {
                                throw new Exception("response is partial (206) but without Content-Range");
                            }
                        }
                    } catch (Exception e) {
                        listener.onResult(url, false, -1, null, null, null, e);
                        return;
                    }

                    if (cr != null) {
                        listener.onResult(url, true, Long.parseLong(String.valueOf(cr.totalLength)), lastModified, etag,
                                fileName, null);
                    } else {
                        // Any other 2xx, usually a 200 carrying the whole body, means ranges are
                        // ignored; OkHttp gives -1 here when the length is unknown.
                        listener.onResult(url, false, response.body().contentLength(), lastModified, etag, fileName, null);
                    }
                } finally {
                    // Closing in finally releases the connection on every path, including the
                    // early return from the catch.
                    response.close();
                }
            }
        });

        return call;
    }

    public Request buildRangeRequest(String url, Headers headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null)
            builder.headers(headers);
        // header() replaces any Range from the supplied headers; asking for bytes 0-1 keeps the
        // probe small while Content-Range still carries the full length.
        builder.header("Range", "bytes=0-1");
        return builder.build();
    }

}
