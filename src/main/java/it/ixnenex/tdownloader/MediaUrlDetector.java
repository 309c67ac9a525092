/*
 * Decides whether URLs seen by the app point at audio or video streams, and collects the ones that
 * do. checkUrl drops URLs by extension and by domain rules from the config, then queues a
 * CheckTask on a fixed thread pool. Each task probes the URL with HEAD; when the answer is a code
 * above 400, it retries with a two-byte Range GET and then a plain GET. handleResponse accepts
 * media content types with a nonzero length and skips sizes already seen. It adds the item to the
 * shared list under its lock and publishes it on a PublishSubject. Every request goes through one
 * OkHttp client whose network interceptor sets the User-Agent.
 */
package it.ixnenex.tdownloader;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.orhanobut.logger.Logger;

import io.reactivex.Observable;

import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.browser.ConnectionSpecs;
import it.ixnenex.tdownloader.model.ConfigAppData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MediaUrlDetector {

    /**
     * Created lazily by getInstance on first call and reused afterwards.
     */
    private static MediaUrlDetector instance;


    /**
     * Value for one detected response. size is the Content-Length text exactly as received (for a
     * ranged answer, the total after the "/" of Content-Range), and duplicate detection compares
     * that text.
     */
    public class MediaItem {

        private String url;
        private String mimeType;
        private String originUrl;
        /**
         * Milliseconds since the epoch, taken when the response was accepted.
         */
        private long timestamp;
        private String size;

        public MediaItem( String url, String mimeType, String originUrl, long timestamp, String size) {
            this.url = url;
            this.mimeType = mimeType;
            this.originUrl = originUrl;
            this.timestamp = timestamp;
            this.size = size;
        }

        public String getSize() {
            return size;
        }

        public String getMimeType() {
            return mimeType;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * One probe of one URL, run on the executor. The Boolean it returns is not read by checkUrl.
     */
    private class CheckTask implements Callable<Boolean> {

        private String url;
        private HashMap<String, String> headers;

        public CheckTask(String url, HashMap<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }

        /**
         * Adds the WebView's cookies only when the caller passed a non-null but empty header map.
         * A non-empty map is copied instead, skipping null keys or values, and a null map adds
         * nothing.
         */
        private void applyHeaders(Request.Builder builder) {
            String cookies = CookieManager.getInstance().getCookie(url);

            if( cookies != null && ( headers != null && headers.isEmpty() ) ) {

                builder.addHeader("Cookie", cookies );
                return;
            }

            if( headers != null ) {

                for (Map.Entry<String,String> header : headers.entrySet()) {

                    if( header != null && ( header.getKey() != null && header.getValue() != null ) ) {
                        builder.addHeader(header.getKey(), header.getValue());
                    }
                }
            }
        }

        private Boolean handleResponse(Response response) {

            String contentType = response.header("Content-Type");
            String contentLength = response.header("Content-Length");
            // A ranged answer gives the length of the range; the file's size follows the "/".
            String contentRange = response.header("Content-Range");
            if (contentRange != null && contentRange.contains("/") && !contentRange.endsWith("/*")) {
                contentLength = contentRange.substring(contentRange.lastIndexOf('/') + 1);
            }

            Logger.d("URL CHECK : " + url + ", content-type: " + contentType + "content size: " + contentLength);
            // Accepted only with a Content-Type, a media match, and a length present and not "0".
            // A missing length rejects the response even when the type is media.
            if (contentType != null && isMediaContent(contentType, url) && (contentLength != null && !contentLength.equalsIgnoreCase("0"))) {

                String mime = normalizeContentType( contentType, url );
                // The probed URL is stored as both url and originUrl.
                MediaItem item = new MediaItem(url, mime, url, new Date().getTime(), contentLength);

                // Holding the list lock makes the duplicate check and the add one step, so two
                // tasks reporting the same size cannot both add it. reset and getItems take the
                // same lock.
                synchronized (items) {
                    if (!isDuplicate(contentLength)) {

                        Logger.d("ADD ITEM URL DETECTED: " + item.originUrl + " , size: " + item.size);
                        items.add(item);
                        // PublishSubject delivers on the calling thread, so subscribers receive
                        // the item on an executor thread while the lock is still held.
                        subject.onNext(item);
                        return true;
                    }
                }
            } else {

                // Reports success for an octet-stream answer whose request URL ends in "mp4", but
                // records and emits nothing.
                if (contentType != null && contentType.equalsIgnoreCase("application/octet-stream")) {

                    String requestUrl = response.request().url().toString();
                    if (requestUrl.endsWith("mp4")) {

                        Logger.d("URL CHECK: FOUND MP4 Video from response");
                        return true;

                    }

                }
            }

            return false;
        }

        // An item counts as already detected when an earlier one reported the same size.
        private boolean isDuplicate( String contenLenght ) {

            // An empty list has no earlier size to match.
            if( items.size() == 0 ) {
                return false;
            }

            for( MediaItem item : items ) {

                // Only the size text is compared, so the URL plays no part. Two responses both
                // reporting "1048576" count as one item.
                if( item.size.equalsIgnoreCase( contenLenght ) ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Makes up to three requests. If isSuccessful() is false for the first response and code() exceeds 400, it
         * tries a Range request and then a plain one. Any exception ends the check with false and
         * is not reported.
         */
        @Override
        public Boolean call() throws Exception {

            // Holds the current response so the finally block can close it whichever branch
            // returns.
            Response response = null;
            try {

                Request.Builder headbuilder;
                Logger.d("URL CHECK START REQUEST : " + url);

                headbuilder = new Request.Builder();
                // HEAD comes first because it fetches only headers, which is all handleResponse
                // reads.
                headbuilder.head();
                headbuilder = headbuilder.url(url);
                headbuilder.tag(url);

                applyHeaders( headbuilder );

                Call request = client.newCall( headbuilder.build() );

                // A synchronous call that blocks this executor thread until the answer arrives.
                response = request.execute();

                Logger.d("URL CHECK END REQUEST HEAD : " + response.code() + ", url: " + url);

                // isSuccessful covers 2xx codes. A non-success code of 400 or below ends the check
                // with false without retrying.
                if (response.isSuccessful() ) {

                    Logger.d("URL CHECK END REQUEST OK : " + url);
                    return handleResponse(response);

                } else {

                    // The first request was refused: retry with a ranged request, then a plain one.
                    if( response.code() > 400 ) {

                        Logger.d("URL CHECK END REQUEST KO : " + url);

                        headbuilder = new Request.Builder();
                        headbuilder.get();
                        headbuilder = headbuilder.url(url);
                        headbuilder.tag(url);

                        // Asking for the first two bytes keeps the GET small. A 206 answer carries
                        // Content-Range, whose total handleResponse uses as the size.
                        headbuilder.addHeader("Range", "bytes=0-1");

                        applyHeaders( headbuilder );

                        request = client.newCall( headbuilder.build() );

                        response = request.execute();

                        Logger.d("URL CHECK END REQUEST GET RANGE : " + response.code() + ", url: " + url);
                        if (response.isSuccessful() ) {
                            return handleResponse(response);
                        } else {

                            // A last plain GET for servers that refused both HEAD and the ranged
                            // request.
                            headbuilder = new Request.Builder();
                            headbuilder.get();
                            headbuilder = headbuilder.url(url);
                            headbuilder.tag(url);

                            applyHeaders( headbuilder );
                            request = client.newCall(headbuilder.build() );
                            response = request.execute();

                            Logger.d("URL CHECK END REQUEST GET : " + response.code() + ", url: " + url);

                            if (response.isSuccessful() ) {
                                return handleResponse(response);
                            }
                        }
                    }
                }

            }catch( Exception ex ) {

            } finally {

                // Closing releases the connection back to the client's pool.
                if( response != null ) {
                    response.close();
                }
            }

            return false;
        }
    }

    /**
     * Shared list of detected items. reset() clears it and getItems() returns a copy taken under
     * its lock.
     */
    private ArrayList<MediaItem> items = new ArrayList<>();

    /**
     * Built once in the constructor and shared by all tasks.
     */
    private final OkHttpClient client;
    /**
     * Hot stream with no replay: a subscriber sees only items emitted after it subscribes, and
     * earlier ones are available through getItems.
     */
    private io.reactivex.subjects.PublishSubject<MediaItem> subject;
    /**
     * The interceptor reads this when a request runs, which is after the constructor has assigned
     * it. The literal agent applies only if getInstance returned null.
     */
    private final ConfigManager settings;

    /**
     * The last path segment must consist only of these characters for getFileExtension to report
     * an extension.
     */
    private final Pattern urlPattern;
    private final String[] excludedExtensions;

    /**
     * Core and maximum sizes are both the CPU count and the queue is unbounded, so extra checks
     * wait in the queue instead of starting more threads.
     */
    private ThreadPoolExecutor executor;
    /**
     * Number of checks submitted since the last reset; it is only logged.
     */
    private int count = 0;

    private BlockingQueue<Runnable> queue;
    private TimeUnit keepAliveUnit = TimeUnit.MINUTES;
    private int cpuCount = Runtime.getRuntime().availableProcessors();



    private MediaUrlDetector() {
        urlPattern = Pattern.compile("[a-zA-Z_0-9.\\-()%\\[\\]@]+");
        // Scripts, styles, images, fonts, DASH manifests and segments are never probed. Matching
        // ignores case.
        excludedExtensions = new String[]{"js","css","jpg","jpeg","png","gif","ico","webp","svg","woff","woff2", "mpd","m4s"};
        queue = new LinkedBlockingQueue<>();

        final OkHttpClient.Builder b = new OkHttpClient.Builder();
        b.connectionSpecs(ConnectionSpecs.specs);
        // As a network interceptor it runs for each request actually sent, and header() replaces
        // any User-Agent already set rather than adding a second one.
        b.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                String userAgent = settings != null ?
                        settings.getDefaultUserAgent() : "Mozilla/5.0 (iPhone; CPU iPhone OS 13_3_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.5 Mobile/15E148 Safari/604.1x";

                okhttp3.Request.Builder newRequestBuilder = chain.request().newBuilder();
                newRequestBuilder.header("User-Agent", userAgent );

                okhttp3.Response response = chain.proceed( newRequestBuilder.build() );
                return response;

            }
        });

        client = b.build();

        subject = io.reactivex.subjects.PublishSubject.create();

        settings = ConfigManager.getInstance();

        executor = new ThreadPoolExecutor( cpuCount, cpuCount, 1,keepAliveUnit, queue);
    }

    /**
     * Servers may serve HLS playlists as text. For example, "text/plain" with a URL ending
     * ".m3u8?t=1" becomes the HLS MIME type; other types pass through unchanged.
     */
    private String normalizeContentType(String contentType, String url) {

        if( contentType.contains("text") && ( url.contains(".m3u8?") || url.endsWith("m3u8") ) ) {
            return "application/vnd.apple.mpegurl";
        }

        return contentType;
    }

    public static MediaUrlDetector getInstance() {
        if( instance == null ) {
            instance = new MediaUrlDetector();
        }

        return instance;
    }

    /**
     * Matching uses case-sensitive contains, so parameters such as "video/mp4; codecs=..." still
     * match. The URL tests lowercase the URL only for the "mp4" and "m3u8" suffix checks.
     */
    private boolean isMediaContent(String mimeType, String url) {

        Logger.d("content multimedia check: " + mimeType);


        if( ( mimeType.contains("application/octet-stream") && url.toLowerCase().endsWith("mp4") ) || url.toLowerCase().endsWith("m3u8") ||

                mimeType.contains("video/mp4") ||
                mimeType.contains("application/vnd.apple.mpegurl") ||
                mimeType.contains("application/x-mpegURL") ||

                mimeType.contains("audio/mpegurl") ||
                mimeType.contains("audio/mp3") ||
                mimeType.contains("audio/aac") ||
                mimeType.contains("audio/m4a") ||
                ( mimeType.contains("text") && url.contains(".m3u8") ) ) {

            return true;

        } else {
            return false;
        }

    }

    /**
     * Returns false for an excluded extension, for a second-level label or trimmed host listed in
     * the config rules, or when any exception occurs. For example, a URL with no host throws at
     * the split, is reported, and returns false.
     */
    private boolean isUrlCheckable( String url ) {


        try {

            String ext = getFileExtension(url);
            for (String excludedExtension : excludedExtensions) {
                if (excludedExtension.equalsIgnoreCase(ext)) {
                    return false;
                }
            }

            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String sld = "";

            String[] domainItems = host.split("\\.");
            if( domainItems.length > 1 ) {
                String tld = domainItems[domainItems.length - 1];
                sld = domainItems[domainItems.length - 2];
            }

            int index = host.lastIndexOf('.');
            if( index != -1  ) {

                if( host.length() > index + 1 ) {
                    String xtlm = host.substring(index + 1, host.length() );
                }

                host = host.substring( 0, index);

            }

            ConfigAppData.DomainsCheckRules rules = null;
            // Without a config only the extension filter applies.
            if( settings.getConfig() != null ) {
                rules = settings.getConfig().getDomainsAvoidCheckDetection();
            }

            if( rules != null ) {

                boolean checkSld = false;
                if( rules.getSld() != null && rules.getSld().size() > 0 ) {
                    checkSld = true;
                }

                if( checkSld ) {
                    for( String domain : rules.getSld() ) {
                        if( sld.equalsIgnoreCase(domain) ) {
                            return false;
                        }
                    }
                }


                if( rules.getHost() != null && rules.getHost().size() > 0 ) {

                    for( String domain : rules.getHost() ) {
                        if( host.equalsIgnoreCase(domain) ) {
                            return false;
                        }
                    }
                }

            }

            return true;

        } catch( Exception ex ) {

            CrashReporter.logKeyValue("url", url );
            CrashReporter.logException(ex);

            return false;
        }

    }

    /**
     * Returns at once; the Future from submit is not kept, so results show up only through
     * getItems and getItemStream.
     */
    public void checkUrl(String url, HashMap<String, String> headers )  {


        if( isUrlCheckable(url) ) {

            executor.submit( new CheckTask(url, headers) );
            Logger.d("URL CHECK VALID: " + url + " count: " + count );
            count++;

        } else {

            Logger.d("URL CHECK NOT VALID: " + url);
        }

    }

    /**
     * Clears only the list and the counter. Tasks already queued or running can still add items
     * afterwards.
     */
    public void reset() {
        count = 0;

        if( items != null ) {
            synchronized (items) {
                items.clear();
            }
        }
    }

    String getFileExtension(String url) {
        String ext = "";
        if (!TextUtils.isEmpty(url)) {
            int pos = url.lastIndexOf('#');
            if (pos > 0) {
                url = url.substring(0, pos);
            }

            // Remove possible parameters
            pos = url.lastIndexOf('?');
            if (pos > 0) {
                url = url.substring(0, pos);
            }

            // Remove possible path
            pos = url.lastIndexOf('/');
            if (pos >= 0) {
                url = url.substring(pos + 1);
            }

            if (url.isEmpty()) {
                return ext;
            }

            if (urlPattern.matcher(url).matches()) {

                pos = url.lastIndexOf('.');
                if (pos >= 0) {
                    ext = url.substring(pos + 1);
                }
            }
        }
        return ext;
    }

    /**
     * The copy lets callers iterate while tasks keep adding to the shared list.
     */
    public ArrayList<MediaItem> getItems() {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    /**
     * Exposed as an Observable, so callers can subscribe but cannot emit.
     */
    public Observable<MediaItem> getItemStream() {
        return subject;
    }



}
