/*
 * Probes media URLs with a GET request to learn their length, type and content headers, then
 * reports them to a listener on the handler's thread. Results live in an LRU cache of five entries
 * keyed by URL. callsByInfo ties each entry to its call, so eviction can cancel unfinished work
 * and failures can be matched back. Each request is tagged with its VideoInfo, so the response
 * callback fills that object under its lock and marks it done. It then posts the object to the
 * handler, which calls and clears the listener once.
 */
package it.ixnenex.tdownloader.browser;

import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.webkit.CookieManager;

import it.ixnenex.AppLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoInfoFetcher {
    private final LruCache<String, VideoInfo> infoCache;
    private final OkHttpClient client;
    private final okhttp3.Callback responseCallback;
    private final Handler mainHandler;

    /**
     * Maps each info to its latest call. The failure callback scans it to find which info a failed
     * call belonged to.
     */
    private ConcurrentHashMap<VideoInfo, Call> callsByInfo = new ConcurrentHashMap<>();

    public VideoInfoFetcher(OkHttpClient client) {
        // Holds the last five URLs. LruCache calls entryRemoved on removal and replacement as well
        // as on eviction.
        infoCache = new LruCache<String, VideoInfo>(5){
            @Override
            protected void entryRemoved(boolean evicted, String key, VideoInfo oldValue, VideoInfo newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Dropping an entry whose request has not finished cancels that request.
                if (!oldValue.done && callsByInfo.get(oldValue) != null){
                    callsByInfo.get(oldValue).cancel();
                }
            }
        };
        // The no-argument Handler binds to the Looper of the thread that builds the fetcher, which
        // is where listeners are called from responses.
        mainHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0){
                    VideoInfo info = (VideoInfo) msg.obj;
                    if (info.listener != null){
                        info.listener.onVideoInfo(info);
                        // Cleared after the call so each listener hears about an info only once.
                        info.listener = null;
                    }
                }
            }
        };
        this.responseCallback = new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed call has no response to carry the tag, so the info is found by scanning
                // for its call.
                for (VideoInfo info : callsByInfo.keySet()) {
                    if (callsByInfo.get(info).equals(call)) {
                        synchronized (info) {
                            info.listener = null;
                            // Done with no mediaType marks the entry for a fresh request the next
                            // time its URL is asked for.
                            info.done = true;
                        }
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    VideoInfo videoInfo = (VideoInfo) response.request().tag();
                    synchronized (videoInfo) {
                        videoInfo.done = true;
                        if (!response.isSuccessful()) {
                            // Done but not reported: mediaType stays null, so a later
                            // fetchVideoInfo for this URL sends a new request, and this listener
                            // is not called.
                            return;
                        }
                        // OkHttp gives -1 here when the server sends no length.
                        videoInfo.contentLength = response.body().contentLength();
                        videoInfo.mediaType = response.body().contentType();
                        videoInfo.contentDisposition = response.header("Content-Disposition");
                        videoInfo.contentLocation = response.header("Content-Location");
                        mainHandler.obtainMessage(0, videoInfo).sendToTarget();
                        return;
                    }
                } finally {
                    // Closed on every path, including the unsuccessful early return.
                    response.body().close();
                }
            }
        };
        this.client = client;
    }

    public void fetchVideoInfo(String url, String pageUrl, HashMap<String, String> headers, VideoInfoListener listener, String referer) {
        boolean fetchInfo;
        try {
            VideoInfo videoInfo = this.infoCache.get(url);
            // New URL: cache the info with its listener and send a request.
            if (videoInfo == null) {
                videoInfo = new VideoInfo();
                videoInfo.listener = listener;
                videoInfo.url = url;
                videoInfo.referer = referer;
                videoInfo.pageUrl = pageUrl;
                infoCache.put(url, videoInfo);
                fetchInfo = true;
            } else if (!videoInfo.done || videoInfo.mediaType != null) {
                // A pending info takes over the new listener, replacing any earlier one, and the
                // coming reply notifies it. A finished info with a media type falls through to be
                // reported from the cache.
                synchronized (videoInfo) {
                    if (!videoInfo.done) {
                        videoInfo.listener = listener;
                        return;
                    }
                }
                fetchInfo = false;
            } else {
                // Finished without a media type, because the request failed or was unsuccessful:
                // the entry is reused with the new listener and requested again.
                videoInfo.listener = listener;
                fetchInfo = true;
            }
            if (fetchInfo) {
                Request.Builder builder = new Request.Builder();
                builder.get();
                builder.url(url);
                // The tag lets the response callback find the info without a lookup.
                builder.tag(videoInfo);
                String cookie = CookieManager.getInstance().getCookie(url);
                // Browser cookies for the URL are added only when an empty, non-null header map is
                // given. A non-empty map is copied as is, minus null keys or values, and a null
                // map adds no headers at all.
                if (cookie != null && headers != null && headers.isEmpty()) {
                    builder.addHeader("Cookie", cookie);
                } else if (headers != null) {
                    for (Map.Entry<String, String> kv : headers.entrySet()) {
                        if (kv != null && kv.getKey() != null && kv.getValue() != null)
                            builder.addHeader(kv.getKey(), kv.getValue());
                    }
                }

                Request request = builder.build();
                Call call = this.client.newCall(request);
                // Recorded before enqueue so that a failure callback can find the info.
                this.callsByInfo.put(videoInfo, call);
                call.enqueue(this.responseCallback);
                return;
            }
            AppLogger.debug("video info get: " + videoInfo.url);
            // Cached values are reported straight away on the calling thread, not through the
            // handler.
            listener.onVideoInfo(videoInfo);
        } catch (Exception e) {
            AppLogger.error("ex: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static class VideoInfo {
        String contentDisposition;
        long contentLength;
        String contentLocation;
        MediaType mediaType;
        String url;
        private boolean done;
        private VideoInfoListener listener;
        String referer;
        String pageUrl;
    }

    interface VideoInfoListener {
        void onVideoInfo(VideoInfo videoInfo);
    }
}
