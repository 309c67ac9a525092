/*
 * Callbacks through which a WebTab reports page, navigation, media, download, long-press, error
 * and request events to its owner. WebTab checks for a null listener before every call, so each
 * method fires only while a listener is set.
 */
package it.ixnenex.webtab;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.util.HashMap;

interface TabListener {
    void onVideoPlaying(WebTab tab, String url, String title, HashMap<String,String> headers, long duration);
    void onDownloadStart(WebTab webTab, String url, String contentDisposition, String mimetype, long contentLength);
    void onHistoryUpdated(WebTab webTab, String url, boolean isReload);
    void onLongClick(WebTab tab, WebView.HitTestResult result, Bundle data);
    /**
     * Carries only the request URL, with no tab. WebTab calls it from shouldInterceptRequest,
     * which the WebView runs off the main thread.
     */
    void onRequestIntercepted(String intercepted);
    void onMediaPause(WebTab webTab);
    void onPageFinished(WebTab webTab, String url);
    void onMediaPlaying(WebTab webTab);
    void onVideoPause(WebTab webTab, String videoUrl, String title);
    /**
     * Only the numeric code reaches the listener; the description and failing URL are dropped.
     */
    void onReceivedError(int errorCode);
    void onSslError(WebTab tab, WebView webView, SslErrorHandler handler, SslError error);
    void onPageStarted(WebTab webTab, String url);
    void onTitleReceived(WebTab tab, String title);
    void onProgressChanged(WebTab tab, int progress);
    void onLoadFinished(WebTab tab);
    void onUrlChanged(WebTab tab, String url);
}
