/*
 * Callbacks the controller needs from the activity hosting it: the window, activity and tab
 * container it draws into, plus toolbar, progress, keyboard and tab-count updates. Tab lifecycle
 * notices include a confirmation request before a tab is closed. Page events from the current tab
 * arrive as SSL errors, long presses, downloads, and URL and title changes. The fullscreen methods
 * add and remove the view a page shows fullscreen.
 */
package it.ixnenex.webtab;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;

public interface BrowserHost {
    Activity getActivity();
    Window getWindow();
    void refreshToolbar();
    void setProgressVisible(boolean visible);
    void setProgress(int progress);
    void dismissKeyboard();
    void showTabCount(int count);
    ViewGroup getTabContainer();
    /**
     * True keeps onBackPressed from walking back through WebView history.
     */
    boolean isBackBlocked();
    void onTabDestroyed(WebTab tab);
    void onTabsChanged(List<WebTab> tabs);
    void onTabSelected(WebTab tab);
    void onTabCreated(WebTab tab, int index);
    /**
     * Receives null when the first tab is selected.
     */
    int getTabIndex(WebTab tab);
    void confirmTabClose(WebTab tab);
    void onSslError(WebView view, SslErrorHandler handler, SslError error);
    void onLongPress(WebView.HitTestResult hitTestResult, Bundle data);
    void onFileDownload(BrowserController.DownloadSource source, String url, String guessedFilename, String safeFilename, String safeMimeType, long targetLength);
    /**
     * Its result is what canHandleCurrentUrl returns.
     */
    boolean handleExternalUrl(String url);
    void onLinkTapped(String url, String currentUrl);
    void onPageLoaded();
    void onUrlChanged(String title, String url);
    void onTitleChanged(String title, String url);
    void onProgressChanged(int progress);
    void onDownload(String url, String suggestedFilename, String dir, HashMap<String, String> headers, long length, boolean fileFromWebView);

    // Fullscreen handling
    void removeFullscreenView(View customViewContainer);
    void addFullscreenView(View customViewContainer);
    void onFullscreenExited();
    void onFullscreenEntered();
}
