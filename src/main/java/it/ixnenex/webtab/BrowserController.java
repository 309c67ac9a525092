/*
 * Manages an ordered list of WebTab objects inside the host's tab container. It builds each tab
 * with a shared WebView factory and shared window, fullscreen and page helpers, keeps one current
 * tab attached, and relays that tab's page, download, SSL and fullscreen events to the
 * BrowserHost. The host drives it through onCreate, onPause, onResume, onBackPressed, saveState
 * and onDestroy. onCreate must run first, because it fetches the tab container that selectTab and
 * attachCurrentTab draw into. Tab switches go through selectTab, which either swaps at once or
 * slides a preview view in over 300 ms before attaching the new tab.
 */
package it.ixnenex.webtab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.ixnenex.AppLogger;
import it.ixnenex.browser.tabs.LockableWebView;
import it.ixnenex.browser.tabs.ScrollLockFrameLayout;
import it.ixnenex.browser.tabs.TabEnterShadowView;
import it.ixnenex.webtab.util.FileNameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BrowserController {
    /**
     * Tells the host where a file download came from; the tab listener here only ever reports
     * WEBVIEW.
     */
    public enum DownloadSource {
        WEBVIEW,
        IMG_SRC,
    }
    /**
     * The activity is read from the host once. The intent URLs are kept and opened only by
     * onCreate, and only when no saved state can be restored.
     */
    public BrowserController(BrowserHost host, PageHelper pageHelper, String... intentUrls) {
        this.host = host;
        this.activity = this.host.getActivity();
        this.intentUrls = intentUrls;
        this.pageHelper = pageHelper;
    }

    /**
     * Every open tab in order; saveState stores the position of currentTab within this list.
     */
    private List<WebTab> tabs = new ArrayList<>();
    private ViewGroup tabContainer;
    /**
     * The tab whose listener is tabEvents and whose WebView sits in tabContainer. It is null
     * before the first selectTab and after closeCurrentTab.
     */
    private WebTab currentTab;
    /**
     * While non-null, onBackPressed consumes every back press, and dismissOverlay pauses it and
     * resumes the current tab.
     */
    private Pausable activeOverlay;
    /**
     * Position the host reports for the tab being left in selectTab. closeTab reuses it, clamped
     * to the last index, to choose the next tab.
     */
    private int tabIndex;
    /**
     * True between onEnterFullscreen and onExitFullscreen; a second enter request is refused while
     * it is set.
     */
    private boolean fullscreen;
    private final BrowserHost host;
    private final Activity activity;
    private final String[] intentUrls;

    /**
     * Set by onPause and cleared by onResume, so onMediaPlaying knows whether the activity is in
     * the background.
     */
    private boolean paused = false;

    /**
     * Single listener set only on the tab that selectTab makes current. releaseTab and the
     * animated switch clear it from the tab being left, so that tab's events stop reaching the
     * host.
     */
    private final TabListener tabEvents = new TabListener() {
        @Override
        public void onHistoryUpdated(WebTab tab, String url, boolean timeout) {

        }

        @Override
        public void onRequestIntercepted(String url) {
            // Reports the intercepted URL together with the current tab's URL, so currentTab must
            // be non-null when this fires.
            host.onLinkTapped(url, currentTab.getUrl());
        }

        @Override
        public void onMediaPlaying(WebTab tab) {
            // While the activity is paused, a tab that starts media has its WebView resumed and
            // then paused again, leaving it in the paused state.
            if (paused) {
                WebView wv = tab.getWebView();
                if (wv != null) {
                    wv.onResume();
                    wv.onPause();
                }
            }
        }

        @Override
        public void onReceivedError(int progress) {
            host.onProgressChanged(progress);
        }

        @Override
        public void onProgressChanged(WebTab tab, int progress) {
            host.setProgress(progress);
        }

        @Override
        public void onUrlChanged(WebTab tab, String url) {
            host.onUrlChanged(tab.getTitle(), url);
        }

        @Override
        public void onVideoPause(WebTab tab, String title, String url) {
            host.onTitleChanged(title, url);
        }

        @Override
        public void onLoadFinished(WebTab tab) {
            host.onTabDestroyed(tab);
        }

        @Override
        public void onSslError(WebTab tab, WebView view, SslErrorHandler handler, SslError error) {
            host.onSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebTab tab, String url) {
            // Only the current tab reaches the host, so background tabs starting a load don't
            // touch the toolbar or the progress bar.
            if (tab == currentTab){
                host.onPageLoaded();
                host.setProgressVisible(true);
            }
        }

        @Override
        public void onPageFinished(WebTab tab, String url) {
            if (tab == currentTab){
                host.setProgressVisible(false);
            }
        }

        @Override
        public void onVideoPlaying(WebTab tab, String suggestedFilename, String dir, HashMap<String, String> headers, long length) {
            // Video downloads go to the host with the flag marking the file as coming from the
            // WebView.
            host.onDownload(tab.getUrl(), suggestedFilename, dir, headers, length, true);
        }

        @Override
        public void onMediaPause(WebTab tab) {

        }

        @Override
        public void onTitleReceived(WebTab tab, String url) {
            Log.d("BrowserController", "url string " +url);
            // A received title reattaches the current tab to the container and makes its WebView
            // visible before the toolbar is refreshed.
            attachCurrentTab();
            host.refreshToolbar();
        }

        @Override
        public void onDownloadStart(WebTab tab, String url, String contentDisposition, String mimeType, long contentLength) {
            // Builds the name from the URL and Content-Disposition, then sanitizes it against the
            // MIME type. When no MIME type was sent, one is looked up from the sanitized name's
            // extension; for example, a name ending in .pdf gives application/pdf.
            final String guessedFilename = FileNameUtils.guessFileName(url, null, contentDisposition, null);
            final String safeFilename = FileNameUtils.sanitizeFileName(mimeType, guessedFilename, true);
            final String safeMimeType = TextUtils.isEmpty(mimeType) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(safeFilename)) : mimeType;

            host.onFileDownload(DownloadSource.WEBVIEW, url, guessedFilename, safeFilename, safeMimeType, contentLength);
        }

        @Override
        public void onLongClick(WebTab tab, WebView.HitTestResult hitTestResult, Bundle data) {
            host.onLongPress(hitTestResult, data);
        }
    };
    private final PageHelper pageHelper;

    /**
     * Builds a bare WebView on the application context for the KitKat new-window path. The first
     * navigation it is asked to make destroys it and passes the URL to urlHandler, which opens a
     * real tab. A render-process crash is logged and reported as handled by returning true.
     */
    private static WebView createWebView(Context context, final UrlHandler urlHandler) {
        WebView wv = new WebView(context.getApplicationContext());
        wv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.destroy();
                urlHandler.onUrlOverride(url);

                return false;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                AppLogger.logError("Error Webview");
                return true;
            }
        });
        return wv;
    }

    /**
     * Creates the WebView of each tab
     */
    private final WebTab.WebViewFactory webViewFactory = new WebTab.WebViewFactory() {
        @Override
        public WebView create() {
            final WebView webview;
            // KitKat gets the activity as the WebView context directly; other versions wrap the
            // activity in a ContextThemeWrapper first.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                webview = new LockableWebView(activity);
            } else {
                webview = new LockableWebView(new ContextThemeWrapper(activity, -1));
            }

            // Allow only select all and copy in ActionMode.
            ((LockableWebView)webview).setAllowedActionItemIds(getAllowedActionIds(activity));
            // set up webview
            WebSettings webSettings = webview.getSettings();
            // Lets pages ask for new windows, so those requests are raised as window creation
            // instead of loading in place.
            webSettings.setSupportMultipleWindows(true);
            return webview;
        }
    };

    /**
     * Listen to window events
     */
    private final WebTab.WindowListener windowEvents = new WebTab.WindowListener() {
        @Override
        public void onCloseWindow(WebTab tab, WebView closedWindow) {
            // Finds the tab that owns the closed WebView by reference, asks the host to confirm,
            // and closes it. The loop stops at the first match because closeTab changes the list.
            for (WebTab wt : tabs) {
                WebView w = wt.getWebView();
                if (w == closedWindow) {
                    host.confirmTabClose(wt);
                    closeTab(wt);
                    tabs.remove(tab);
                    break;
                }
            }
        }

        @Override
        public boolean onCreateWindow(WebTab originatingTab, WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Without a result message there is nowhere to deliver the new WebView, so the request
            // is declined.
            if (resultMsg == null) return false;
            WebView v;
            // On KitKat the new window gets a standalone WebView that turns its first navigation
            // into a new tab. On other versions a blank tab is opened and selected, so the current
            // tab's WebView receives the window.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                v = createWebView(activity, new UrlHandler() {
                    @Override
                    public void onUrlOverride(String url) {
                        openTab(url, true, null);
                    }
                });
            } else {
                openBlankTab(true, null);
                v = currentTab.getWebView();
            }
            // The transport hands the chosen WebView back to the page that asked for the window,
            // and sending the message completes the request.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(v);
            resultMsg.sendToTarget();
            return true;
        }
    };

    private final WebTab.FullscreenListener fullscreenHandler = new WebTab.FullscreenListener() {
        // Wrapper that holds the page's fullscreen view while fullscreen is active; null
        // otherwise.
        private ViewGroup customViewContainer;
        private WebChromeClient.CustomViewCallback customViewCallback;

        @Override
        public void onExitFullscreen() {
            // Returns early when not fullscreen, so repeated calls and exitFullscreenIfActive do
            // no extra work.
            if (!fullscreen) {
                return;
            }

            // Remove the custom view from its container.
            if (host != null) {
                host.removeFullscreenView(customViewContainer);
            }
            // Restores the built-in zoom controls that onEnterFullscreen turned off.
            if (currentTab.getWebView() != null) {
                currentTab.getWebView().getSettings().setBuiltInZoomControls(true);
            }

            // Tells WebView the custom view is gone so the page can leave its own fullscreen
            // state.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            fullscreen = false;
            setSystemUiFullscreen(false);
            customViewCallback = null;
            customViewContainer = null;
            if (host != null) {
                host.onFullscreenExited();
            }
        }

        @Override
        public void onEnterFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
            // A second enter request while already fullscreen is refused by hiding the new custom
            // view at once.
            if (fullscreen) {
                callback.onCustomViewHidden();
                return;
            }
            fullscreen = true;
            customViewCallback = callback;
            currentTab.getWebView().getSettings().setBuiltInZoomControls(false);

            // Wraps the page's view in a scroll-locking layout before handing it to the host for
            // display.
            customViewContainer = new ScrollLockFrameLayout(activity);
            customViewContainer.addView(view);
            host.addFullscreenView(customViewContainer);
            setSystemUiFullscreen(true);

            host.onFullscreenEntered();
        }
    };

    private Window getHostWindow() {
        return host.getWindow();
    }

    public void goForward() {
        // Does nothing when the current tab has no WebView or no forward history; currentTab
        // itself must be non-null.
        final WebView wv = currentTab.getWebView();
        if (wv != null) {
            if (wv.canGoForward()) wv.goForward();
        }
    }

    public boolean canHandleCurrentUrl() {
        return handleCurrentUrlExternally();
    }

    public boolean isCurrentTabEmpty() {
        // True only for a current tab whose URL is null or empty; false when no tab is current.
        return currentTab != null && (currentTab.getUrl() == null || currentTab.getUrl().equals(""));
    }

    /**
     * Callback that createWebView uses to pass on the URL of its first navigation.
     */
    interface UrlHandler {
        void onUrlOverride(String url);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void loadUrl(String url) {
        // Ignored when no tab is current.
        if(currentTab != null){
            AppLogger.log(url);
            currentTab.loadUrl(url);
        }
    }

    /**
     * Looks up the resource ids of the select-all and copy actions. Before KitKat they come from
     * the framework, afterwards from the WebView package. getIdentifier returns 0 for any name it
     * cannot find.
     */
    private static List<Integer> getAllowedActionIds(Context context) {
        Resources res = context.getResources();
        List<Integer> allowedId = new ArrayList<Integer>(2);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            allowedId.add(res.getIdentifier("select_all", "id", "android"));
            allowedId.add(res.getIdentifier("copy", "id", "android"));
        } else {
            allowedId.add(res.getIdentifier("select_action_menu_select_all", "id", "com.android.webview"));
            allowedId.add(res.getIdentifier("select_action_menu_copy", "id", "com.android.webview"));
        }
        return allowedId;
    }

    public void suspendCurrentTab() {
        // Dismisses the keyboard, stops any load in progress, then reloads the current tab from
        // the start.
        syncHost();
        if (currentTab != null) {
            if (currentTab.isLoading()) {
                currentTab.stopLoading();
            }

            currentTab.reload();
        }
    }

    public boolean toggleDesktopMode() {
        // Flips the current tab's desktop mode and returns the new value; currentTab must be
        // non-null.
        syncHost();

        final boolean desktopMode = !currentTab.isDesktopMode();
        currentTab.setDesktopMode(desktopMode);
        return desktopMode;
    }
    /**
     * Handles back in this order: an overlay, then fullscreen, then WebView history unless the
     * host blocks it, then closing a window tab with no history. The overlay consumes the press
     * even when it reports itself active and stays. Returning false leaves the press to the host.
     */
    public boolean onBackPressed(){
        syncHost();
        if (activeOverlay != null) {
            if (!activeOverlay.isActive()) {
                dismissOverlay(null);
            }
            return true;
        }
        if (exitFullscreenIfActive()) {
            return true;
        }
        if (host != null && !host.isBackBlocked()) {
            if (currentTab != null && currentTab.getWebView() != null && currentTab.getWebView().canGoBack()) {
                currentTab.getWebView().goBack();
                return true;
            }
        }
        if (host != null) {
            // A tab opened from a window with no history left is closed on back
            if (currentTab != null && currentTab.getWebView() != null && !currentTab.getWebView().canGoBack()
                    && currentTab.isFromWindow() && tabs.size() > 1) {
                host.confirmTabClose(currentTab);
                closeTab(currentTab);
                return true;
            }
        }
        return false;
    }

    public void onCreate(Bundle savedState){
        // Keeps the soft keyboard hidden and lets the window resize for it. The container is
        // fetched before restoreTabs because restoring selects a tab.
        getHostWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        tabContainer = host.getTabContainer();
        // Intent URLs open only when no tab could be restored, so saved tabs are not mixed with
        // new ones.
        boolean restored = savedState != null && restoreTabs(savedState);

        // Without a restorable state, open the start URLs
        if (!restored) {
            loadStartUrls();
        }
        host.onTabsChanged(tabs);
    }
    public void onDestroy(){
        Log.d("BrowserController", "ondestroy controller");
        // Empties the container and releases every tab; the tabs list itself is left as it is.
        tabContainer.removeAllViews();
        for (WebTab t : tabs) {
            t.release();
        }
    }
    public void onPause(){
        // Before KitKat fullscreen is left on pause. The WebView is resumed then paused so it ends
        // paused whatever state it was in.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            exitFullscreenIfActive();
        }
        final WebView wv = currentTab != null ? currentTab.getWebView() : null;
        if (wv != null) {
            wv.onResume();
            wv.onPause();
        }
        paused = true;
    }

    public void onResume(){
        final WebView wv = currentTab != null ? currentTab.getWebView() : null;
        if (wv != null) {
            wv.onResume();
        } else {
            // A current tab whose WebView is gone gets a new one from ensureWebView and is
            // reattached before the tab count goes to the host.
            if (currentTab != null) {
                currentTab.ensureWebView();
                currentTab.attachTo(tabContainer);
            }
        }
        paused = false;
        notifyTabCountChanged();
    }

    /**
     * Saves the state of the current tabs.
     */
    public Bundle saveState() {
        long timeStart = SystemClock.elapsedRealtime();
        // Stores one Bundle per tab under state_tabs in list order, and the current tab's position
        // under state_tabs_selected_idx. That position is -1 when no tab is current, and
        // restoreTabs then selects nothing.
        final Bundle state = new Bundle(2);

        final Bundle[] tabStates = new Bundle[tabs.size()];
        for (int i = 0; i < tabs.size(); i++) {
            WebTab t = tabs.get(i);
            final Bundle tabState = new Bundle();
            t.saveState(tabState);
            tabStates[i] = tabState;
        }
        state.putParcelableArray("state_tabs", tabStates);
        state.putInt("state_tabs_selected_idx", tabs.indexOf(currentTab));
        long duration = SystemClock.elapsedRealtime() - timeStart;
        return state;
    }

    private boolean handleCurrentUrlExternally(){
        try{
            // Each part is checked for null before the host is asked, and any exception thrown
            // along the way yields false.
            if(host != null && getCurrentTab() != null &&  getCurrentTab().getUrl() != null){
                return host.handleExternalUrl(getCurrentTab().getUrl());
            }
        }catch (Exception e){

        }
        return false;
    }

    private boolean exitFullscreenIfActive() {
        // Returns whether fullscreen was active, leaving it through the fullscreen handler only
        // when it was.
        boolean exited = fullscreen;
        if (exited) {
            fullscreenHandler.onExitFullscreen();
        }
        return exited;
    }

    private void dismissOverlay(Runnable onDismissed) {
        // Pauses the overlay, resumes the current tab through onResume, and then clears the
        // overlay.
        if(activeOverlay != null ){
            activeOverlay.onPause();
            onResume();
            activeOverlay = null;
        }
    }

    /**
     * Picks flags by API level. Entering fullscreen on later versions uses sticky immersive mode
     * and hides the status and navigation bars. Leaving it on Lollipop and later keeps a stable
     * full-screen layout with visible bars, and older versions reset to visible.
     */
    public void setSystemUiFullscreen(boolean fullscreen) {
        getHostWindow().getAttributes();

        int newVisibility;
        if (fullscreen) {
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                newVisibility = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            } else {
                newVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else
                newVisibility = View.SYSTEM_UI_FLAG_VISIBLE;
        }
        getHostWindow().getDecorView().setSystemUiVisibility(newVisibility);
    }
    public WebTab getCurrentTab(){
        return currentTab;
    }

    public String getCurrentTitle() {
        // currentTab must be non-null.
        return currentTab.getTitle();
    }

    /**
     * Null while no tab is current.
     */
    public String getCurrentUrl() {
        return currentTab == null ? null : currentTab.getUrl();
    }

    /**
     * Rebuilds one tab per saved Bundle in order, then selects the saved position without
     * animation when it is in range. With 3 tabs, index 2 selects the third tab, while 3 or -1
     * selects none. Returns false for a missing or empty array so onCreate falls back to the
     * intent URLs.
     */
    private boolean restoreTabs(Bundle savedState) {
        Parcelable[] states = savedState == null ? null : savedState.getParcelableArray("state_tabs");
        if (states != null && states.length > 0) {
            for (Parcelable state : states) {
                WebTab t = newTab();
                Bundle s = (Bundle) state;
                t.restoreState(activity, s);
                tabs.add(t);
            }
            int idx = savedState.getInt("state_tabs_selected_idx");
            if (idx <= tabs.size() - 1 && idx > -1) {
                selectTab(tabs.get(idx), false /* animate */, null);
            }
            return true;
        }
        return false;
    }

    private void notifyTabCountChanged() {
        host.showTabCount(tabs.size());
    }

    private WebTab newTab() {
        // Every tab shares this controller's WebView factory, window listener, fullscreen handler
        // and page helper.
        return new WebTab(activity, webViewFactory, windowEvents, fullscreenHandler, pageHelper);
    }

    private void closeCurrentTab() {
        // Detaches the current tab and clears currentTab without removing it from tabs.
        if (currentTab == null) return;
        releaseTab(currentTab);
        currentTab = null;
    }

    /**
     * Stops the tab reporting to tabEvents and detaches it from its container; WebTab.release is a
     * separate step.
     */
    private void releaseTab(WebTab t) {
        t.setListener(null);
        t.detach();
    }

    private void attachCurrentTab() {
        // Does nothing until a tab is current and onCreate has fetched the container.
        if (currentTab != null) {
            if (tabContainer != null) {
                currentTab.attachTo(tabContainer);
                if (currentTab.getWebView() != null) {
                    currentTab.getWebView().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void loadStartUrls() {
        // Opens one tab per intent URL without animation, so the last URL ends up in the current
        // tab.
        for (String url : intentUrls) {
            openTab(url, false /* animate */, null);
        }
    }

    private void syncHost() {
        host.dismissKeyboard();
    }

    /**
     * Preview view slid in during animated tab switches; it is created once and reused.
     */
    private TabEnterShadowView shadowView;
    /**
     * Cleanup that finishes an animated switch. It runs 50 ms after the slide ends, or at once if
     * the slide was cancelled, and is null when no switch is pending.
     */
    private Runnable pendingRunnable;

    /**
     * Makes tab current. Without animation the old tab is detached and the new one attached at
     * once. With animation the old tab loses its listener and view, and a shadow preview slides in
     * before the new tab is attached. The first tab is always attached directly.
     */
    public void selectTab(WebTab tab, boolean animate, final Runnable onAnimEnd) {
        if (currentTab == tab) {
            return; //nothing to-do, tab selected
        }

        // A switch still animating is cut short: its animation is cancelled and its pending
        // cleanup runs now, so two switches never share the shadow view.
        if (shadowView != null) {
            shadowView.animate().cancel();
            if (pendingRunnable != null) {
                tabContainer.removeCallbacks(pendingRunnable);
                pendingRunnable.run();
            }
        }

        // Detach the old tab
        final WebTab oldTab = currentTab;
        // Taken before currentTab changes, so closeTab can later pick the neighbour of the tab
        // that was left.
        tabIndex = host.getTabIndex(oldTab);

        final boolean firstTab = currentTab == null;
        final LockableWebView newWV;
        if (!animate && !firstTab) {
            closeCurrentTab();
            tab.attachTo(tabContainer);
        } else if (!firstTab) {
            oldTab.setListener(null); // Stop getting updates.
            oldTab.detachView(false);
            tab.ensureWebView();
        }

        // For the first tab, a known URL is reloaded into a freshly set-up WebView with the
        // user-agent override applied again; an empty tab only has its WebView resumed.
        if (null != tab && null == oldTab) {
            tab.attachTo(tabContainer);
            if(tab.getUrl() != null){
                String prevUrl = tab.getUrl();
                tab.setupWebView(tab.getWebView());
                tab.stopLoading();
                tab.loadUrl(tab.getUrl());
                tab.applyUserAgentOverride(prevUrl);
            } else
                tab.getWebView().onResume();
        }

        newWV = (LockableWebView) tab.getWebView();
        // Lays the new WebView out at the container's size so the preview drawn below has real
        // dimensions.
        newWV.layout(0 /* l */, 0 /* t */, tabContainer.getWidth(), tabContainer.getHeight());

        // Setting listeners to correct objects.
        tab.setListener(tabEvents);
        currentTab = tab;

        // Let the host know that the tab changed
        host.onTabSelected(tab);
        // The host gets the new tab's progress and toolbar right away, before any animation ends.
        host.setProgress(tab.getProgress());
        host.refreshToolbar();

        if (animate && !firstTab) {
            // The old WebView stops invalidating while covered. The shadow starts one container
            // width plus its shadow size to the right and slides to minus the shadow size; with a
            // 1080 px container and a 20 px shadow, it moves from 1100 to -20.
            final LockableWebView oldWV = (LockableWebView) oldTab.getWebView();
            if (oldWV != null) {
                oldWV.suspendInvalidate();
            }
            final int dx = tabContainer.getWidth();
            if (shadowView == null) {
                shadowView = new TabEnterShadowView(activity);
            }
            shadowView.setShowLeftShadow(true);
            shadowView.drawPreview(tab, dx, tabContainer.getHeight());
            // The shadow view is taken out of any earlier parent before being added to the
            // container.
            if(shadowView.getParent() != null && shadowView.getParent() instanceof ViewGroup){
                ((ViewGroup)shadowView.getParent()).removeView(shadowView);
            }
            tabContainer.addView(shadowView);
            shadowView.setTranslationX(dx + shadowView.getLeftShadowSize());
            shadowView.animate().translationX(-shadowView.getLeftShadowSize()).setDuration(300).setStartDelay(0)
                    .setListener(new AnimatorListenerAdapter() {

                        // Set when selectTab cuts this animation short, so the cleanup runs at
                        // once instead of after the delay.
                        boolean cancelled = false;

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (oldWV != null) {
                                oldWV.resumeInvalidate();
                            }
                            // The old tab is released only once the slide ends. The new tab is
                            // then attached under the shadow, which is brought to the front until
                            // the cleanup removes it.
                            releaseTab(oldTab);
                            newWV.suspendInvalidate();
                            tab.attachTo(tabContainer);
                            shadowView.bringToFront();
                            // The cleanup restores invalidation, removes the shadow and runs
                            // onAnimEnd. It then resumes the new WebView, or creates one if it is
                            // missing.
                            pendingRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    newWV.resumeInvalidate();
                                    tabContainer.removeView(shadowView);
                                    if (null != onAnimEnd) {
                                        onAnimEnd.run();
                                    }
                                    pendingRunnable = null;
                                    if (tab.getWebView() != null) {
                                        tab.getWebView().onResume();
                                    } else
                                        tab.ensureWebView();
                                }
                            };
                            if (cancelled) {
                                pendingRunnable.run();
                            } else {
                                tabContainer.postDelayed(pendingRunnable, 50);
                            }
                        }
                    });

        }
    }

    public void openTab(String url, boolean animate, final Runnable onComplete) {
        // Adds a tab marked as coming from a window to the end of the list, tells the host its
        // index, selects it, and only then loads url. A null url leaves the tab blank.
        final WebTab tab = newTab();
        tab.setFromWindow(true);
        tabs.add(tab);
        host.onTabCreated(tab, tabs.size() - 1);

        selectTab(tab, animate, onComplete);
        if (url != null) {
            tab.loadUrl(url);
        }
    }

    public void openBlankTab(final boolean animate, final Runnable onComplete) {
        openTab(null, animate, onComplete);
    }

    public void closeTab(final WebTab tab) {
        // Unknown tabs are ignored, and a background tab is released at once. For the current tab,
        // a replacement is selected with animation and the old tab is released in the completion
        // runnable.
        int pos = tabs.indexOf(tab);
        if (pos == -1) {
            return;
        }

        tabs.remove(pos);
        if (tab == currentTab) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    releaseTab(tab);
                    tab.release();
                }
            };
            // With no tabs left a blank one is opened. Otherwise tabIndex is clamped to the end:
            // with tabIndex 4 and 3 tabs left, index 2 is selected.
            if (tabs.size() == 0) {
                // No more tabs: open a blank one.
                openBlankTab(true /* animate */, r);
            } else {
                if(tabIndex > tabs.size() - 1){
                    tabIndex = tabs.size() - 1;
                }
                if(tabs.size() > 0){
                    selectTab(tabs.get(tabIndex), true /*animate*/, r);
                }
            }
        } else {
            tab.release();
        }
    }

    public void pauseTabs(boolean alsoCurrent) {
        // Suspends every tab, or every tab except the current one when alsoCurrent is false.
        for (WebTab t : tabs) {
            if (!alsoCurrent) {
                if (t != currentTab){
                    t.suspend();
                }
            } else {
                t.suspend();
            }
        }
    }
}
