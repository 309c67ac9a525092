/*
 * Fetches a playlist URL asynchronously with OkHttp, adding any WebView cookies stored for that
 * URL. A successful body is parsed with PlaylistParser, and each request reports one outcome to
 * the listener: onPlaylistLoaded or onLoadError.
 */
package it.ixnenex.downloader.m3u8parser;

import android.net.Uri;
import android.webkit.CookieManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PlaylistLoader {

    private final OkHttpClient client;
    private final Listener listener;

    public PlaylistLoader(OkHttpClient client, Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    /**
     *
     * @param url The url of the playlist
     */
    public void load(final String url) {

        Request.Builder rqBuilder = new Request.Builder();
        rqBuilder.url(url);

        // Cookies come from the app-wide CookieManager, so this request carries the same session
        // cookies a WebView holds for the URL.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            rqBuilder.addHeader("Cookie", cookie);
        }
        

        final Request request = rqBuilder.build();
        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, not the
        // caller's thread.
        client.newCall(request).enqueue(new Callback() {

            private void notifyError(Exception err) {
                listener.onLoadError(url, err);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        Playlist playlist;
                        try {
                            // The request URL is passed to the parser along with the body stream.
                            // Any exception from parsing goes to onLoadError, and onPlaylistLoaded
                            // is skipped.
                            playlist = new PlaylistParser().parse(Uri.parse(request.url().toString()), response.body().byteStream());
                        } catch (Exception e) {
                            notifyError(e);
                            return;
                        }
                        listener.onPlaylistLoaded(url, playlist);
                    } else {
                        // A non-2xx response is reported with its HTTP status code, and its body
                        // is never parsed.
                        notifyError(new Exception("response not successful. Code: " + response.code()));
                    }
                } finally {
                    // Runs on every path. Exceptions from the listener still
                    // propagate and are not routed to onLoadError.
                    response.body().close();
                }
            }
        });
    }

    public interface Listener {
        void onPlaylistLoaded(String url, Playlist playlist);
        void onLoadError(String url, Throwable error);
    }
}
