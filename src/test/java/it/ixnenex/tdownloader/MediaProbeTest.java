/*
 * A JDK HttpServer on a free loopback port serves /clip.mp4 while MediaUrlDetector's item stream
 * is observed. The test then asks the detector to check that URL with a Cookie header. The handler
 * records the cookie it receives and answers with headers only. The test waits for one MediaItem
 * and checks that its url, mime type and size match what the server sent.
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
        // This is a thread-safe list because the handler writes on the server's thread while the
        // test thread reads.
        List<String> cookies = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            // String.valueOf turns a missing header into "null", so a missing cookie fails the
            // final comparison instead of throwing.
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.getResponseHeaders().set("Content-Length", "4321");
            // A length of -1 sends no body, so the size can come only from the Content-Length
            // header.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cookie", "session=1");
            // Subscribing before checkUrl means an item emitted during the check is not missed.
            TestObserver<MediaUrlDetector.MediaItem> found = MediaUrlDetector.getInstance().getItemStream().test();

            MediaUrlDetector.getInstance().checkUrl(url, headers);

            // awaitCount gives up after its default timeout, and get(0) then fails if nothing
            // arrived.
            found.awaitCount(1);
            assertEquals(url, found.values().get(0).getUrl());
            assertEquals("video/mp4", found.values().get(0).getMimeType());
            assertEquals("4321", found.values().get(0).getSize());
            assertEquals("session=1", cookies.get(0));
        } finally {
            // The server is stopped in finally so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
