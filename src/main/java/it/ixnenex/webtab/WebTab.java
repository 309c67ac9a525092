/*
 * Wraps one WebView as a browser tab that can be created lazily, suspended to a saved Bundle,
 * restored and destroyed, while forwarding its events to a TabListener. ensureWebView builds the
 * view through the factory and wires a WebViewClient, a WebChromeClient, a download listener, a
 * long-click handler and a JavaScript bridge; these callbacks update the shared url, title and
 * loading fields and then notify the listener. Window and fullscreen requests go to separate
 * listeners given at construction. State moves between the live view and savedState: suspend and
 * restoreState park it there, and the next ensureWebView applies it once.
 */
package it.ixnenex.webtab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.UUID;

import it.ixnenex.AppLogger;
import it.ixnenex.browser.tabs.LockableWebView;
import it.ixnenex.webtab.util.CanvasHelper;
import it.ixnenex.webtab.util.UserAgents;
import it.ixnenex.webtab.util.WebViewSetup;

/**
 * Represents a single browser tab with its associated WebView and state.
 *
 * <p>This class encapsulates the WebView instance and its configuration,
 * managing its lifecycle, including creation, destruction, and state persistence.
 * It also interacts with listeners to notify the UI of changes.</p>
 */
public class WebTab {

    interface FullscreenListener {
        void onExitFullscreen();
        //fullscreen
        void onEnterFullscreen(View view, WebChromeClient.CustomViewCallback callback);
    }

    interface WindowListener {
        //close window
        void onCloseWindow(WebTab tab, WebView webView);
        //create window
        boolean onCreateWindow(WebTab tab, WebView view, boolean dialog, boolean userGesture, Message message);
    }

    interface WebViewFactory {
        WebView create();
    }

    private final WebViewFactory webViewFactory;
    private final WindowListener windowListener;
    private final FullscreenListener fullscreenListener;
    private final PageHelper injector;
    private final Context context;
    private final Handler mainHandler = new Handler();
    /**
     * Set by onPageStarted and cleared once onLoadFinished has fired from progress, so progress
     * past 80 counts as finished only once per page start.
     */
    private boolean progressPending;
    private TabListener listener;
    private WebView webView;
    private boolean loading;
    /**
     * Random at construction; restoreState replaces it only when the saved Bundle holds one.
     */
    private String uuid;
    private String url;
    private boolean desktopMode;
    private boolean fromWindow;
    /**
     * Holds WebView state while no view exists; ensureWebView applies it to the next created view
     * and clears it, and saveState prefers it over the live view.
     */
    private Bundle savedState;
    private String title;

    public WebTab(Context context,
                  WebViewFactory factory,
                  WindowListener wListener,
                  FullscreenListener fullscreenListener,
                  PageHelper injector) {
        context.getResources().getDimensionPixelSize(ResourceIds.tab_thumb_size);
        this.webViewFactory = factory;
        this.windowListener = wListener;
        this.fullscreenListener = fullscreenListener;
        this.injector = injector;
        this.context = context;
        uuid = UUID.randomUUID().toString();
    }

    /**
     * Stores the URL reported by the page and notifies the listener.
     */
    private void updateUrl(String url) {
        // A null URL from the page is ignored, so the last known URL and listener are left as they
        // were.
        if (url != null) {
            this.applyUserAgentOverride(url);
            this.url = url;
            this.applyUserAgentOverride(url);
            if (listener != null) {
                listener.onUrlChanged(this, url);
            }
        }
    }

    private void applyUserAgent() {
        if (webView != null) {
            Context context = webView.getContext();
            // The injector may supply a per-mode user agent; a null or empty value falls back to
            // the built-in desktop or mobile string.
            String override = injector != null ? injector.getUserAgent(desktopMode) : null;

            // Se null, usa il default
            String defaultUA = desktopMode
                    ? UserAgents.getDesktopUserAgent(context)
                    : UserAgents.getMobileUserAgent(context);

            // Se override vuoto, usa default
            String userAgent = (override == null || override.isEmpty())
                    ? defaultUA
                    : override;

            webView.getSettings().setUserAgentString(userAgent);
        }
    }

