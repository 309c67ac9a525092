/*
 * Plain holder for a download's file name, URI, MIME type and extra data.
 */
package it.ixnenex.webtab;

import android.net.Uri;

public class DownloadRequest {
    public String filename;
    public Uri uri;
    public Object data;
    public String mimeType;
}
