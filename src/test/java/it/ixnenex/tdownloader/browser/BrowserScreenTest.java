/*
 * Starts the real launcher activity against a local HTTP server, then drives one browser feature
 * per test. setUp binds the server to a free port and points the app's search, config and
 * registration properties at it. It hands the activity a ready audio-service binder and launches
 * it, then advances the main looper. Each test fakes a WebView callback, a page-script call or a
 * tap, calls settle so looper and background work finish, and then inspects views, dialogs or the
 * history store. The fields are rebuilt for every test, and the server is stopped after each one.
 */
package it.ixnenex.tdownloader.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.historybrowser.HistoryRepository;
import it.ixnenex.tdownloader.model.HistoryEntry;
import it.ixnenex.tdownloader.services.BackgroundAudioService;
import it.ixnenex.tdownloader.view.widget.LocationBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The browser section as the app starts it, with the page side (WebView callbacks and the page
 * script's bridge) driven by hand and the sites on a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest {
    private HttpServer server;
    private String site;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back to build site.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a 4-byte all-zero body typed video/mp4, the file the page-bridge test reports as
        // playing.
        server.createContext("/clip.mp4", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        // Headers only, because a length of -1 sends no body; the type and declared length are all
        // this address offers.
        server.createContext("/movie.mp4", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.getResponseHeaders().set("Content-Length", "7777");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // Every other path, config.json and the search path included, gets 404, because HttpServer
        // routes a request to the longest matching context prefix.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before the activity is built, so its start-up already finds the local addresses.
        System.setProperty("browser.google", site);
        System.setProperty("browser.config", site + "/config.json");
        System.setProperty("shell.register", site);

        // the audio service the activity binds to (Robolectric hands out no binder by itself)
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).get();
        // Makes the activity's bindService for this component connect to the audio instance built
        // above, through its LocalBinder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class), audio.new LocalBinder());
        // The same intent a launcher tap would send, so MainRouterActivity takes its normal start
        // route.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainRouterActivity.class.getName());
        // setup() runs create, start and resume. settle(40) then advances the looper about 4 s (40
        // × 100 ms), past the 3 s start-up timer.
        activity = Robolectric.buildActivity(MainRouterActivity.class, launch).setup().get();
        settle(40);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Lets the main looper and the background work run, e.g. the 3 s start-up timer. */
    private void settle(int steps) throws InterruptedException {
        // Each step moves the main looper clock 100 ms, then sleeps 20 ms of real time so the
        // server and background threads can post results before the next idle.
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private WebView currentWebView() {
        // The first child of the WebView container is the tab on show; the tab tests compare this
        // instance before and after switching.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.rl_container_webviews)).getChildAt(0);
    }

    @Test
    public void anAddressTypedInTheOmniboxOpensAndWordsAreSearched() throws Exception {
        EditText urlBar = ((LocationBar) activity.findViewById(R.id.location_bar)).getUrlBar();
        urlBar.requestFocus();
        urlBar.setText("example.test/a");
        urlBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Two steps (200 ms of looper time) let the posted load run before the last loaded URL is
        // read.
        settle(2);
        assertEquals("http://example.test/a", shadowOf(currentWebView()).getLastLoadedUrl());

        urlBar.requestFocus();
        // The space makes this a search. The query is cleared before comparing the base with site
        // + "/search", which the browser.google property points at the local server.
        urlBar.setText("funny cats");
        urlBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle(2);
        Uri search = Uri.parse(shadowOf(currentWebView()).getLastLoadedUrl());
        assertEquals(site + "/search", search.buildUpon().clearQuery().build().toString());
        assertEquals("funny cats", search.getQueryParameter("q"));
    }

    @Test
    public void aFileTheWebViewDownloadsGetsItsTypeInTheDownloadDialog() throws Exception {
        // no extension in the address and no Content-Disposition: the server's type gives it
        shadowOf(currentWebView()).getDownloadListener().onDownloadStart(site + "/get", "UA", null, "video/mp4", 4L);
        settle(2);

        // getLatestDialog returns the dialog shown most recently, here the download dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // "audio only" is offered for mp4 files
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_audio_only).getVisibility());
    }

    @Test
    public void anHlsMasterOffersEachVariantByItsSize() throws Exception {
        // Added after start; longest-prefix routing sends /master.m3u8 here rather than to the 404
        // handler.
        server.createContext("/master.m3u8", exchange -> {
            // Two variants: 2.4 Mbit/s at 1280x720 with a CODECS attribute, and 0.8 Mbit/s at
            // 640x360 without one.
            byte[] body = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f\"\nhi.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlo.m3u8\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        shadowOf(currentWebView()).getDownloadListener().onDownloadStart(site + "/master.m3u8", "UA", null,
                "application/vnd.apple.mpegurl", 200L);
        settle(2);
        ArrayList<View> download = new ArrayList<>();
        // findViewsWithText matches a case-insensitive substring, so several views can match
        // "Download"; the last match is the one clicked.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(download, "Download", View.FIND_VIEWS_WITH_TEXT);
        download.get(download.size() - 1).performClick();
        // 2 s of looper time for the master playlist to be fetched and parsed before the chooser
        // is read.
        settle(20);

        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Each label is "width x height [ bandwidth bps]" and must appear exactly once, so neither
        // variant may be dropped or shown twice.
        for (String label : new String[]{"640 x 360 [ 800000 bps]", "1280 x 720 [ 2400000 bps]"}) {
            ArrayList<View> found = new ArrayList<>();
            chooser.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(label, 1, found.size());
        }
    }

    @Test
    public void aNewTabOpensFromTheTabSwitcherAndBackClosesIt() throws Exception {
        RecyclerView thumbs = activity.findViewById(R.id.tab_thumb_recycler_View);
        WebView first = currentWebView();

        // The add button both adds a tab and shows it, so the WebView on show must differ from the
        // first.
        activity.findViewById(R.id.tab_add_fab).performClick();
        settle(10);
        assertEquals(2, thumbs.getAdapter().getItemCount());
        assertNotSame(first, currentWebView());

        // Back on a new, unnavigated tab closes it; assertSame checks the very first WebView comes
        // back, not a new one.
        activity.onBackPressed();
        settle(10);
        assertEquals(1, thumbs.getAdapter().getItemCount());
        assertSame(first, currentWebView());
    }

    @Test
    public void theOverflowMenuOpensTheHistory() throws Exception {
        activity.findViewById(R.id.menu_button).performClick();
        settle(3);
        // The popup menu is the window added last; the ListView sits two levels down inside its
        // root view.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = (ListView) ((ViewGroup) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0)).getChildAt(0);
        // Clicks every row whose text contains "History", through the list's item-click path as a
        // tap would.
        for (int i = 0; i < menu.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            menu.getChildAt(i).findViewsWithText(found, "History", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
            }
        }
        settle(10);

        // The history list view exists only once the history screen has opened.
        assertNotNull(activity.findViewById(R.id.rv_history));
    }

    @Test
    public void theMediaScriptsAreInjectedWhenAPageFinishes() throws Exception {
        WebView webView = currentWebView();
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand to
        // trigger injection.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, site + "/page");
        settle(5);

        // no remote config here, so the scripts come from the assets
        String injected = shadowOf(webView).getLastEvaluatedJavascript();
        // The script must begin by assigning the user scripts array and must wire playback to the
        // bridge's onVideoPlaying.
        assertTrue(injected.startsWith("window.ISBrowser_userScripts = ['"));
        assertTrue(injected.contains("ISBrowserBridge.onVideoPlaying("));
    }

    @Test
    public void mediaAmongThePageRequestsIsFoundByProbing() throws Exception {
        WebView webView = currentWebView();
        Uri movie = Uri.parse(site + "/movie.mp4");
        // A bare sub-frame GET with no headers. The only thing here that marks movie.mp4 as media
        // is the extension and the type the server declares for it.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return movie; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        settle(10);

        // The video-found panel shows once the intercepted request has been classed as media.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_video_found).getVisibility());
    }

    @Test
    public void aVisitedPageIsRecordedInHistoryWithItsTitle() throws Exception {
        WebView webView = currentWebView();
        // loadUrl records the address; onPageStarted and onReceivedTitle are called by hand, as a
        // real WebView would call them, with a settle between so the entry exists before its title
        // arrives.
        webView.loadUrl(site + "/page");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, site + "/page", null);
        settle(5);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "A page");
        settle(10);

        // Reads every stored history entry and looks for one with both this address and the
        // received title.
        List<HistoryEntry> entries = HistoryRepository.getInstance().queryAllEntries(null).blockingGet();
        assertTrue(entries.stream().anyMatch(e -> (site + "/page").equals(e.getUrl()) && "A page".equals(e.getTitle())));
    }

    @Test
    public void mediaPlayedByThePageIsOfferedInTheVideoFoundPanel() throws Exception {
        // The object the app registered under the name the page script calls.
        Object bridge = shadowOf(currentWebView()).getJavascriptInterface("ISBrowserBridge");
        // Looked up and invoked by reflection, as the script would call it, with address, title
        // and 42 as the long argument.
        Method onVideoPlaying = bridge.getClass().getMethod("onVideoPlaying", String.class, String.class, long.class);
        onVideoPlaying.setAccessible(true);
        onVideoPlaying.invoke(bridge, site + "/clip.mp4", "Clip", 42L);
        settle(10);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_video_found).getVisibility());

        // The start-download icon on the found panel opens the download dialog, whose file-name
        // field must already be filled.
        activity.findViewById(R.id.iv_start_download).performClick();
        settle(5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(((EditText) dialog.findViewById(R.id.et_name_file)).getText().toString().isEmpty());
    }
}