    private void destroyWebView() {
        if (webView == null) {
            return;
        }
        // Clients are detached first so that the teardown calls below cannot reach this tab's
        // callbacks and listener.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.stopLoading();
        webView.loadUrl("");
        webView.onPause(); // Utile per fermare audio/video
        webView.removeAllViews(); // Rimuovi figli
        webView.destroy();
        // Clearing the field makes the tab reusable: the next ensureWebView, attachTo or loadUrl
        // builds a fresh view.
        webView = null;
    }

    /**
     * Returns {@code true} if the page in this tab is currently loading.
     */
    public boolean isLoading() {
        return loading;
    }

    public boolean isFromWindow() {
        return fromWindow;
    }
    /**
     * Loads the given URL in this tab's WebView.
     */
    public void loadUrl(String newUrl) {
        // The URL is stored before the view exists, so if creation throws the method returns with
        // url updated but nothing loaded and no listener call.
        url = newUrl;
        try {
            if(webView == null) {
                ensureWebView();
            }
            // The override is applied before loadUrl so the first request already carries the
            // rewritten user agent.
            this.applyUserAgentOverride(newUrl);
        } catch (Exception e) {
            return;
        }
        AppLogger.log(newUrl);
        webView.loadUrl(newUrl);
        if (listener != null) {
            listener.onUrlChanged(this, newUrl);
        }
    }

    public void setupWebView(WebView webView) {
        // Repeats the cookie, bridge and DOM storage setup that ensureWebView does, for a view
        // supplied from outside, and adds WebViewSetup.configure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptCookie();
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        WebViewSetup.configure(webView);
        webView.addJavascriptInterface(new MediaBridge(), "ISBrowserBridge");
        webView.getSettings().setDomStorageEnabled(true);
    }

    public void reload() {
        if (webView != null) {
            // The view must be a LockableWebView, or the cast below throws ClassCastException
            // after the reload has started.
            webView.reload();
            ((LockableWebView)webView).resumeInvalidate();
        }
    }

