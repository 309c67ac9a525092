/*
 * Receives the outcome of an asynchronous range probe: onResult for any HTTP response, onError for
 * transport failures.
 */
package it.ixnenex.downloader.segmented;

import java.io.IOException;

public interface RangeCheckListener {
    void onResult(String url,
                  boolean accepted,
                  long contentLength,
                  String lastModified,
                  String etag,
                  String fileName,
                  Exception err);

    void onError(String url, IOException exception);
}
