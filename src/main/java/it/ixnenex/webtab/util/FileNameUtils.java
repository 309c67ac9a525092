/*
 * Derives a download's file name from its URL, Content-Disposition and MIME type through URLUtil.
 * It then makes names usable on disk by replacing characters a file name cannot hold and, on
 * request, adding an extension.
 */
package it.ixnenex.webtab.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

/**
 * File names for downloads started by a page.
 */
public class FileNameUtils {

    /**
     * The name from Content-Disposition, else from the URL; fallbackName when neither gives one.
     */
    public static String guessFileName(String url, String fallbackName, String contentDisposition, String mimeType) {
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // Without a type URLUtil ends a name that has no extension with ".bin"; it is left bare.
        if (mimeType == null && name.endsWith(".bin") && !(url + contentDisposition).contains(".bin")) {
            // Drops the four characters of ".bin", so report.bin comes back as report.
            name = name.substring(0, name.length() - 4);
        }
        // The fallback is used only for an empty result and only when one is given; with a null
        // fallback an empty name is returned as is.
        return TextUtils.isEmpty(name) && fallbackName != null ? fallbackName : name;
    }

    /**
     * Replaces the characters a file name cannot hold; with addExtension, a name without one gets
     * the extension of mimeType, or ".bin" when there is no type.
     */
    public static String sanitizeFileName(String mimeType, String name, boolean addExtension) {
        // A null name becomes download; backslash, slash, colon, star, question mark, quote, angle
        // brackets, pipe and control characters each become an underscore.
        String safe = name == null ? "download" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        // A dot at index 0, as in .env, does not count as an extension.
        if (addExtension && safe.lastIndexOf('.') <= 0) {
            String ext = TextUtils.isEmpty(mimeType) ? "bin" : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // MimeTypeMap can return null for an unknown type, and then no extension is added.
            if (ext != null) {
                safe = safe + "." + ext;
            }
        }
        return safe;
    }
}