    public void showWebView() {
        if(webView != null) {
            webView.requestFocus();
        }
        if(webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores a previously saved state of this tab.
     */
    public void restoreState(Context context, Bundle state) {
        // Only the tab fields are restored here; the web state Bundle goes to the live view or
        // waits in savedState for ensureWebView.
        url = state.getString("state_url");
        // A Bundle saved without web state has no uuid key, so the tab keeps its current random id
        // in that case.
        uuid = state.getString("state_uuid", uuid);
        fromWindow = state.getBoolean("state_from_window");

        Bundle webState = state.getBundle("state_webview");
        if (webView != null) {
            webView.restoreState(webState);
        } else {
            savedState = webState;
        }
    }

    /**
     * Saves the current state of this tab.
     */
    public void saveState(Bundle state) {
        state.putString("state_url", url);
        state.putBoolean("state_from_window", fromWindow);
        // A suspended tab has no view, so its parked savedState is written; otherwise a fresh
        // snapshot is taken from the live view.
        Bundle webState = savedState;
        if (webState == null && webView != null) {
            webState = new Bundle();
            webView.saveState(webState);
        }

        // The uuid is written only together with web state, so a tab that never had a view saves
        // url and window flag alone.
        if (webState != null) {
            state.putBundle("state_webview", webState);
            state.putString("state_uuid", uuid);
        }
    }

    /**
     * Sets the listener for tab events.
     */
    public void setListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the desktop mode for this tab. Reloads the page if the mode changes.
     *
     * @param desktop {@code true} for desktop user agent, {@code false} for mobile.
     */
    public void setDesktopMode(boolean desktop) {
        // Setting the same mode again does nothing; a real change swaps the user agent and reloads
        // so the page is fetched with it.
        if (desktopMode != desktop) {
            desktopMode = desktop;
            applyUserAgent();
            reload();
        }
    }

    public void setFromWindow(boolean fromWindow) {
        this.fromWindow = fromWindow;
    }

    public void attachTo(ViewGroup parent) {
        // Creates the view on demand; a view that already has a parent is not added again, so
        // repeated calls are harmless.
        ensureWebView();
        if (webView.getParent() == null) {
            // The context must be an Activity, since it is cast here to register the view for
            // context menus.
            parent.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ((Activity)context).registerForContextMenu(webView);
        }
    }

    /**
     * Stops loading the current page in this tab.
     */
    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
        // Cleared even with no view, so isLoading reports false after any stop.
        loading = false;
    }

    /**
     * Draws the WebView content into the given canvas for thumbnail generation.
     */
    public void drawThumbnail(Canvas canvas, int width, int height) {
        canvas.save();

        // Requires a live view, since its size and scroll are read; save and restore leave the
        // caller's canvas transform unchanged.
        CanvasHelper.applyScale(canvas, this.webView.getWidth(), this.webView.getHeight(), width, height);

        // Moves the visible region to the origin: with scrollY 1200 the content at y 1200 is drawn
        // at y 0 of the thumbnail.
        canvas.translate(-webView.getScrollX(), -webView.getScrollY());
        webView.draw(canvas);
        canvas.restore();
    }

    /**
     * Applies a user agent override based on the URL, if a PageHelper is present
     * and desktop mode is off.
     *
     * @param url The URL to check against the override rules.
     */
    public void applyUserAgentOverride(String url) {
        // Does nothing without an injector or a view, or in desktop mode, so desktop tabs keep the
        // agent set by applyUserAgent.
        if (injector == null) {
            return;
        }
        if (webView == null) {
            return;
        }
        if(desktopMode) {
            return;
        }
        // The string returned by rewriteUrl for this URL is used as the user agent; null or empty
        // leaves the current agent in place.
        String ua = injector.rewriteUrl(url);
        AppLogger.log("user agent ovverride: " + ua);
        if (ua != null && !ua.isEmpty()) {
            webView.getSettings().setUserAgentString(ua);
        }
    }

    /**
     * Checks if the WebView allows navigation forward in history.
     *
     * @return {@code true} if navigation forward is possible, {@code false} otherwise.
     */
    public boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }

    /**
     * Releases resources associated with this tab.
     */
    public void release() {
        destroyWebView();
    }

    public void suspend() {
        // A tab without a view is already suspended, and returning here keeps its existing
        // savedState.
        if(webView == null) {
            return;
        }

        // State is captured before destroyWebView, since the view cannot be read after it is
        // destroyed.
        savedState = new Bundle();
        this.webView.saveState(savedState);
        this.destroyWebView();
    }

    /**
     * Returns the current progress of the WebView.
     *
     * @return The progress percentage (0-100).
     */
    public int getProgress() {
        // Requires a live view; after release or suspend this throws NullPointerException.
        return webView.getProgress();
    }

    /**
     * Gets the title of the current page in this tab.
     *
     * @return The page title.
     */
    public String getTitle() {
        return title;
    }
    /**
     * Gets the URL of the current page in this tab.
     *
     * @return The current URL.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Checks if desktop mode is enabled for this tab.
     *
     * @return {@code true} if desktop mode is enabled, {@code false} otherwise.
     */
    public boolean isDesktopMode() {
        return desktopMode;
    }

    /**
     * Gets the unique identifier of this tab.
     *
     * @return The tab's UUID.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Gets the WebView instance associated with this tab.
     *
     * @return The WebView.
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Detaches the WebView from its parent view.
     */
    public void detach() {
        detachView(true);
    }

