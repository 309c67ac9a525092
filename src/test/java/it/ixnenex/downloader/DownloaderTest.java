/*
 * Tests the download engine (OkUrlDownloader, MultipleDownloader and PlaylistLoader) against a
 * MockWebServer. Its default dispatcher, serve(), returns a fixed 10,000-byte file with
 * Content-Disposition, Content-Type and Last-Modified headers, and honours Range headers unless
 * rangeSupport is false. Every Range header it receives is recorded in ranges, so tests can check
 * exactly which requests the engine made. download() runs a request on a single-thread executor
 * and blocks on a Recorder until it completes or fails. The playlist and HLS tests swap in their
 * own dispatchers.
 */
package it.ixnenex.downloader;

import android.app.Application;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import it.ixnenex.downloader.m3u8parser.MasterPlaylist;
import it.ixnenex.downloader.m3u8parser.MediaPlaylist;
import it.ixnenex.downloader.m3u8parser.ParserState;
import it.ixnenex.downloader.m3u8parser.Playlist;
import it.ixnenex.downloader.m3u8parser.PlaylistLoader;
import it.ixnenex.downloader.segmented.MultipleDownloader;
import it.ixnenex.downloader.segmented.OkUrlDownloader;
import okhttp3.OkHttpClient;
import okhttp3.internal.http.HttpDate;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The download engine against a local HTTP server: plain, resumed, segmented and HLS downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloaderTest {

    /**
     * Resume states are built from this value, so the server's validator matches them until a test
     * changes lastModified.
     */
    private static final String LAST_MODIFIED = "Mon, 07 Dec 2026 10:00:00 GMT";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Segmented downloads make requests on several threads, so serve() adds to this list only
     * while holding its lock.
     */
    private final List<String> ranges = new ArrayList<>();
    private byte[] content;
    /**
     * Tests change these two fields before starting a download to make the server ignore ranges or
     * report a changed resource.
     */
    private boolean rangeSupport = true;
    private String lastModified = LAST_MODIFIED;

    @Before
    public void setUp() throws Exception {
        content = new byte[10000];
        for (int i = 0; i < content.length; i++) {
            // Multiplying by 31 and wrapping at 256 makes bytes at different offsets differ, so
            // data written at the wrong position fails the comparison.
            content[i] = (byte) (i * 31);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return serve(request);
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // the test folder's volume has room for the downloads (Robolectric reports no space by default)
        ShadowStatFs.registerStats(folder.getRoot(), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A file with Range support (answers 206 with Content-Range) and validators. */
    private MockResponse serve(RecordedRequest request) {
        // This 404 carries no headers or body.
        if (request.getPath().startsWith("/missing")) {
            return new MockResponse().setResponseCode(404);
        }
        MockResponse response = new MockResponse()
                .setHeader("Content-Disposition", "attachment; filename=\"clip.mp4\"")
                .setHeader("Content-Type", "video/mp4")
                .setHeader("Last-Modified", lastModified);
        String range = request.getHeader("Range");
        synchronized (ranges) {
            // A request without a Range header records null, which ranges.containsAll and equality
            // checks also see.
            ranges.add(range);
        }
        // When ranges are off, the full body is sent with status 200 even if a Range header was
        // given.
        if (range == null || !rangeSupport) {
            return response.setBody(new Buffer().write(content));
        }
        // For "bytes=4000-", split drops the empty trailing part, leaving one bound, so the end
        // becomes the last index, 9999.
        String[] bounds = range.substring("bytes=".length()).split("-");
        int start = Integer.parseInt(bounds[0]);
        int end = bounds.length > 1 ? Integer.parseInt(bounds[1]) : content.length - 1;
        // The end in the range is inclusive, hence end + 1 in copyOfRange: "bytes=3333-6665"
        // returns 3333 bytes.
        return response.setResponseCode(206)
                .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + content.length)
                .setBody(new Buffer().write(Arrays.copyOfRange(content, start, end + 1)));
    }

    /** Records the listener calls that the download's users act on. */
    private static class Recorder implements DownloadListener2 {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String fileName;
        volatile Exception error;
        volatile boolean completed;

        @Override
        public void onStarted(DownloadTask task) {
        }

        @Override
        public void onConnected(DownloadTask task, int index, long duration, boolean resumable, String mime,
                                Date lastModified, String etag) {
            // The fileName field keeps the value onConnected receives as mime, and the first test
            // expects it to equal the Content-Disposition name.
            fileName = mime;
        }

        @Override
        public void onProgress(DownloadTask task, long written, long totalSize) {
        }

        @Override
        public void onError(DownloadTask task, Exception error) {
            this.error = error;
            // Both onError and onCompleted count down the same latch, so await returns on either
            // outcome; only error tells them apart.
            done.countDown();
        }

        @Override
        public void onCompleted(DownloadTask task) {
            completed = true;
            done.countDown();
        }

        Recorder await() throws InterruptedException {
            // The 20-second limit turns a download that hangs into a test failure instead of a
            // stuck run.
            assertTrue("download did not end", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    private DownloadRequest.Builder request(String path, File file, int connections) {
        return new DownloadRequest.Builder()
                .setUrlString(server.url(path).toString())
                .setDestination(new FileDestination(file, "_part"))
                .setConnections(connections);
    }

    private Recorder download(DownloadRequest request) throws InterruptedException {
        Recorder recorder = new Recorder();
        // The download runs on its own executor while the calling thread blocks in await.
        new OkUrlDownloader(client, Executors.newSingleThreadExecutor()).download(request, recorder);
        return recorder.await();
    }

    @Test
    public void downloadsAFileWithTheServersName() throws Exception {
        File file = new File(folder.getRoot(), "out.bin");

        Recorder recorder = download(request("/video", file, 1).build());

        assertNull(recorder.error);
        assertEquals("clip.mp4", recorder.fileName);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void resumesAStoppedDownloadWithARangeRequest() throws Exception {
        File file = new File(folder.getRoot(), "out.bin");
        // The first 4000 bytes are already on disk, as a stopped download would leave them.
        Files.write(file.toPath(), Arrays.copyOf(content, 4000));

        Recorder recorder = download(request("/video", file, 1)
                .setResumeState(HttpDate.parse(LAST_MODIFIED), null, content.length, false).build());

        assertTrue(recorder.completed);
        // Exactly one request is made, and it asks only for the missing tail starting at byte
        // 4000.
        assertEquals(Arrays.asList("bytes=4000-"), ranges);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void finishingADownloadOfOnePartKeepsItsFile() throws Exception {
        File file = new File(folder.getRoot(), "out.bin");
        // The whole file is already written, and the resume state below passes true where the
        // previous test passed false.
        Files.write(file.toPath(), content);

        Recorder recorder = download(request("/video", file, 1)
                .setResumeState(HttpDate.parse(LAST_MODIFIED), null, content.length, true).build());

        assertTrue(recorder.completed);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadsInSegmentsAndMergesThem() throws Exception {
        File file = new File(folder.getRoot(), "out.bin");

        Recorder recorder = download(request("/video", file, 3).build());

        assertTrue(recorder.completed);
        // The order varies with thread timing, so only membership is checked. "bytes=0-1" is an
        // extra small request, and 10000 split three ways gives 3333-byte ranges with the last one
        // getting 3334.
        assertTrue(ranges.containsAll(Arrays.asList("bytes=0-1", "bytes=0-3332", "bytes=3333-6665", "bytes=6666-9999")));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failsToResumeWhenTheServerIgnoresRanges() throws Exception {
        // The server now answers every request with the full body and 200.
        rangeSupport = false;
        // A resume with three connections cannot continue on a server that ignores Range, so it
        // must fail with CannotResumeException.
        Recorder recorder = download(request("/video", new File(folder.getRoot(), "out.bin"), 3)
                .setResumeState(HttpDate.parse(LAST_MODIFIED), null, content.length, false).build());

        assertTrue(recorder.error instanceof CannotResumeException);
    }

    @Test
    public void failsToResumeWhenTheResourceChanged() throws Exception {
        File file = new File(folder.getRoot(), "out.bin");
        Files.write(file.toPath(), Arrays.copyOf(content, 4000));
        // The server's Last-Modified no longer matches the resume state's date, so the resume must
        // fail with ResourceChangedException.
        lastModified = "Tue, 08 Dec 2026 10:00:00 GMT";

        Recorder recorder = download(request("/video", file, 1)
                .setResumeState(HttpDate.parse(LAST_MODIFIED), null, content.length, false).build());

        assertTrue(recorder.error instanceof ResourceChangedException);
    }

    @Test
    public void reportsAnUnsuccessfulStatus() throws Exception {
        Recorder recorder = download(request("/missing", new File(folder.getRoot(), "out.bin"), 1).build());

        assertTrue(recorder.error instanceof UnsuccessfulStatusCodeException);
        // The error's message is the status code as text.
        assertEquals("404", recorder.error.getMessage());
    }

    private Playlist load(String body) throws InterruptedException {
        // Every path now gets the same playlist body, whatever URL the loader requests.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(body);
            }
        });
        // A one-element array lets the anonymous listener hand the playlist back; it stays null on
        // a load error, because that path counts down without setting it.
        Playlist[] loaded = new Playlist[1];
        CountDownLatch latch = new CountDownLatch(1);
        new PlaylistLoader(client, new PlaylistLoader.Listener() {
            @Override
            public void onPlaylistLoaded(String url, Playlist playlist) {
                loaded[0] = playlist;
                latch.countDown();
            }

            @Override
            public void onLoadError(String url, Throwable e) {
                latch.countDown();
            }
        }).load(server.url("/hls/index.m3u8").toString());
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        return loaded[0];
    }

    @Test
    public void downloadsAnHlsStreamWithAes128Segments() throws Exception {
        MasterPlaylist master = (MasterPlaylist) load("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e\"\n"
                + "low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\n"
                + "high/index.m3u8\n");
        // Variants keep playlist order, keep their URL relative as written, and take their height
        // from RESOLUTION.
        assertEquals(2, master.variants.size());
        assertEquals("high/index.m3u8", master.variants.get(1).url);
        assertEquals(720, master.variants.get(1).format.height);

        MediaPlaylist media = (MediaPlaylist) load("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:9.5,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n");
        assertEquals(2, media.entries.size());
        // A duration of 9.5 seconds is stored in microseconds as 9,500,000.
        assertEquals(9500000, media.entries.get(0).durationUs);
        assertTrue(media.entries.get(0).encrypted);
        assertEquals("key.bin", media.entries.get(0).keyUri);
        // With no IV attribute, the parser records the media sequence 7 as the hex string "0x7".
        assertEquals("0x7", media.entries.get(0).iv);
        assertTrue(media.hasEndTag);

        // The segments are AES-128 encrypted with the key and the IV (media sequence 7) the playlist names.
        byte[] key = "0123456789abcdef".getBytes("US-ASCII");
        byte[] iv = new byte[16];
        // The last byte of the IV carries 7, matching the "0x7" the parser reported for the first
        // segment.
        iv[15] = 7;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(content);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // This dispatcher ignores the path, so both segments get the same ciphertext, and
                // both decrypt with the same IV.
                return new MockResponse().setHeader("Last-Modified", LAST_MODIFIED).setBody(new Buffer().write(encrypted));
            }
        });
        List<DownloadRequest> requests = new ArrayList<>();
        List<ParserState> states = new ArrayList<>();
        for (int i = 0; i < media.entries.size(); i++) {
            File segment = new File(folder.getRoot(), i + ".ts");
            requests.add(new DownloadRequest.Builder()
                    .setUrl(server.url("/hls/").resolve(media.entries.get(i).url))
                    .setDestination(new SegmentedFileDestination(segment, "", key, iv)).build());
            // Each request gets its own ParserState, in the same order, so states.get(i) belongs
            // to segment i.
            states.add(new ParserState());
        }
        CountDownLatch latch = new CountDownLatch(1);
        boolean[] completed = new boolean[1];
        new MultipleDownloader(true, key, iv).createTask(client, new DownloadPlan(requests, states),
                new TaskFactory.PlaylistTaskListener() {
                    @Override
                    public void onStarted(Cancelable task) {
                    }

                    @Override
                    public void onPlaylistParsed(Cancelable task, int duration, List<ParserState> parserState) {
                    }

                    @Override
                    public void onCompleted(Cancelable task) {
                        completed[0] = true;
                        latch.countDown();
                    }

                    @Override
                    public void onError(Cancelable task, Exception e) {
                        latch.countDown();
                    }
                });
        // Error also counts down the latch, so success is checked separately through completed[0].
        assertTrue(latch.await(20, TimeUnit.SECONDS));

        assertTrue(completed[0]);
        for (int i = 0; i < requests.size(); i++) {
            assertArrayEquals(content, Files.readAllBytes(new File(folder.getRoot(), i + ".ts").toPath()));
            // Each segment's ParserState must end at value 2 once its file has been written.
            assertEquals(2, states.get(i).getValue());
        }
    }
}
