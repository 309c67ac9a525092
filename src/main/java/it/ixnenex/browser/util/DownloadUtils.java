/*
 * Derives a download's name and extension from its URL, header and MIME type using Android's
 * MimeTypeMap and URLUtil.
 */
package it.ixnenex.browser.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import it.ixnenex.webtab.DownloadRequest;

/**
 * File name and extension of a download started from the browser.
 */
public class DownloadUtils {

    /**
     * The extension of fileName, else the one of contentType, else empty; never null.
     */
    public static String guessExtension(String contentType, String fileName, boolean withDot) {
        // Reads the extension after the last dot of the path, e.g. "clip.mp4" gives "mp4"; a name
        // it cannot parse gives an empty result, which falls through to the MIME lookup.
        String ext = MimeTypeMap.getFileExtensionFromUrl(fileName);
        if (TextUtils.isEmpty(ext) && contentType != null) {
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        }
        if (TextUtils.isEmpty(ext)) {
            return "";
        }
        return withDot ? "." + ext : ext;
    }

    /**
     * Sets request.filename from the Content-Disposition, else from request.filename (or the URI)
     * taken as a URL.
     */
    public static void fillFileName(DownloadRequest request, String contentDisposition, String contentType) {
        String source = request.filename != null ? request.filename : String.valueOf(request.uri);
        // guessFileName prefers a filename in the Content-Disposition header and otherwise takes
        // the last path segment of source.
        request.filename = URLUtil.guessFileName(source, contentDisposition, contentType);
    }
}