    /**
     * The view is paused whenever it exists; when it has a parent, its context menu is always
     * unregistered, but it is removed from the parent only when the flag is true.
     */
    public void detachView(boolean unregisterContext) {
        if (webView == null) {
            return;
        }
        this.webView.onPause();
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            ((Activity)context).unregisterForContextMenu(webView);
            if(unregisterContext) {
                parent.removeView(webView);
            }
        }
    }

    public void ensureWebView() {
        if (webView != null) {
            return;
        }
        // The factory decides the WebView type; reload later casts it to LockableWebView.
        webView = webViewFactory.create();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptCookie();
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Saved state is applied once and then dropped, so a later ensureWebView on the same view
        // is a no-op and does not restore again.
        if (savedState != null) {
            Log.d("BROWSER", "load state");
            webView.restoreState(savedState);
            savedState = null;
        }

        // Page scripts call the MediaBridge methods through the global name ISBrowserBridge.
        webView.addJavascriptInterface(new MediaBridge(), "ISBrowserBridge");
        webView.getSettings().setDomStorageEnabled(true);
        // Lets pages start media without a tap, which the bridge's play callbacks rely on.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new TabWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public Bitmap getDefaultVideoPoster() {
                // When the platform has no poster, a blank 100x100 bitmap is returned so a poster
                // is always supplied.
                if (super.getDefaultVideoPoster() == null) {
                    return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                }
                return super.getDefaultVideoPoster();
            }

            @Override
            public void onCloseWindow(WebView window) {
                windowListener.onCloseWindow(WebTab.this, window);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return windowListener.onCreateWindow(WebTab.this, view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                if(fullscreenListener != null) {
                    fullscreenListener.onExitFullscreen();
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Reports finish at 100, or earlier at the first value above 80 after a page
                // start; for example after onPageStarted, 85 fires onLoadFinished and clears the
                // flag, and 100 fires it again, so listeners may see it more than once per load.
                if(newProgress == 100 || (progressPending && newProgress > 80)) {
                    progressPending = false;
                    if(listener != null) {
                        listener.onLoadFinished(WebTab.this);
                    }
                }
                if(listener != null) {
                    listener.onProgressChanged(WebTab.this, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                WebTab.this.title = title;
                // The title event also refreshes the stored URL, which catches URL changes that
                // did not start a new page.
                updateUrl(view.getUrl());
                if(listener != null) {
                    listener.onTitleReceived(WebTab.this, title);
                }
            }

			@Override
			public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                super.onShowCustomView(view, requestedOrientation, callback);
			}
	        // Only the two-argument variant informs the fullscreen listener; the variant with
	        // orientation just calls the default.
	        @Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                if(fullscreenListener != null) {
                    fullscreenListener.onEnterFullscreen(view, callback);
                }
			}
        });

            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url,
                                            String userAgent,
                                            String contentDisposition,
                                            String mimetype,
                                            long contentLength) {
                    if (listener != null) {
                        listener.onDownloadStart(WebTab.this, url, contentDisposition, mimetype, contentLength);
                    }
                }
            });

            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The view may have been destroyed between the press and this callback.
                    if (webView == null){
                        return false;
                    }

                    HitTestResult result = webView.getHitTestResult();
                    if (result == null) {
                        return false;
                    }
                    // Links and unknown targets need the href, which arrives asynchronously
                    // through hitTestHandler; other types go to the listener at once with null
                    // data.
                    if (result.getType() == HitTestResult.UNKNOWN_TYPE ||
                            result.getType() == HitTestResult.SRC_ANCHOR_TYPE ||
                            result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

                        webView.requestFocusNodeHref(Message.obtain(hitTestHandler, 0, result));
                    } else {
                        if (listener != null) {
                            listener.onLongClick(WebTab.this, result, null);
                        }
                    }
                    // Returning false lets the default long-press handling, such as the registered
                    // context menu, still run.
                    return false;
                }
            });

            webView.onResume();
    }

    /**
     * Receives the message filled by requestFocusNodeHref, whose data Bundle carries the link
     * under the key url.
     */
    private final Handler hitTestHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            super.handleMessage(m);
            // Non processare se il messaggio è troppo vecchio (>500ms)
            if (m.getWhen() > 0 && (SystemClock.uptimeMillis() - m.getWhen()) > 500) {
                return;
            }

            // The HitTestResult placed in the message by the long-click handler travels to the
            // listener along with the link data.
            HitTestResult r = (HitTestResult) m.obj;
            Bundle data = m.getData();

            // Controlla se è un link vuoto
            String linkUrl = data.getString("url");
            // An unknown target with no link URL is a press on plain content and is dropped.
            if (r.getType() == HitTestResult.UNKNOWN_TYPE
                    && TextUtils.isEmpty(linkUrl)) {
                return;
            }

            if (listener != null) {
                listener.onLongClick(WebTab.this, r, data);
            }
        }
    };

    /**
     * Methods exposed to page JavaScript; the WebView calls them off the main thread, so each
     * posts its work to mainHandler, which is bound to the looper of the thread that built the
     * tab.
     */
    class MediaBridge {
        @JavascriptInterface
        public void onVideoPlaying(String videoUrl, String title, long from) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The tab may have been suspended or released before the posted task runs.
                    if(webView == null) {
                        return;
                    }
                    // Cookie and User-Agent are bundled so the listener can fetch the video with
                    // the same session and agent as the page; from is passed as the listener's
                    // duration argument.
                    String cookies = CookieManager.getInstance().getCookie(videoUrl);
                    HashMap<String,String> headers = new HashMap<>();
                    headers.put("Cookie", cookies);
                    headers.put("User-Agent", webView.getSettings().getUserAgentString());
                    if(listener == null) {
                       return;
                    }
                    listener.onVideoPlaying(WebTab.this, videoUrl, title, headers, from);
                }
            });
        }
        @JavascriptInterface
        public void onVideoPause(String videoUrl, String title) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener == null) {
                        return;
                    }
                    listener.onVideoPause(WebTab.this, videoUrl, title);
                }
            });
        }

        @JavascriptInterface
        public void onMediaPlaying() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener == null) {
                        return;
                    }
                    listener.onMediaPlaying(WebTab.this);
                }
            });
        }
        @JavascriptInterface
        public void onMediaPause() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener == null) {
                        return;
                    }
                    listener.onMediaPause(WebTab.this);
                }
            });
        }
    }

    private class TabWebViewClient extends WebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // about:blank entries are skipped entirely, including the default handling.
            if(!url.equalsIgnoreCase("about:blank")) {
                if(listener != null) {
                    listener.onHistoryUpdated(WebTab.this, url, isReload);
                }
                if(listener != null) {
                    listener.onUrlChanged(WebTab.this, url);
                }
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("BROWSER", "page finished");
            // The order is fixed: the listener sees onPageFinished, then the injector runs on the
            // loaded page, then onLoadFinished fires.
            loading = false;
            if(listener != null) {
                listener.onPageFinished(WebTab.this, url);
            }

            if(injector != null) {
                Log.d("BROWSER", "injected started");
                injector.onPageLoaded(view, url);
            }
            if(listener != null) {
                listener.onLoadFinished(WebTab.this);
            }
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(injector != null) {
                Log.d("BROWSER", "injected started: " + url);
                // With ad blocking on, the page's MediaSource is cleared as soon as loading
                // starts.
                if(injector.isAdBlockEnabled()) {
                    view.evaluateJavascript("window.MediaSource = null;", null);
                }
            }
            loading = true;
            WebTab.this.url = url;
            // The title is read from the view at page start, so until onReceivedTitle the tab may
            // still show the previous page's title.
            title = webView.getTitle();
            if(listener != null) {
                listener.onPageStarted(WebTab.this, url);
            }
            if(listener != null) {
                listener.onUrlChanged(WebTab.this, url);
            }
            // Set last so that the next progress value above 80 is treated as the end of this
            // load.
            progressPending = true;
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(listener != null) {
                listener.onReceivedError(errorCode);
            }
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if(listener != null) {
                listener.onSslError(WebTab.this, view, handler, error);
            }
            // Reject pages with SSL certificate errors
			handler.cancel();
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            AppLogger.log("url intercept " + request.getUrl());
            if(listener != null) {
                listener.onRequestIntercepted(request.getUrl().toString());
            }
            // Returns the default response, so requests are only observed and never replaced.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            AppLogger.log("url override " + request.getUrl());
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Calls getWebView, which is null once the tab is released or suspended.
            AppLogger.log("url ovverride " + url);
            AppLogger.log("url ovverride user agent" + getWebView().getSettings().getUserAgentString());
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
