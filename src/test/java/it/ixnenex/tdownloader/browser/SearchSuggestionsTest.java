/*
 * Checks that GoogleSuggestProvider, pointed at a local HTTP server, returns the expected
 * suggestions for a typed query. The server starts once for the class and sends a fixed JSON
 * reply. Its address is set both as the browser.google system property and as the googleUrl
 * preference that the provider is built from. The test waits on a latch until the asynchronous
 * callback delivers the list.
 */
package it.ixnenex.tdownloader.browser;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import it.ixnenex.tdownloader.model.OmniboxSuggestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Suggestions from the suggest server (a local one here) while a query is typed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchSuggestionsTest {
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below. Backlog 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/complete/search", exchange -> {
            // The reply is a JSON array: the echoed query "cat", then four terms, one of which
            // equals the query.
            byte[] body = "[\"cat\",[\"cat\",\"cats\",\"cat videos\",\"cat food\"]]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no body, so any path other than the suggest
            // endpoint fails at once.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("browser.google", base);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private GoogleSuggestProvider provider() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("search", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the provider built on the next line already sees the
        // local base URL.
        preferences.edit().putString("googleUrl", base).commit();
        return new GoogleSuggestProvider(preferences);
    }

    @Test
    public void theServerSuggestsAtMostThreeTermsOtherThanTheQuery() throws Exception {
        List<OmniboxSuggestion> found = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        provider().fetchSuggestions("cat", (sender, query, suggestions) -> {
            found.addAll(suggestions);
            done.countDown();
        });

        // await returns false after 10 seconds, so a callback that never arrives fails the test
        // instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Of the four terms, only "cats" and "cat videos" are expected back, in server order. The
        // query itself and "cat food" are both absent.
        assertEquals(2, found.size());
        assertEquals("cats", found.get(0).getDisplayText());
        assertEquals("cat videos", found.get(1).getDisplayText());
        // A suggestion's URL carries its term as the q parameter of base + "/search?".
        assertEquals("cats", Uri.parse(found.get(0).getUrl()).getQueryParameter("q"));
        assertTrue(found.get(0).getUrl().startsWith(base + "/search?"));
    }
}
