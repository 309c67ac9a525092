/*
 * Exercises BrowserController against a BrowserHost built as a dynamic proxy. The proxy answers
 * the few calls the controller needs for setup and records every other call as its method name
 * plus the bracketed argument list. Because Robolectric's WebView loads nothing, the tests call
 * the WebViewClient, WebChromeClient, download listener and JavaScript bridge by hand. They then
 * assert on the recorded strings, the container's children and the current URL. Each test builds
 * its controller through started(), so every tab starts at START.
 */
package it.ixnenex.webtab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tab controller as the browser screen uses it, with the WebView's callbacks driven by hand
 * (Robolectric's WebView loads no page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserControllerTest {
    private static final String START = "http://start.test/page";

    /**
     * Each entry is a method name followed by Arrays.deepToString of its arguments; for example,
     * setProgress(40) is recorded as "setProgress[40]". Calls with no arguments record only the
     * name.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private FrameLayout container;
    private BrowserHost host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Gives the container a 480 by 800 size, so that tab views added to it are laid out with a
        // real size.
        container.layout(0, 0, 480, 800);
        host = (BrowserHost) Proxy.newProxyInstance(BrowserHost.class.getClassLoader(), new Class[]{BrowserHost.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getActivity": return activity;
                case "getWindow": return activity.getWindow();
                case "getTabContainer": return container;
                case "getTabIndex": return 0;
                // Returning false from these means back navigation is never blocked and no URL is
                // handed to an outside handler, so the controller handles every URL itself.
                case "isBackBlocked": case "handleExternalUrl": return false;
                default:
                    // Every method not named above returns null, so the host methods that are only
                    // recorded must return void or an object.
                    calls.add(m.getName() + (a == null ? "" : Arrays.deepToString(a)));
                    return null;
            }
        });
    }

    private BrowserController started() {
        BrowserController controller = new BrowserController(host, null, START);
        // A null saved state makes the controller open START in a new tab instead of restoring
        // tabs.
        controller.onCreate(null);
        return controller;
    }

    private boolean called(String call) {
        return calls.contains(call);
    }

    @Test
    public void withoutSavedTabsTheStartUrlOpensInOneAttachedTab() {
        BrowserController controller = started();

        WebView webView = controller.getCurrentTab().getWebView();
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, container.getChildCount());
        // The first recorded call must be onTabCreated, made before any other host call.
        assertTrue(calls.get(0).startsWith("onTabCreated"));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("onTabsChanged")));
    }

    @Test
    public void pageEventsReachTheHost() {
        BrowserController controller = started();
        WebView webView = controller.getCurrentTab().getWebView();
        // Clearing drops the calls from startup, so each called() check below can only match
        // something the events caused.
        calls.clear();

        shadowOf(webView).getWebViewClient().onPageStarted(webView, START, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Start page");
        // Error code -2 is passed straight through, and the host is expected to receive it in
        // onProgressChanged.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "no network", START);

        assertTrue(called("onPageLoaded"));
        assertTrue(called("setProgress[40]"));
        // History gets the page title with the URL, not the URL twice.
        assertTrue(called("onUrlChanged[Start page, " + START + "]"));
        assertTrue(called("onProgressChanged[-2]"));
    }

    @Test
    public void aPageWithACertificateErrorIsAlwaysRefused() {
        WebView webView = started().getCurrentTab().getWebView();
        boolean[] cancelled = new boolean[1];

        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);

        // The handler's cancel must run. The error argument is null, so the client decides without
        // reading the certificate.
        assertTrue(cancelled[0]);
    }

    @Test
    public void mediaReportedByThePageScriptIsOfferedForDownload() {
        BrowserController controller = started();
        WebView webView = controller.getCurrentTab().getWebView();

        // The bridge is found under the name the page script uses, and the test calls its callback
        // directly as the script would.
        WebTab.MediaBridge bridge = (WebTab.MediaBridge) shadowOf(webView).getJavascriptInterface("ISBrowserBridge");
        bridge.onVideoPlaying("http://cdn.test/clip.mp4", "Clip", 42);
        // The bridge reports through the main looper, so the looper is idled before the recorded
        // calls are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The middle argument is a map whose order isn't fixed, so only the start and the end of
        // the recorded call are matched.
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("onDownload[" + START + ", http://cdn.test/clip.mp4, Clip, {")
                && c.endsWith(", 42, true]")));
    }

    @Test
    public void aDownloadStartedByThePageGetsASafeNameAndItsMimeType() {
        BrowserController controller = started();
        WebView webView = controller.getCurrentTab().getWebView();

        shadowOf(webView).getDownloadListener().onDownloadStart("http://files.test/get?id=1", "UA",
                "attachment; filename=\"my:clip.mp4\"", "video/mp4", 10L);

        // The Content-Disposition name is kept as the display name, and the colon is replaced for
        // the file name: my:clip.mp4 becomes my_clip.mp4, with the given type and length.
        assertTrue(called("onFileDownload[WEBVIEW, http://files.test/get?id=1, my:clip.mp4, my_clip.mp4, video/mp4, 10]"));
        // without a type: a bare name ends in ".bin", a name with an extension keeps it
        shadowOf(webView).getDownloadListener().onDownloadStart("http://files.test/get", "UA", null, null, 4L);
        shadowOf(webView).getDownloadListener().onDownloadStart("http://files.test/clip.mp4", "UA", null, "", 4L);
        // With no header and no type, the name comes from the last path segment "get", gets ".bin"
        // appended, and the type falls back to application/octet-stream.
        assertTrue(called("onFileDownload[WEBVIEW, http://files.test/get, get, get.bin, application/octet-stream, 4]"));
        // An empty type string is handled like a missing one. Here the type video/mp4 comes from
        // the name's .mp4 extension.
        assertTrue(called("onFileDownload[WEBVIEW, http://files.test/clip.mp4, clip.mp4, clip.mp4, video/mp4, 4]"));
    }

    @Test
    public void savedTabsComeBackWithTheSelectedOne() {
        BrowserController first = started();
        first.openTab("http://second.test/", false, null);
        // saveState runs after the second tab opened in the foreground, so the bundle records it
        // as the selected tab.
        Bundle state = first.saveState();

        calls.clear();
        BrowserController second = new BrowserController(host, null, START);
        second.onCreate(state);

        assertEquals("http://second.test/", second.getCurrentUrl());
        // A restore rebuilds the tabs from the bundle without reporting them to the host as newly
        // created, but still sends onTabsChanged.
        assertFalse(calls.stream().anyMatch(c -> c.startsWith("onTabCreated")));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("onTabsChanged")));
    }

    @Test
    public void backClosesAWindowTabWithoutHistoryButNeverTheLastTab() {
        BrowserController controller = started();
        // With only the start tab open, back is not consumed, so the host would handle it.
        assertFalse(controller.onBackPressed());

        controller.openTab("http://popup.test/", false, null);
        calls.clear();
        // The popup tab has no history, so back is consumed and its close is asked for through
        // confirmTabClose, which runs after a delay on the looper.
        assertTrue(controller.onBackPressed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("confirmTabClose")));
        // Once the popup tab is closed, the start tab is current again and is the only view in the
        // container.
        assertEquals(START, controller.getCurrentUrl());
        assertEquals(1, container.getChildCount());
    }
}
