/*
 * Static helpers used around transfers and the file archive. They classify extensions and MIME
 * types as image, video, audio or HLS, choose an extension and a free file name before saving, and
 * map types to color resources and failure reasons to messages. They also locate the app's
 * internal, cache and removable-storage folders, and one builder fixes an OkHttp client's
 * concurrency, timeouts, cookies and user agent. getExternalAmerigoPath reads getStorageRoots, and
 * the relative-path helpers strip those base folders from absolute paths. The folders come from
 * the application singleton and StorageLocator, and the methods keep no state of their own.
 */
package it.ixnenex.tdownloader.download2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import it.ixnenex.CrashReporter;
import it.ixnenex.amerigo.R;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.download.DownloadTask;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.advancedsearch.SearchResultItem;
import it.ixnenex.tdownloader.archive.FileArchiveItem;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TransferUtils {

    /**
     * Accepts both the Apple and the x-mpegurl spellings of the HLS playlist type, ignoring case.
     * isHlsMimeType below accepts only the Apple one.
     */
    public static boolean isHlsMimeAny(String mimeType) {
        if (mimeType == null)
            return false;
        return mimeType.equalsIgnoreCase("application/vnd.apple.mpegurl") || mimeType.equalsIgnoreCase("application/vnd.apple.mpegURL") || mimeType.equalsIgnoreCase("application/x-mpegurl");
    }

    /**
     * A fixed list covers common audio extensions; any other extension counts only if Android's
     * MimeTypeMap maps it to an "audio/" type.
     */
    public static boolean isAudioExtension(String extension) {
        if (extension == null)
            return false;
        return (extension.equalsIgnoreCase("aac") || extension.equalsIgnoreCase("flac") || extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("m4a")
                || (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) != null &&  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).startsWith("audio/")));
    }

    /**
     * The argument may be a MIME type or a bare extension. Anything not starting with "audio/" is
     * looked up as an extension, so "mp3" returns true through its mapped type, while an unknown
     * string maps to null and returns false.
     */
    public static boolean isAudioMime(String mimeType) {
        if (mimeType == null)
            return false;
        if (mimeType.startsWith("audio/") == false)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
        if (mimeType == null)
            return false;
        return (mimeType.startsWith("audio/"));
    }

    public static boolean isMpvExtension(String extension) {
        if (extension == null)
            return false;
        return extension.equalsIgnoreCase("mpv");
    }

    /**
     * True when any of the image, video or audio extension checks accepts the extension.
     */
    public static boolean isMediaExtension(String extension) {
        if (extension == null)
            return false;
        return ((isImageExtension(extension) || (isVideoExtension(extension) || (isAudioExtension(extension)))));
    }

    public static boolean isHlsMimeType(String mimeType) {
        if (mimeType == null)
            return false;
        return mimeType.equalsIgnoreCase("application/vnd.apple.mpegURL");
    }

    /**
     * The "video/" and "audio/" prefixes are matched case-sensitively, while the HLS type is
     * matched ignoring case.
     */
    public static boolean isMediaMime(String mimeType) {
        if (mimeType == null)
            return false;
        return (mimeType.startsWith("video/") || mimeType.startsWith("audio/") || mimeType.equalsIgnoreCase("application/vnd.apple.mpegURL"));
    }

    /**
     * The fixed list is checked first; other extensions fall back to MimeTypeMap and pass only
     * with an "image/" type.
     */
    public static boolean isImageExtension(String extension) {
        if (extension == null)
            return false;
        return (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png")
                || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("tiff")
                || (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) != null &&
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).startsWith("image/")));
    }

    public static boolean isVideoOrAudioExtension(String extension) {
        if (extension == null)
            return false;
        return isVideoExtension(extension) || isAudioExtension(extension);
    }

    /**
     * Because && binds tighter than ||, the MimeTypeMap fallback is tried only after the fixed
     * list fails, and it requires a non-null "video/" mapping.
     */
    public static boolean isVideoExtension(String extension) {
        if (extension == null)
            return false;
        return (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("mkv") ||
                extension.equalsIgnoreCase("ts") || extension.equalsIgnoreCase("mpv") ||
                extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("qt") ||
                extension.equalsIgnoreCase("mov") || MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) != null
                && MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).startsWith("video/"));
    }

    /**
     * The HLS playlist type counts as video, ignoring case. As in isAudioMime, a value without the
     * "video/" prefix is treated as an extension and looked up, so "mkv" can return true.
     */
    public static boolean isVideoMime(String mimeType) {
        if (mimeType == null)
            return false;
        if (mimeType.equalsIgnoreCase("application/vnd.apple.mpegURL")) {
            return true;
        }
        if (mimeType.startsWith("video/") == false)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
        if (mimeType == null)
            return false;
        return (mimeType.startsWith("video/"));
    }

    public static boolean isQuickTimeExtension(String extension) {
        if (extension == null)
            return false;
        return (extension.equalsIgnoreCase("qt") || extension.equalsIgnoreCase("mov"));
    }

    /**
     * The view must already have layout params, or the call throws NullPointerException. Setting
     * them again makes the view request a new layout with the new height.
     */
    public static void setViewHeight(int height, View toSet) {
        ViewGroup.LayoutParams layoutParams = toSet.getLayoutParams();
        layoutParams.height = height;
        toSet.setLayoutParams(layoutParams);
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes as lowercase hex, always 32 characters. A null
     * input throws NullPointerException rather than returning null.
     */
    public static String toMd5Hex(String originalString) {
        try {
            // Static getInstance method is called with hashing MD5
            MessageDigest md = MessageDigest.getInstance("MD5");
            // digest() method is called to calculate message digest
            //  of an input digest() return array of byte
            byte[] messageDigest = md.digest(originalString.getBytes(StandardCharsets.UTF_8));
            // Convert byte array into hex representation
            StringBuffer stringBuffer = new StringBuffer();
            // OR-ing 0x100 forces three hex digits, and substring(1, 3) keeps the last two, so
            // leading zeros survive: byte 0x0A gives 0x10A, "10a", then "0a".
            for (byte messageByte : messageDigest) {
                stringBuffer.append(Integer.toHexString((messageByte & 0xFF) | 0x100).substring(1, 3));
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * The pixel value is truncated to an int before being returned as a float. At density 1.5, 3
     * dp gives 4.5 px, returned as 4.0.
     */
    public static float dpToPx(float dp, Context context) {
        Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * Builds one OkHttp client whose cookies are read and stored through the given CookieManager
     * and whose requests all carry the given user agent.
     */
    public static OkHttpClient buildHttpClient(CookieManager cookieManager, final String userAgent) {
        Dispatcher dispatcher = new Dispatcher();
        // At most two asynchronous calls run at once, both overall and per host; further enqueued
        // calls wait in the dispatcher's queue.
        dispatcher.setMaxRequestsPerHost(2);
        dispatcher.setMaxRequests(2);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dispatcher(dispatcher);
        // The connect, write and read timeouts are each 10 seconds; a stalled stream fails after
        // 10 seconds without data.
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        JavaNetCookieJar cookieJar = new JavaNetCookieJar(cookieManager);
        builder.cookieJar(cookieJar);
        builder.readTimeout(10, TimeUnit.SECONDS);
        // As a network interceptor it runs on every request sent over the wire, including
        // redirects and retries, and it replaces any User-Agent value already set.
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder b = chain.request().newBuilder();
                b.header("User-Agent", userAgent);
                return chain.proceed(b.build());
            }
        });

        return builder.build();
    }

    /**
     * Returns a name, with its extension, that does not yet exist in the directory. It tries the
     * base name first, then appends "[1]", then raises the bracketed number until a free name is
     * found. For example, if both "report.pdf" and "report[1].pdf" exist, the result is
     * "report[2].pdf".
     */
    public static String uniqueFileName(String baseFileName, File destinationDir) throws Exception {
        // Useful here is an iterative method
        String extension = FileExtensionUtils.getExtension(baseFileName);
        String filename = FileExtensionUtils.getNameWithoutExtension(baseFileName);
        boolean notFound = true;

        while (notFound) {
            File f = new File(destinationDir, filename.concat(".").concat(extension));
            if (f.exists()) {
                // I search for patter like file_name[i]
                if (Pattern.compile(".*\\[.*\\d\\]").matcher(filename).matches()) {
                    // I extract the value
                    int startBracketPos = filename.lastIndexOf("[");
                    // The text between the last "[" and the last "]" is parsed as an int; a
                    // non-numeric bracket body would make Integer.valueOf throw, and the method
                    // declares Exception.
                    String numberContent = filename.substring(startBracketPos + 1, filename.lastIndexOf("]"));
                    int number = Integer.valueOf(numberContent);
                    // I increment it and build new file name
                    filename = baseFileName.substring(0, startBracketPos)
                            .concat("[")
                            .concat(String.valueOf(number + 1))
                            .concat("]");
                } else {
                    // Add ending name
                    filename = filename.concat("[1]");
                }
            } else {
                // The loop ends only when a candidate file does not exist, so each pass checks the
                // disk once.
                notFound = false;
            }
        }
        return filename.concat(".").concat(extension);
    }

    /**
     * Creates the "Amerigo" folder under the app's internal files directory on first use; the
     * mkdir result is not checked.
     */
    public static String getAmerigoFilesDir() {
        File f = new File(TDownloadedApplication.getInstance().getFilesDir(), "Amerigo");
        if (!f.exists())
            f.mkdir();
        return f.getAbsolutePath();
    }

    /**
     * Unlike getAmerigoFilesDir, this path is built from StorageLocator's storage directory and
     * the folder is not created here.
     */
    public static String getAmerigoCacheDir() {
        File f = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        return f.getAbsolutePath();
    }

    /**
     * Returns a color resource id, not a color value. Matching ignores case. A null extension
     * throws inside the try, is printed, and falls through to the unknown-type color, like any
     * unlisted extension.
     */
    public static int getFileTypeColor(String fileExtension) {
        try {
            if (fileExtension.equalsIgnoreCase("doc"))
                return R.color.file_type_doc;
            if (fileExtension.equalsIgnoreCase("docx"))
                return R.color.file_type_doc;
            if (fileExtension.equalsIgnoreCase("xls"))
                return R.color.file_type_xls;
            if (fileExtension.equalsIgnoreCase("txt"))
                return R.color.file_type_txt;
            if (fileExtension.equalsIgnoreCase("rtf"))
                return R.color.file_type_rtf;
            if (fileExtension.equalsIgnoreCase("pdf"))
                return R.color.file_type_pdf;
            if (fileExtension.equalsIgnoreCase("ppt"))
                return R.color.file_type_ppt;
            if (fileExtension.equalsIgnoreCase("zip"))
                return R.color.file_type_zip;
            if (fileExtension.equalsIgnoreCase("rar"))
                return R.color.file_type_zip;
            if (fileExtension.equalsIgnoreCase("tar"))
                return R.color.file_type_zip;
            if (fileExtension.equalsIgnoreCase("jpg"))
                return R.color.file_type_image;
            if (fileExtension.equalsIgnoreCase("jpeg"))
                return R.color.file_type_image;
            if (fileExtension.equalsIgnoreCase("tiff"))
                return R.color.file_type_image;
            if (fileExtension.equalsIgnoreCase("png"))
                return R.color.file_type_image;
            if (fileExtension.equalsIgnoreCase("gif"))
                return R.color.file_type_image;
            if (fileExtension.equalsIgnoreCase("mp4"))
                return R.color.file_type_video;
            if (fileExtension.equalsIgnoreCase("ts"))
                return R.color.file_type_video;
            if (fileExtension.equalsIgnoreCase("mpv"))
                return R.color.file_type_video;
            if (fileExtension.equalsIgnoreCase("qt"))
                return R.color.file_type_video;
            if (fileExtension.equalsIgnoreCase("mov"))
                return R.color.file_type_video;
            if (fileExtension.equalsIgnoreCase("webm"))
                return R.color.file_type_video;
            if (fileExtension.equalsIgnoreCase("mp3"))
                return R.color.file_type_music;
            if (fileExtension.equalsIgnoreCase("aac"))
                return R.color.file_type_music;
            if (fileExtension.equalsIgnoreCase("m4a"))
                return R.color.file_type_music;
            if (fileExtension.equalsIgnoreCase("flac"))
                return R.color.file_type_music;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return R.color.file_type_unk;
    }

    /**
     * Prefers the network country from TelephonyManager. When that is empty it uses the first
     * configured locale (Android N and later) or the default locale. Any exception, such as having
     * no telephony service, yields an empty string.
     */
    public static String getCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String countryCodeValue = tm.getNetworkCountryIso();
            if (countryCodeValue == null || countryCodeValue.isEmpty()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return context.getResources().getConfiguration().getLocales().get(0).getCountry();
                } else {
                    return Locale.getDefault().getCountry();
                }

            } else {
                // Network country codes are usually lowercase, while Locale.getCountry is
                // uppercase, so callers may receive "it" or "IT".
                return countryCodeValue;
            }

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns width and height in pixels, in that order, from the default display's metrics.
     */
    public static Pair<Integer, Integer> getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) TDownloadedApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The mime type takes priority over the file name: a mime type that MimeTypeMap knows always
     * yields its own extension. For example, "clip.bin" with "video/mp4" gives "mp4". Google Apps
     * types get a fixed mapping, then the file name's extension is used, and an empty string means
     * no extension could be found.
     */
    public static String getFileExtension(String filenameDisposition, String mimeType) {
        // First check if the mime type has a known extension
        String validExtensionForMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (validExtensionForMime != null && validExtensionForMime.length() > 0) {

            if (FileExtensionUtils.hasExtension(filenameDisposition)) {
                String extension = FileExtensionUtils.getExtension(filenameDisposition);
                if (extension.equalsIgnoreCase(validExtensionForMime)) {
                    return validExtensionForMime;
                }
            }
            return validExtensionForMime;
        }

        // Let's add some exclusions here
        // * google apps files
        if (isGoogleAppsMime(mimeType)) {
            return googleAppsMimeToExtension(mimeType);
        }

        if (FileExtensionUtils.hasExtension(filenameDisposition)) {
            return FileExtensionUtils.getExtension(filenameDisposition);
        }
        // We cannot define the extension
        return "";
    }

    /**
     * Each of the four types accepted by isGoogleAppsMime has an entry, so the call from
     * getFileExtension never reaches the empty fallback.
     */
    private static String googleAppsMimeToExtension(String appsMime) {
        if (appsMime.equalsIgnoreCase("application/vnd.google-apps.document")) {
            return "doc";
        }
        if (appsMime.equalsIgnoreCase("application/vnd.google-apps.spreadsheet")) {
            return "xls";
        }
        if (appsMime.equalsIgnoreCase("application/vnd.google-apps.presentation")) {
            return "ppt";
        }
        if (appsMime.equalsIgnoreCase("application/vnd.google-apps.drawing")) {
            return "jpg";
        }
        return "";
    }

    /**
     * Matches the text against the DownloadTask.FailureReason constant names, ignoring case, and
     * returns a localized string. Unknown reasons get the generic transfer message. A null
     * messageError throws NullPointerException.
     */
    public static String getErrorMessage(Context context, String messageError) {
        if (messageError.equalsIgnoreCase(DownloadTask.FailureReason.INSUFFICIENT_SPACE.toString())) {
            return context.getString(R.string.no_available_space);
        }

        if (messageError.equalsIgnoreCase(DownloadTask.FailureReason.RESOURCE_CHANGED.toString())) {
            return context.getString(R.string.resource_no_more_available);
        }

        if (messageError.equalsIgnoreCase(DownloadTask.FailureReason.HTTP_EXCEPTION.toString())) {
            return context.getString(R.string.network_error);
        }
        return context.getString(R.string.generic_error_transfer);
    }

    /**
     * Builds a folder object (type 2) for the parent of a search result. Its path starts as the
     * service's root from getCloudRootPath and is then refined per service type.
     */
    public static CloudServiceObject toParentFolderObject(SearchResultItem item) {
        CloudServiceObject tempObj = new CloudServiceObject();
        tempObj.setType(2);
        tempObj.setId(item.getModel().getIdParentFolder());
        String representationRoot = getCloudRootPath(item.getAccountInfo().getServiceType());

        switch (item.getAccountInfo().getServiceType()) {
            // Type 1 uses the file path's parent when the last slash is past index 1, so
            // "/Docs/a.pdf" gives "/Docs". "/a.pdf" has its slash at index 0 and keeps the root,
            // which is empty for this type.
            case 1:
                String pathDropbox = item.getModel().getPath();
                if (pathDropbox.lastIndexOf("/") > 1) {
                    representationRoot = pathDropbox.substring(0, pathDropbox.lastIndexOf("/"));
                }
                break;
            // Type 3 stores a query string naming the parent id rather than a path; without a
            // parent id it keeps "root".
            case 3:
                if (item.getModel().getIdParentFolder() != null) {
                    representationRoot = "'" + item.getModel().getIdParentFolder() + "' in parents";
                }
                break;
            // Type 2 drops the last segment and closes the path with ":". For example,
            // "/drive/root:/Folder/file.txt" gives "/drive/root:/Folder:", and the bare
            // "/drive/root:" keeps "drive/root".
            case 2:
                String pathOnedrive = item.getModel().getPath();
                if (pathOnedrive.lastIndexOf("/") > 1 && (!pathOnedrive.equalsIgnoreCase("/drive/root:"))) {
                    representationRoot = pathOnedrive.substring(0, pathOnedrive.lastIndexOf("/")).concat(":");
                }
                break;
        }

        tempObj.setPath(representationRoot);
        return tempObj;
    }


    /**
     * The context is not used. The result is "MANUFACTURER - MODEL", or "-" if reading Build
     * throws.
     */
    public static String getDeviceName(Context context) {
        String deviceName = "-";
        try {
            deviceName = Build.MANUFACTURER + " - " + Build.MODEL;
        } catch (Exception e) {
            // nothing to do here
        }
        return deviceName;
    }

    /**
     * Gives the folder of a file relative to the cache dir: "<cache>/music/a.mp3" becomes
     * "//music/a.mp3", is cut at the last slash to "//music", and then "/music". A file directly
     * in the cache dir gives "/". A path without any "/" makes substring throw.
     */
    public static String toRelativePath(String fileAbsPath) {
        String relativePath = fileAbsPath.replace(TransferUtils.getAmerigoCacheDir(), "/");
        if (!relativePath.equalsIgnoreCase("/")) {
            relativePath = relativePath.substring(0, relativePath.lastIndexOf("/")).replaceFirst("^//", "/");
        }
        return relativePath;
    }

    /**
     * Same as toRelativePath but relative to the external Amerigo folder. When no storage root
     * exists, that folder is null, and replace throws NullPointerException.
     */
    public static String toRelativePathWithContext(String fileAbsPath, Context context) {
        String relativePath = fileAbsPath.replace(TransferUtils.getExternalAmerigoPath(context), "/");
        if (!relativePath.equalsIgnoreCase("/")) {
            relativePath = relativePath.substring(0, relativePath.lastIndexOf("/")).replaceFirst("^//", "/");
        }
        return relativePath;
    }

    /**
     * Only ids 2 and 3 have a root path; every other id, including 1, gets an empty string.
     */
    public static String getCloudRootPath(int cloudServiceID) {
        switch (cloudServiceID) {
            case 2:
                return "drive/root";
            case 3:
                return "root";
        }
        return "";
    }

    /**
     * Returns "<first storage root>/Android/data/<package>/files/Amerigo" without creating it. It
     * returns null when there is no root or when anything throws, after logging the exception.
     */
    public static String getExternalAmerigoPath(Context context) {
        try {
            if (getStorageRoots(context).length == 0) {
                return null;
            }
            String folder = getStorageRoots(context)[0].concat("/Android/data/")
                    .concat(TDownloadedApplication.getInstance().getPackageName().concat("/files/"))
                    .concat("Amerigo");
            return folder;
        } catch (Exception e) {
            CrashReporter.logException(e);
            return null;
        }
    }

    /**
     * Maps a sort mode from 0 to 6 to a comparator. Any other value falls back to name ascending,
     * like mode 0.
     */
    public static Comparator<FileArchiveItem> getComparator(int mySortedMode) {
        switch (mySortedMode) {
            case 0:
                return new NameAscComparator();
            case 1:
                return new NameDescComparator();
            case 2:
                return new NameDescComparator();
            case 3:
                return new DateAscComparator();
            case 4:
                return new DateDescComparator();
            case 5: //last_modified_descending
                return new ModifiedDescComparator();
            case 6: //last_modified_ascending
                return new ModifiedAscComparator();
        }
        return new NameAscComparator();
    }

    /**
     * Lists removable external storage roots. On KitKat and later it trims each app-specific
     * external dir to the part before "/Android". On older versions it splits the
     * SECONDARY_STORAGE environment variable. Failures are logged, and whatever was collected so
     * far, usually an empty array, is returned.
     */
    public static String[] getStorageRoots(Context context) {
        String[] storagesRootPaths = new String[0];
        // Get all available external storage roots
        String secondaryStorageVar = System.getenv("SECONDARY_STORAGE");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File storagesRoot[] = context.getExternalFilesDirs(null);
                List<String> collectedStorageRoots = new ArrayList<>();

                // getExternalFilesDirs may return null entries for storage that is not mounted.
                // The inner try catches the resulting exception so that such entries are skipped
                // instead of aborting the loop.
                for (File storageRoot : storagesRoot) {
                    String storagePath = null;
                    try {
                        storagePath = storageRoot.getPath().split("/Android")[0];
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (storagePath == null)
                        continue;

                    // A root is kept when Android reports it as removable (Lollipop and later) or
                    // when SECONDARY_STORAGE mentions it. Built-in primary storage is therefore
                    // left out unless that variable names it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.isExternalStorageRemovable(storageRoot) ||
                            secondaryStorageVar != null && secondaryStorageVar.contains(storagePath)) {
                        collectedStorageRoots.add(storagePath);
                    }
                }

                storagesRootPaths = collectedStorageRoots.toArray(new String[0]);
            } else {
                // A set removes duplicate paths from the variable, but the order of the returned
                // array is not kept.
                Set<String> rv = new HashSet<>();
                if (!TextUtils.isEmpty(secondaryStorageVar)) {
                    Collections.addAll(rv, secondaryStorageVar.split(File.pathSeparator));
                }
                storagesRootPaths = rv.toArray(new String[rv.size()]);
            }
            return storagesRootPaths;
        } catch (Exception e) {
            CrashReporter.logException(e);
            return storagesRootPaths;
        }
    }

    /**
     * Returns 0 for a null context or when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        if (context == null) {
            return 0;
        }
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Defaults to "n.d." when the package is not found; unlike getVersionCode, a null context
     * throws.
     */
    public static String getVersionName(Context context) {
        String version = "n.d.";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * True only when getStorageRoots finds at least one removable root.
     */
    public static boolean hasExternalStorage(Context context) {
        String[] storageRoots = TransferUtils.getStorageRoots(context);
        return (storageRoots != null && storageRoots.length > 0);
    }

    /**
     * Uses 1000-based units with SI and 1024-based units otherwise, and formats with the default
     * locale, so the decimal separator may be a comma. For example, 1536 bytes gives "1.5 KiB", or
     * "1.5 kB" with SI. Anything below one unit, including negatives, is printed as "N B".
     */
    public static String formatFileSize(long bytes, boolean SI) {
        int unit = SI ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // The exponent is the integer part of log base unit of bytes, so 1536 gives 1. Even
        // Long.MAX_VALUE gives 6, which stays within the six prefix letters.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (SI ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (SI ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static boolean isFlacExtension(String extension) {
        if (extension == null)
            return false;
        return (extension.equalsIgnoreCase("flac"));
    }

    /**
     * A null mime type returns false. Matching ignores case, and only these four Google Apps types
     * are recognized.
     */
    private static boolean isGoogleAppsMime(String mimeType) {
        if (mimeType == null) {
            return false;
        }

        return (mimeType.equalsIgnoreCase("application/vnd.google-apps.document") ||
                mimeType.equalsIgnoreCase("application/vnd.google-apps.drawing") ||
                mimeType.equalsIgnoreCase("application/vnd.google-apps.presentation") ||
                mimeType.equalsIgnoreCase("application/vnd.google-apps.spreadsheet"));
    }
}
