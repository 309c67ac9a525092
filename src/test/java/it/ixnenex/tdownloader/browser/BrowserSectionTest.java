/*
 * Starts the app's launcher activity on demand against one catch-all local HTTP server, and tests
 * tabs, menus, bookmarks, history, downloads, config rules and lifecycle. The handler reads the
 * mutable config and gate fields on every request. A test sets them before calling start() to
 * change what the app fetches or to hold the config back. setUp also clears the config singleton
 * and the media detector, so each start fetches afresh. Small helpers turn user actions into view
 * or callback calls, each followed by settle so looper and background work can finish before the
 * assertions.
 */
package it.ixnenex.tdownloader.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.ConfigManager;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.MediaUrlDetector;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.historybrowser.HistoryRepository;
import it.ixnenex.tdownloader.model.HistoryEntry;
import it.ixnenex.tdownloader.model.OmniboxSuggestion;
import it.ixnenex.tdownloader.services.BackgroundAudioService;
import it.ixnenex.tdownloader.view.widget.LocationBar;
import it.ixnenex.tdownloader.view.widget.Toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The browser section's jobs as the app starts it: tabs, menu, bookmarks, history, dialogs. The
 * page side (WebView callbacks) is driven by hand; config and sites come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserSectionTest {
    private HttpServer server;
    private String site;
    /**
     * Default config: a desktop user agent and no site rules. Tests that need rules replace it
     * before start(), since the handler reads it on every request.
     */
    private String config = "{\"userAgentDesktop\":\"Desktop UA\",\"customJavascriptRules\":[]}";
    private ActivityController<MainRouterActivity> controller;
    /** When set, the config is answered only once it opens, as from a slow network. */
    private CountDownLatch gate;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only config.json waits, for at most 30 s; on interrupt the flag is restored and the
            // config is sent anyway.
            if (path.equals("/config.json") && gate != null) {
                try {
                    gate.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Picks the body by path: the config, an empty suggestion list for /complete/search, a
            // finished one-segment playlist for .m3u8, "data" for .ts, and null for anything else.
            String body = path.equals("/config.json") ? config : path.equals("/complete/search") ? "[\"q\",[]]"
                    : path.endsWith(".m3u8") ? "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXT-X-ENDLIST\n"
                    : path.endsWith(".ts") ? "data" : null;
            // .mp4 paths get a type and a declared length of 1234 but no body, since body stays
            // null for them.
            if (path.endsWith(".mp4")) {
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                exchange.getResponseHeaders().set("Content-Length", "1234");
            }
            // HEAD requests and null bodies send no bytes; others send the UTF-8 text.
            byte[] bytes = body == null || exchange.getRequestMethod().equals("HEAD") ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Unknown paths get 404 and .mp4 gets 200, with -1 (no body) whenever nothing is sent.
            // For example, GET /film.mp4 gives 200 and no body, GET /x gives 404, and GET
            // /live/list.m3u8 gives 200 with the playlist.
            exchange.sendResponseHeaders(body == null && !path.endsWith(".mp4") ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Without an executor, HttpServer runs handlers on its one dispatcher thread, so a config
        // request parked on the gate would stall every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("browser.google", site);
        System.setProperty("browser.config", site + "/config.json");
        System.setProperty("shell.register", site);
        // one config per start, as a fresh process would fetch it
        ReflectionHelpers.setStaticField(ConfigManager.class, "instance", null);
        // Media the detector saw in an earlier test must not show up in this one.
        MediaUrlDetector.getInstance().reset();
    }

    @After
    public void tearDown() {
        // Opens the gate if a test left it shut, so no handler thread stays parked on the latch
        // after the test.
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
    }

    private void start() throws InterruptedException {
        // The activity binds the audio service on start; Robolectric gives no binder unless one is
        // registered for this component.
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class), audio.new LocalBinder());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainRouterActivity.class.getName());
        // The controller is kept so tests can save state, pause, stop, resume or destroy this
        // activity later.
        controller = Robolectric.buildActivity(MainRouterActivity.class, launch).setup();
        activity = controller.get();
        // About 4 s of looper time (40 × 100 ms) so start-up timers and the config fetch finish
        // before the test acts.
        settle(40);
    }

    private void settle(int steps) throws InterruptedException {
        // 100 ms of looper time and 20 ms of real time per step; the real sleep lets server and
        // background threads deliver.
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private WebView web() {
        // The first child of the WebView container is the WebView of the tab on show.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.rl_container_webviews)).getChildAt(0);
    }

    private void visit(String path, String title) throws InterruptedException {
        // loadUrl only records the address under Robolectric, so the start and title callbacks are
        // sent by hand, as a real page load would send them.
        web().loadUrl(site + path);
        shadowOf(web()).getWebViewClient().onPageStarted(web(), site + path, null);
        shadowOf(web()).getWebChromeClient().onReceivedTitle(web(), title);
        settle(5);
    }

    /** The row view of a list item, laid out like on screen. */
    private View row(int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null; 480x800 is a phone-sized box.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int count(int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    /** Clicks the view showing the text (or described by it) under the root, as a tap would. */
    private void tap(View root, String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        // Matches on visible text or content description. found.get(0) throws when nothing
        // matches, failing the test at this tap.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View view = found.get(0);
        // The match is often a label inside a clickable row, so the search climbs to the first
        // ancestor that has a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle(10);
    }

    private void menu(String item) throws InterruptedException {
        activity.findViewById(R.id.menu_button).performClick();
        settle(3);
        // The overflow popup is the newest window, so the item is looked for only there.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        tap(windows.get(windows.size() - 1), item);
    }

    private int badge() {
        ImageButton button = ((Toolbar) activity.findViewById(R.id.browser_toolbar)).getToggleTabStackButton();
        // Reads the count field of the tab-stack button's drawable, the number the badge draws.
        return ReflectionHelpers.getField(button.getDrawable(), "count");
    }

    @Test
    public void theTabsAreSavedAndComeBackAtTheNextStart() throws Exception {
        start();
        activity.findViewById(R.id.tab_add_fab).performClick();
        settle(10);
        visit("/second", "Second");
        // Saves state and then destroys the activity fully, so the second start() must rebuild
        // both tabs from what was saved.
        controller.saveInstanceState(new Bundle()).pause().stop().destroy();

        start();
        assertEquals(2, count(R.id.tab_thumb_recycler_View));
        // The restored tab on show is the one that was showing /second.
        assertEquals(site + "/second", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void historySuggestsAtMostThreeVisitedAddressesContainingTheWords() throws Exception {
        start();
        // Four visits whose paths contain "News", plus one that does not. The lower-case query
        // "news" has four candidates, yet only three may come back.
        for (int i = 1; i <= 4; i++) {
            visit("/News/" + i, "News " + i);
        }
        visit("/sport", "Sport");
        List<OmniboxSuggestion> found = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // The callback can arrive off the test thread, so a latch signals when the suggestions are
        // in.
        new HistorySuggestProvider(activity).fetchSuggestions("news", (provider, query, suggestions) -> {
            found.addAll(suggestions);
            done.countDown();
        });

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(3, found.size());
        assertTrue(found.stream().allMatch(f -> f.getUrl().startsWith(site + "/News/")));
    }

    @Test
    public void aPageWithoutTitleIsNotRecordedUnderThePreviousTitle() throws Exception {
        start();
        visit("/one", "One");
        // No title is sent for /plain: an entry for it must exist, but must not carry "One", the
        // title of the page before.
        web().loadUrl(site + "/plain");
        shadowOf(web()).getWebViewClient().onPageStarted(web(), site + "/plain", null);
        settle(5);

        List<HistoryEntry> entries = HistoryRepository.getInstance().queryAllEntries(null).blockingGet();
        assertTrue(entries.stream().anyMatch(e -> (site + "/plain").equals(e.getUrl())));
        assertFalse(entries.stream().anyMatch(e -> (site + "/plain").equals(e.getUrl()) && "One".equals(e.getTitle())));
    }

    @Test
    public void aStartingPageGetsMediaSourceTurnedOff() throws Exception {
        start();
        shadowOf(web()).getWebViewClient().onPageStarted(web(), site + "/video", null);
        // Read with no settle, so the script must be evaluated inside onPageStarted itself, not
        // posted for later.
        assertEquals("window.MediaSource = null;", shadowOf(web()).getLastEvaluatedJavascript());
    }

    @Test
    public void theTabSwitcherSwitchesAndClosesTabsAndTheBadgeCountsThem() throws Exception {
        start();
        WebView first = web();
        // The switcher is opened first and the add button is tapped twice, so three tabs in all
        // give a badge of 3.
        activity.findViewById(R.id.tab_switcher_button).performClick();
        settle(5);
        activity.findViewById(R.id.tab_add_fab).performClick();
        activity.findViewById(R.id.tab_add_fab).performClick();
        settle(10);
        assertEquals(3, badge());

        ((ViewGroup) row(R.id.tab_thumb_recycler_View, 0)).getChildAt(0).performClick();
        settle(10);
        assertSame(first, web());

        ((ViewGroup) row(R.id.tab_thumb_recycler_View, 2)).getChildAt(1).performClick();
        settle(10);
        assertEquals(2, count(R.id.tab_thumb_recycler_View));
        assertEquals(2, badge());

        // a swipe across the thumbnail closes its tab
        RecyclerView thumbs = activity.findViewById(R.id.tab_thumb_recycler_View);
        View card = row(R.id.tab_thumb_recycler_View, 1);
        // A horizontal drag at the card's vertical middle, from x=10 to x=400 over 150 ms, sent to
        // the RecyclerView that holds the card.
        float y = card.getY() + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        thumbs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        thumbs.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        thumbs.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 400, y, 0));
        thumbs.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 400, y, 0));
        settle(10);
        assertEquals(1, count(R.id.tab_thumb_recycler_View));
        assertEquals(1, badge());
    }

    @Test
    public void aWindowOpenedByThePageIsATabUntilThePageClosesIt() throws Exception {
        start();
        WebView first = web();
        // The page asks for a new window. The app is expected to put its new WebView into the
        // transport and send the message, so transport.getWebView() returns it.
        WebView.WebViewTransport transport = first.new WebViewTransport();
        shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        settle(10);
        WebView window = transport.getWebView();
        assertEquals(2, count(R.id.tab_thumb_recycler_View));
        assertSame(window, web());

        // When the page closes its window, the tab goes away and the opener's WebView shows again.
        shadowOf(window).getWebChromeClient().onCloseWindow(window);
        settle(10);
        assertEquals(1, count(R.id.tab_thumb_recycler_View));
        assertSame(first, web());
    }

    @Test
    public void backLeavesFullscreenVideoThenGoesBackInThePage() throws Exception {
        start();
        // The page reports history to go back to, so the second back press below has somewhere to
        // go.
        shadowOf(web()).setCanGoBack(true);
        boolean[] hidden = new boolean[1];
        // A fake fullscreen video view whose callback records that the app asked to hide it.
        shadowOf(web()).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        settle(3);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.rl_video_full)).getChildCount());

        // The first back press only leaves fullscreen: the container empties, the callback runs
        // and goBack is not called.
        activity.onBackPressed();
        settle(3);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.rl_video_full)).getChildCount());
        assertTrue(hidden[0]);
        assertEquals(0, shadowOf(web()).getGoBackInvocations());

        // With fullscreen gone, the next back press goes back in the page.
        activity.onBackPressed();
        settle(3);
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
    }

    @Test
    public void theMenuReloadsGoesForwardAndAsksForTheDesktopSiteWithOneReload() throws Exception {
        start();
        // Two entries and then a goBack leave a forward step for the menu's Forward item to take.
        shadowOf(web()).pushEntryToHistory(site + "/a");
        shadowOf(web()).pushEntryToHistory(site + "/b");
        web().goBack();
        menu("Forward");
        // goForwardInvocations is read by reflection from the shadow's field.
        assertEquals(1, ReflectionHelpers.<Integer>getField(Shadow.extract(web()), "goForwardInvocations").intValue());

        menu("Refresh");
        assertEquals(1, shadowOf(web()).getReloadInvocations());

        // One menu action sets the config's desktop user agent and reloads once, so the total
        // reload count goes from 1 to 2.
        menu("Desktop site");
        assertEquals("Desktop UA", web().getSettings().getUserAgentString());
        assertEquals(2, shadowOf(web()).getReloadInvocations());
    }

    @Test
    public void bookmarksAreAddedEditedOpenedAndDeleted() throws Exception {
        start();
        visit("/news", "News");
        menu("Bookmark this page");
        // The bookmark form opens with the current page's address already filled in.
        assertEquals(site + "/news", ((EditText) activity.findViewById(R.id.et_url_site)).getText().toString());
        activity.findViewById(R.id.tv_save_bookmark).performClick();
        settle(10);

        menu("Bookmarks");
        assertEquals(1, count(R.id.rv_bookmark));
        // Editing changes the bookmark's address; the count stays 1, so the edit replaces the
        // bookmark rather than adding one.
        row(R.id.rv_bookmark, 0).findViewById(R.id.iv_edit).performClick();
        settle(10);
        ((EditText) activity.findViewById(R.id.et_url_site)).setText(site + "/sport");
        activity.findViewById(R.id.tv_save_bookmark).performClick();
        settle(10);
        assertEquals(1, count(R.id.rv_bookmark));
        assertEquals(site + "/sport", ((TextView) row(R.id.rv_bookmark, 0).findViewById(R.id.tv_url_bookmark)).getText().toString());

        // Tapping the row loads the bookmark's address in the tab on show.
        row(R.id.rv_bookmark, 0).performClick();
        settle(10);
        assertEquals(site + "/sport", shadowOf(web()).getLastLoadedUrl());

        menu("Bookmarks");
        row(R.id.rv_bookmark, 0).findViewById(R.id.iv_delete).performClick();
        settle(10);
        assertEquals(0, count(R.id.rv_bookmark));
    }

    @Test
    public void aBookmarkedPageOpensItsBookmarkForEditingWhereItCanBeDeleted() throws Exception {
        start();
        visit("/news", "News");
        menu("Bookmark this page");
        activity.findViewById(R.id.tv_save_bookmark).performClick();
        settle(10);

        // The page is already bookmarked, so the same menu item opens the edit form, where the
        // delete button shows.
        menu("Bookmark this page");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_delete_bookmark).getVisibility());
        activity.findViewById(R.id.btn_delete_bookmark).performClick();
        settle(10);
        menu("Bookmarks");
        assertEquals(0, count(R.id.rv_bookmark));
    }

    @Test
    public void historyShowsADayDeletesOneOrAllAndOpensAnEntry() throws Exception {
        start();
        visit("/one", "One");
        visit("/two", "Two");
        visit("/three", "Three");
        menu("History");
        // All three visits fall on one day, so the day list has a single row.
        assertEquals(1, count(R.id.rv_history));

        row(R.id.rv_history, 0).performClick();
        settle(10);
        // A lower bound; the later checks compare against this count, not against 3.
        int day = count(R.id.rv_history_day);
        assertTrue(day >= 3);
        row(R.id.rv_history_day, 0).findViewById(R.id.iv_delete).performClick();
        settle(10);
        assertEquals(day - 1, count(R.id.rv_history_day));
        // The URL is read from the row that is first after the delete, so the tap below is checked
        // against the entry it really opens.
        String url = ((TextView) row(R.id.rv_history_day, 0).findViewById(R.id.tv_url)).getText().toString();
        row(R.id.rv_history_day, 0).performClick();
        settle(10);
        assertEquals(url, shadowOf(web()).getLastLoadedUrl());

        menu("History");
        // The delete-all button on the day list clears every day.
        activity.findViewById(R.id.btn_delete_history).performClick();
        settle(10);
        assertEquals(0, count(R.id.rv_history));
    }

    @Test
    public void aLongPressedImageOffersItsMenuAndIsSaved() throws Exception {
        start();
        // Makes the next hit test report an image at /cat.png, so the long press takes the image
        // path.
        shadowOf(web()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, site + "/cat.png"));
        shadowOf(web()).getOnLongClickListener().onLongClick(web());
        settle(3);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The image context menu has seven entries; position 3 opens the download dialog.
        assertEquals(7, items.getAdapter().getCount());

        // A null view is enough, since the dialog's list reacts to the position and id.
        items.performItemClick(null, 3, 3);
        settle(5);
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        // Audio only is hidden for an image, unlike the mp4 download, where it shows.
        assertEquals(View.GONE, download.findViewById(R.id.ll_audio_only).getVisibility());
    }

    @Test
    public void mediaProbedOnABlockedSiteShowsTheBlockedDialog() throws Exception {
        // The pattern has %2F for "/", so rules match an encoded form of the address. blocked is
        // true, and the dialog texts are keyed by language, here EN only.
        config = "{\"customJavascriptRules\":[{\"pattern\":\".*%2Fblocked.*\",\"blocked\":true,"
                + "\"blockedDialog\":{\"title\":{\"EN\":\"Not here\"},\"content\":{\"EN\":\"Blocked site\"}}}]}";
        start();
        // The rule matches the page address /blocked/page, not the media address /media/clip.mp4;
        // the blocking follows from the page the media was found on.
        shadowOf(web()).getWebViewClient().onPageStarted(web(), site + "/blocked/page", null);
        Uri media = Uri.parse(site + "/media/clip.mp4");
        shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), new WebResourceRequest() {
            public Uri getUrl() { return media; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        settle(10);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "Blocked site", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // Media on a blocked site shows the dialog instead of the video-found panel.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.rl_video_found).getVisibility());
    }

    @Test
    public void aRuledSiteIsBlockedOnlyOutsideItsAllowedCountries() throws Exception {
        // Allows only IT, with an EN and an IT title and only an EN body.
        config = "{\"customJavascriptRules\":[{\"pattern\":\".*%2Fonly-it%2F.*\",\"allowedCountries\":[\"IT\"],"
                + "\"blockedDialog\":{\"title\":{\"EN\":\"Not here\",\"IT\":\"Non qui\"},\"content\":{\"EN\":\"Blocked\"}}}]}";
        ConfigManager rules = ConfigManager.getInstance();
        // The config is fetched directly, with no activity. The loop polls up to 50 settles (about
        // 5 s) until the rule has loaded, which shows as a dialog for DE.
        rules.fetchConfig(null);
        for (int i = 0; i < 50 && rules.getBlockedDialog(site + "/only-it/v", "DE", false) == null; i++) {
            settle(1);
        }

        // Lower-case "it" still counts as an allowed country, so the comparison ignores case.
        assertNull(rules.getBlockedDialog(site + "/only-it/v", "it", false));
        // There is no DE title, so getTitle falls back to the EN text.
        assertEquals("Not here", rules.getBlockedDialog(site + "/only-it/v", "DE", false).getTitle("DE"));
        // With the third argument true, a dialog comes back even for IT, and getTitle("it") finds
        // the IT text.
        assertEquals("Non qui", rules.getBlockedDialog(site + "/only-it/v", "IT", true).getTitle("it"));
        // An address that no rule matches has no dialog.
        assertNull(rules.getBlockedDialog(site + "/other", "DE", false));
    }

    @Test
    public void anOutdatedAppAsksForAnUpdate() throws Exception {
        // The config requires 200 while the installed package reports versionCode 100, so start-up
        // must ask for an update.
        config = "{\"minVersionAppEnabled\":200,\"customJavascriptRules\":[]}";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 100;
        start();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.update_app_content), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void aCriticalMemoryTrimFreesTheBackgroundTabsOnly() throws Exception {
        start();
        WebView first = web();
        activity.findViewById(R.id.tab_add_fab).performClick();
        settle(10);

        // A critical trim destroys the first tab's WebView, now in the background, and leaves the
        // tab on show alone.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        settle(2);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertFalse(shadowOf(web()).wasDestroyCalled());
    }

    /** The toolbar's home button opens the drawer, where the section is tapped. */
    private void openSection(int section) throws InterruptedException {
        // Opens the section drawer from the toolbar's home button and taps the row whose text is
        // the section's name.
        activity.findViewById(R.id.home_button).performClick();
        settle(5);
        tap(activity.findViewById(R.id.rv_menu_app), activity.getString(section));
        // the drawer's slide does not run under Robolectric: it ends here at once
        DrawerLayout drawer = activity.findViewById(R.id.rl_navigation_drawer);
        // Opening and then closing without animation sends the drawer-closed callback at once.
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        settle(10);
    }

    @Test
    public void theSectionDrawerOpensAnotherSection() throws Exception {
        start();
        openSection(R.string.section_settings);
        // The mobile-transfer switch exists only in the settings section.
        assertNotNull(activity.findViewById(R.id.swt_allow_mobile_transfer));
    }

    @Test
    public void aLoadErrorShowsTheErrorPageUntilTheNextPageStarts() throws Exception {
        start();
        // Calls the onReceivedError form that takes an error code, description and URL, with code
        // -2.
        shadowOf(web()).getWebViewClient().onReceivedError(web(), -2, "no network", site + "/x");
        settle(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_error_loading_page).getVisibility());

        // The next page start must hide the error page again.
        shadowOf(web()).getWebViewClient().onPageStarted(web(), site + "/y", null);
        settle(2);
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.fl_error_loading_page).getVisibility());
    }

    @Test
    public void theMenuOpensANewTab() throws Exception {
        start();
        menu("New tab");
        assertEquals(2, count(R.id.tab_thumb_recycler_View));
    }

    @Test
    public void audioOnlyAsksFirstAndAFileCanStillBeDownloadedWithoutConversion() throws Exception {
        start();
        shadowOf(web()).getDownloadListener().onDownloadStart(site + "/film.mp4", "UA", null, "video/mp4", 1234L);
        settle(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cb_only_audio_from_video)).setChecked(true);
        tap(dialog.getWindow().getDecorView(), activity.getString(R.string.download));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.download_without_conversion));
        settle(10);

        // Exactly one download item was handed to the app manager.
        assertEquals(1, TDownloadedApplication.getInstance().getAppManager().getItems().size());
    }

    @Test
    public void anHlsStreamIsHandedToTheDownloadEngineAndListedInTransfers() throws Exception {
        start();
        // A playlist URL with type x-mpegurl and length 0; the server answers it with the
        // one-segment playlist.
        shadowOf(web()).getDownloadListener().onDownloadStart(site + "/live/list.m3u8", "UA", null, "application/x-mpegurl", 0L);
        settle(3);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.download));
        settle(20);

        // HLS downloads are listed by the drive manager, not the app manager used for plain files.
        assertEquals(1, TDownloadedApplication.getInstance().getCloudManager().getDriveManager().getItems().size());
        openSection(R.string.section_transfer);
        View transfer = row(R.id.rv_transfer_files, 0);
        // The name comes from the last path segment, with the dot replaced: list.m3u8 becomes
        // list_m3u8.
        assertEquals("list_m3u8", ((TextView) transfer.findViewById(R.id.tv_name_file)).getText().toString());
        // The row's overflow button must be wired to a click listener.
        assertTrue(transfer.findViewById(R.id.ib_dots).hasOnClickListeners());
    }

    @Test
    public void theWelcomePageOpensOnFirstLaunchEvenWhenTheConfigComesLate() throws Exception {
        config = "{\"welcomeSite\":\"" + site + "/welcome\",\"customJavascriptRules\":[]}";
        // Holds the config back past the whole of start(), so the first launch goes ahead without
        // a welcome site.
        gate = new CountDownLatch(1);
        start();
        assertNotEquals(site + "/welcome", shadowOf(web()).getLastLoadedUrl());

        // Releasing the config 4 s of looper time before the check must still open the welcome
        // page, since this is still the first launch.
        gate.countDown();
        settle(40);
        assertEquals(site + "/welcome", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void theCurrentPageReloadsWhenTheConfigArrives() throws Exception {
        // The config is held back while a page is visited.
        gate = new CountDownLatch(1);
        start();
        visit("/page", "Page");
        // Loaded without onPageStarted, so the app is never told /elsewhere started.
        web().loadUrl(site + "/elsewhere");

        gate.countDown();
        settle(40);
        // When the config lands, the reload goes to /page, the last address reported through
        // onPageStarted, even though /elsewhere was loaded after it.
        assertEquals(site + "/page", shadowOf(web()).getLastLoadedUrl());
    }

    /** A tap through the window at the middle of the view, as a finger gives it. */
    private void tapInWindow(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle of the view in window coordinates; the events go to the activity so they are
        // routed to whatever view is at that spot.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(5);
    }

    /** Draws the window as the screen does: the url bar takes focus once drawn, a drawer moves a step a frame. */
    private void frames(int count) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        // An offscreen bitmap the size of the decor view, drawn into once per frame.
        Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            decor.draw(screen);
            settle(1);
        }
    }

    private int windows() {
        // The popup menu adds a window, so a change in this count shows whether a tap opened it.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().size();
    }

    @Test
    public void theClearButtonTakesTapsWhileTheAddressIsTypedAndTheToolbarButtonsAfterwards() throws Exception {
        start();
        EditText url = ((LocationBar) activity.findViewById(R.id.location_bar)).getUrlBar();
        // One frame is drawn first so the url bar is laid out and can take focus on the tap.
        frames(1);
        tapInWindow(url);
        url.setText("funny cats");
        settle(5);
        int windows = windows();
        // While the address is typed, the clear button sits where toolbar buttons would be; it
        // must empty the bar and open no menu window.
        tapInWindow(activity.findViewById(R.id.delete_button));
        assertEquals("", url.getText().toString());
        assertEquals(windows, windows()); // no menu

        // back leaves the address bar, as the keyboard's back key gives it
        View decor = activity.getWindow().getDecorView();
        // Sent before the IME, as a soft keyboard's back key arrives; focus must leave the url
        // bar.
        decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(5);
        assertFalse(url.hasFocus());
        // Once the address is left, the same area's buttons work again: the menu opens a window
        // and the tab switcher opens the end drawer.
        tapInWindow(activity.findViewById(R.id.menu_button));
        assertEquals(windows + 1, windows());
        tapInWindow(activity.findViewById(R.id.tab_switcher_button));
        // Ten frames give the drawer's step-per-frame slide time to finish opening.
        frames(10);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.rl_navigation_drawer)).isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void theWebViewIsPausedWhileTheAppIsAwayAndResumedOnReturn() throws Exception {
        start();
        WebView page = web();
        // Pausing and stopping the activity must pause the WebView.
        controller.pause().stop();
        settle(3);
        assertTrue(shadowOf(page).wasOnPauseCalled());

        // The resume flag is cleared first, because start-up's resume already set it and would
        // pass the check on its own.
        ReflectionHelpers.setField(Shadow.extract(page), "onResumeCalled", false);
        controller.start().resume();
        settle(3);
        assertTrue(shadowOf(page).wasOnResumeCalled());
    }

    @Test
    public void aHistoryStoreThatCannotBeReadOffersTheSettingsToFixIt() throws Exception {
        start();
        // Overwrites the Realm file with three bytes, so the next history write cannot read the
        // store.
        Files.write(Paths.get(TDownloadedApplication.getInstance().getRealm().getPath()), new byte[] {1, 2, 3});
        visit("/page", "Page");

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        dialog.findViewsWithText(found, activity.getString(R.string.db_corrupted), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // The dialog's fix button must lead to the settings section.
        tap(dialog, activity.getString(R.string.fix));
        assertNotNull(activity.findViewById(R.id.swt_allow_mobile_transfer));
    }
}
