/*
 * Exercises DownloadManager's HLS path with M3u8DownloadTask against a MockWebServer that serves a
 * key and two AES-128-CBC segments. Setup fills content with a pattern and makes the dispatcher
 * encrypt it per segment, using an IV built from the media sequence number. It also registers disk
 * space and a connected Wi-Fi network so the manager will start downloads, and builds the manager
 * with the in-memory MemoryStore and fixed Settings. Tests cover a full download that writes its
 * playlist, failure after key retries, restoring a finished task, and round-tripping status codes.
 */
package it.ixnenex.download;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.reactivex.Completable;
import io.reactivex.Single;
import it.ixnenex.core.TransferManager;
import it.ixnenex.downloader.m3u8parser.MediaPlaylist;
import it.ixnenex.downloader.m3u8parser.PlaylistParser;
import it.ixnenex.transfer.DownloadManager;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** HLS downloads through the cloud/HLS download manager, as the browser starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HlsDownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * The 16 bytes form an AES-128 key; the dispatcher encrypts with the same array the restore
     * test passes to the manager.
     */
    private final byte[] key = "0123456789abcdef".getBytes();
    private final byte[] content = new byte[5000];
    /**
     * The list is synchronized because saveProgress can be called from the manager's worker
     * threads while the test reads it.
     */
    private final List<Integer> savedStates = Collections.synchronizedList(new ArrayList<>());
    private DownloadManager manager;

    /** Keeps the states the manager saves; a restart reads the last one back. */
    private class MemoryStore implements TransferManager.TaskStore<DownloadTask> {
        @Override
        public Completable saveProgress(DownloadTask task) {
            // Every saved state is recorded; the other store methods do nothing, and loadTasks
            // always starts with an empty list.
            savedStates.add(task.getState());
            return Completable.complete();
        }

        @Override
        public Completable saveFailure(DownloadTask task) {
            return Completable.complete();
        }

        @Override
        public Completable insertTask(DownloadTask item) {
            return Completable.complete();
        }

        @Override
        public Single<List<DownloadTask>> loadTasks() {
            return Single.just(new ArrayList<>());
        }
    }

    private static class Settings implements TransferManager.TransferSettings {
        @Override
        public Single<Integer> observeConcurrentLimit() {
            // A limit of 3 with mobile data allowed means neither setting holds back a download in
            // these tests.
            return Single.just(3);
        }

        @Override
        public Single<Boolean> observeAllowMobileData() {
            return Single.just(true);
        }

        @Override
        public Completable setConcurrentLimit(int limit) {
            return Completable.complete();
        }

        @Override
        public Completable setAllowMobileData(boolean limit) {
            return Completable.complete();
        }
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    String path = request.getPath();
                    // Only the key request is matched by suffix; every other path is treated as a
                    // segment.
                    if (path.endsWith("key.bin")) {
                        return new MockResponse().setBody(new Buffer().write(key));
                    }
                    // no IV attribute: each segment's IV is its media sequence number (7, 8)
                    int sequence = path.endsWith("seg0.ts") ? 7 : 8;
                    byte[] iv = new byte[16];
                    iv[15] = (byte) sequence;
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                    // PKCS5 padding rounds the 5000 bytes up to whole 16-byte blocks, so each
                    // segment body is 5008 bytes.
                    return new MockResponse().setBody(new Buffer().write(cipher.doFinal(content)));
                } catch (Exception e) {
                    // Any failure while encrypting is answered with 500 rather than thrown on the
                    // server thread.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Without registered stats Robolectric reports no space; this registers 1,048,576 blocks
        // for the test folder, all of them free and available.
        ShadowStatFs.registerStats(folder.getRoot(), 1 << 20, 1 << 20, 1 << 20);
        // a connected Wi-Fi network, as a device reports it
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network reports itself connected as TYPE_WIFI, so any network check in the
        // manager sees a usable Wi-Fi link.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // MemoryStore records saved states into savedStates, and Settings supplies the fixed
        // limits.
        manager = new DownloadManager(RuntimeEnvironment.application, null, new MemoryStore(), new Settings());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private MediaPlaylist playlist() throws Exception {
        // The playlist has media sequence 7, two segments and a key with no IV attribute, so each
        // segment's IV must come from its sequence number; the URIs are relative.
        String body = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n";
        // Parsing against the index URL makes key.bin and segN.ts resolve under /hls/ on this
        // server.
        return (MediaPlaylist) new PlaylistParser().parse(Uri.parse(server.url("/hls/index.m3u8").toString()),
                new ByteArrayInputStream(body.getBytes()));
    }

    @Test
    public void downloadsAnEncryptedStreamWithoutIvAndWritesItsPlaylist() throws Exception {
        File out = folder.newFolder("Amerigo");
        File segments = folder.newFolder(".m3u8Playlists");
        CountDownLatch started = new CountDownLatch(1);
        AtomicInteger starts = new AtomicInteger();
        List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        // The starter callback counts its calls, and the test later requires exactly one.
        M3u8DownloadTask task = manager.createM3u8CloudItem(new OkHttpClient(), playlist(), out.getPath(),
                segments.getPath(), server.url("/hls").toString(), "clip.mpv", t -> {
                    starts.incrementAndGet();
                    started.countDown();
                });
        // Every state the task emits is recorded so the test can check the intermediate states,
        // not just the final one.
        task.observeProgress().subscribe(t -> states.add(((M3u8DownloadTask) t).getState()));

        // The test requires addItem to resolve to true.
        assertTrue((Boolean) manager.addItem(task).blockingGet());
        assertTrue("starter not reached", started.await(20, TimeUnit.SECONDS));
        // The starter can fire before the files are checked, so this short wait lets the segment
        // and playlist writes settle before the asserts.
        Thread.sleep(500);

        // Segments are stored in a folder named by task.getUrl() and named by their index (0.ts,
        // 1.ts), not their sequence numbers; the playlist file uses the same name with .m3u8.
        File dir = new File(segments, task.getUrl());
        // Equal bytes prove each segment was decrypted with its own IV, 7 for the first and 8 for
        // the second.
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "0.ts").toPath()));
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "1.ts").toPath()));
        assertTrue(new File(dir, task.getUrl() + ".m3u8").exists());
        assertEquals(1, starts.get());
        assertEquals(1005, task.getState());
        // while the segments download the task reports running, never stopped
        assertFalse(states.contains(1002));
        assertTrue(states.contains(1003));
    }

    @Test
    public void failsAfterThreeRetriesOfTheKey() throws Exception {
        AtomicInteger keyRequests = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                keyRequests.incrementAndGet();
                // Every request, the key included, is dropped as soon as the connection opens.
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
            }
        });
        CountDownLatch failed = new CountDownLatch(1);
        // Connection retries are turned off in OkHttp, so each failed key request counts once and
        // only the task's own retries add to the total.
        M3u8DownloadTask task = manager.createM3u8CloudItem(new OkHttpClient.Builder().retryOnConnectionFailure(false).build(),
                playlist(), "out", folder.getRoot().getPath(), "base", "clip.mpv", t -> { });
        task.observeProgress().subscribe(t -> {
            if (((M3u8DownloadTask) t).getState() == 1006) {
                failed.countDown();
            }
        });

        manager.addItem(task).blockingGet();

        assertTrue(failed.await(20, TimeUnit.SECONDS));
        // Four requests are the first attempt plus three retries, after which the task reports
        // 1006.
        assertEquals(4, keyRequests.get());
    }

    @Test
    public void aFinishedStreamStaysFinishedAfterARestart() throws Exception {
        M3u8DownloadTask task = manager.createM3u8CloudItem(new OkHttpClient(), playlist(), "out", "dir",
                "base", "clip.mpv", t -> { });
        // Internal state 5 corresponds to the finished public state 1005.
        task.setInternalState(5);

        // The restore gets the finished task's state together with its playlist, segments and key;
        // the result must still read 1005 and not drop back to a running or stopped state.
        DownloadTask restored = manager.restoreM3u8Item("dir", "clip.mpv", task.getUrl(), false, true, false,
                null, null, 0, null, 0, false, null, "out", task.getPlaylist(), key, "base",
                task.getSegments(), task.getState(), t -> { }, new OkHttpClient(), 0);

        assertEquals(1005, restored.getState());
    }

    @Test
    public void everyStatusCodeRestoresToItself() {
        M3u8DownloadTask task = new M3u8DownloadTask(new OkHttpClient(), t -> { });
        // setStatus followed by getState must return the same code for every listed value.
        for (int code : new int[]{1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1010, 1011, 1012, 1013}) {
            task.setStatus(code);
            assertEquals(code, task.getState());
        }
    }
}
