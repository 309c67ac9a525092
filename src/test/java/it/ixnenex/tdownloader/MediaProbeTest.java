/*
 * Checks MediaUrlDetector, a singleton whose checkUrl probes a URL and emits a MediaItem on
 * getItemStream, against a com.sun HttpServer bound to a free local port. In the first test the
 * server answers with media headers and records the Cookie header it received. In the second it
 * refuses HEAD, so each item must come from a ranged GET. Each test subscribes before calling
 * checkUrl, waits with awaitCount and stops the server in finally.
 */
package it.ixnenex.tdownloader;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;

/**
 * Media found by probing the page's requests (a local server here): the probe carries the page's
 * cookie and a media answer is reported with its type and size.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaProbeTest {

    @Test
    public void aProbedMediaUrlIsReportedAndThePageCookieIsSent() throws Exception {
        // The handler runs on the server's own thread, so the cookies it records go into a
        // thread-safe list.
        List<String> cookies = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            // String.valueOf turns a missing header into "null", so the assertion fails with a
            // readable value.
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.getResponseHeaders().set("Content-Length", "4321");
            // A length of -1 sends no body. The size of 4321 can only come from the Content-Length
            // header set above.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cookie", "session=1");
            // Subscribing before checkUrl means the emitted item cannot be missed.
            TestObserver<MediaUrlDetector.MediaItem> found = MediaUrlDetector.getInstance().getItemStream().test();

            MediaUrlDetector.getInstance().checkUrl(url, headers);

            found.awaitCount(1);
            assertEquals(url, found.values().get(0).getUrl());
            assertEquals("video/mp4", found.values().get(0).getMimeType());
            assertEquals("4321", found.values().get(0).getSize());
            assertEquals("session=1", cookies.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void mediaFoundThroughARangedRequestIsReportedWithTheFileSize() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // HEAD is answered with 405, so the probe has to fall back to a GET.
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                // Only two bytes are sent; the total after the slash is what must be reported as
                // the size: 5000 for a.mp4 and 6000 for b.mp4.
                exchange.getResponseHeaders().set("Content-Range", "bytes 0-1/" + (exchange.getRequestURI().getPath().equals("/a.mp4") ? 5000 : 6000));
                exchange.sendResponseHeaders(206, 2);
                exchange.getResponseBody().write(new byte[2]);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The detector instance is shared with the other test in the same JVM, so reset is
            // called before subscribing.
            MediaUrlDetector.getInstance().reset();
            TestObserver<MediaUrlDetector.MediaItem> found = MediaUrlDetector.getInstance().getItemStream().test();

            MediaUrlDetector.getInstance().checkUrl(base + "/a.mp4", new HashMap<>());
            // Waiting for the first item before probing b.mp4 fixes the order, so index 0 is a.mp4
            // and index 1 is b.mp4.
            found.awaitCount(1);
            MediaUrlDetector.getInstance().checkUrl(base + "/b.mp4", new HashMap<>());
            found.awaitCount(2);

            assertEquals(2, found.values().size());
            assertEquals("5000", found.values().get(0).getSize());
            assertEquals("6000", found.values().get(1).getSize());
        } finally {
            server.stop(0);
        }
    }
}
