/*
 * Chooses a file name for a download in three steps: the quoted filename in Content-Disposition,
 * then Android's URLUtil guess from the URL and headers, then a timestamped fallback.
 * fileNameFromResponse takes those inputs from an OkHttp response and passes them to
 * resolveFileName.
 */
package it.ixnenex.downloader.m;

import android.webkit.URLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

public class FileNameResolver {

    public static String resolveFileName(String contentDisposition, String contentType, String fileExt, String url) {

        String outfile = null;
        if (contentDisposition != null) {
            // Only the quoted form matches: the lazy group takes the text after filename=" up to
            // the next quote, so attachment; filename="dir/a.mp4" yields dir/a.mp4.
            Pattern pattern = Pattern.compile("(?<=filename=\").*?(?=\")");
            Matcher matcher = pattern.matcher(contentDisposition);
            if (matcher.find()) {
                outfile = baseName(matcher.group());
            }
        }

        if (outfile == null) {
            outfile = URLUtil.guessFileName(url, contentDisposition, contentType);
        }

        if (outfile == null) {
            outfile = "download_" + System.currentTimeMillis() + "." + fileExt;
        }


        return outfile;
    }

    private static String baseName(String name) {
        // Keeps the text after the last forward slash or backslash, so dir/a.mp4 gives a.mp4.
        // Empty, "." and ".." return null, so the caller falls through to the URL guess.
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(sep + 1);
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return null;
        }
        return base;
    }

    public static String fileNameFromResponse(Response res) {
        String outfile;
        String contentDisposition = null;
        String contentType = res.body().contentType() != null ? res.body().contentType().toString() : null;

        if (res.header("Content-Disposition") != null) {
            contentDisposition = res.header("Content-Disposition");
        }

        String fileExt = null;
        if (res.header("Content-Type") != null) {
            // The fallback extension is the media subtype, for example mp4 for video/mp4.
            fileExt = res.body().contentType().subtype();
        }

        String url = res.request().url().toString();

        outfile = FileNameResolver.resolveFileName(contentDisposition, contentType, fileExt, url);

        return outfile;
    }
}
