/*
 * Robolectric tests drive the application's own download managers against a MockWebServer. The
 * server serves the same 8000-byte pattern for every non-HLS path. The failures, slow and late
 * fields change how it answers, and the dispatcher thread reads them while a test runs. Each test
 * queues a task, then polls FileMetadataArchiveDao while advancing the main looper until the
 * finished file appears. The stored bytes are then compared with the pattern. setUp must wait for
 * the application to build its managers before any test can take the DownloadManager.
 */
package it.ixnenex.tdownloader.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import it.ixnenex.download.M3u8DownloadTask;
import it.ixnenex.downloader.m3u8parser.MediaPlaylist;
import it.ixnenex.downloader.m3u8parser.Playlist;
import it.ixnenex.downloader.m3u8parser.PlaylistLoader;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.model.BrowserDownloadItem;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.services.ServiceForeGroundHolderTransferOperation;
import it.ixnenex.tdownloader.transferfiles.ClearStoresTask;
import it.ixnenex.tdownloader.transferfiles.TransferFilesPresenter;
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
import static org.junit.Assert.assertNotNull;

/** A browser download as BrowserViewController starts it: queue, download, finish into the archive. */
@RunWith(RobolectricTestRunner.class)
public class BrowserDownloadTest {

    /**
     * A fresh root for each test. Its statistics are registered with ShadowStatFs in setUp.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new server per test, started on a random loopback port in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled with (byte) (i * 13): index 20 gives 260, stored as 4. The bytes vary, so a shifted
     * or truncated file fails assertArrayEquals.
     */
    private final byte[] content = new byte[8000];
    private DownloadManager manager;
    /** Responses that break off inside the body, before the file is served whole. */
    private int failures;
    /**
     * Throttles the body to 500 bytes per 100 ms, so the 8000 bytes take about 1.6 s. A 600 ms
     * sleep therefore lands mid-transfer.
     */
    private boolean slow;
    /** The server answers a second late. */
    private boolean late;
    /**
     * Final folder for downloads. Its ".Downloads" child is the working folder passed to
     * createDownload.
     */
    private File amerigo;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 13);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/hls/index.m3u8")) {
                    // A one-segment media playlist: seg0.ts lasting 10 seconds, closed by
                    // EXT-X-ENDLIST.
                    return new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXT-X-ENDLIST\n");
                }
                if (request.getPath().equals("/hls/seg0.ts")) {
                    // The segment always comes back whole, whatever the flags say.
                    return new MockResponse().setBody(new Buffer().write(content));
                }
                MockResponse broken = new MockResponse().setBody(new Buffer().write(content))
                        .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                // Post-decrement: with failures = 2, requests one and two break and the third is
                // served. The counter then keeps going negative, so every later request is served.
                if (failures-- > 0) {
                    return broken;
                }
                MockResponse response = new MockResponse().setHeader("Content-Type", "video/mp4")
                        .setHeader("Last-Modified", "Mon, 07 Dec 2026 10:00:00 GMT");
                if (slow) {
                    response.throttleBody(500, 100, TimeUnit.MILLISECONDS);
                }
                if (late) {
                    response.setHeadersDelay(1, TimeUnit.SECONDS);
                }
                String range = request.getHeader("Range");
                if (range == null) {
                    return response.setBody(new Buffer().write(content));
                }
                // Only the start offset is read. "bytes=3000-" gives start 3000, Content-Range
                // "bytes 3000-7999/8000" and a 5000-byte body, always running to the end.
                int start = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
                return response.setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + (content.length - 1) + "/" + content.length)
                        .setBody(new Buffer().write(java.util.Arrays.copyOfRange(content, start, content.length)));
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        amerigo = folder.newFolder("Amerigo");
        // Any StatFs query on the folder root reports 1 << 20 (1048576) total, free and available
        // blocks.
        ShadowStatFs.registerStats(folder.getRoot(), 1 << 20, 1 << 20, 1 << 20);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance leaves the type name unset, so it is written by reflection
        // to make getTypeName return "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // the application builds its managers in the background
        for (int i = 0; i < 200 && TDownloadedApplication.getInstance().getTaskManager() == null; i++) {
            // Polls for up to 10 s (200 × 50 ms).
            Thread.sleep(50);
        }
        // Only getTaskManager is polled, so this gives the rest of the background setup a moment
        // before getAppManager is read.
        Thread.sleep(200);
        manager = TDownloadedApplication.getInstance().getAppManager();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private BrowserDownloadTask download(String name) {
        BrowserDownloadItem item = new BrowserDownloadItem();
        item.setUuid(String.valueOf(UUID.randomUUID()));
        item.setUrl(server.url("/clip.mp4").toString());
        item.setNameFile(name);
        item.setMimetype("video/mp4");
        item.setExtension("mp4");
        item.setFinalPath(amerigo.getPath());
        item.setConvertToAudioOnEndDownload(false);
        // The file is downloaded into ".Downloads" under amerigo and ends up in amerigo, the
        // item's final path.
        BrowserDownloadTask task = manager.createDownload(name, item, new File(amerigo, ".Downloads"), 1);
        task.observeProgress().subscribe(ConsumerHelper.getInstanceFor(RuntimeEnvironment.application).consumer());
        // blockingGet returns only once the task has been added, so callers can check its state
        // right away.
        manager.addItem(task).blockingGet();
        return task;
    }

    private FileMetadataArchive archived(String name) throws InterruptedException {
        FileMetadataArchive entry = null;
        // Up to 400 rounds. Each round sleeps 50 ms of real time and advances the Android clock by
        // 100 ms. The entry is looked up by name in folder "/".
        for (int i = 0; i < 400 && entry == null; i++) {
            Thread.sleep(50);
            // the retry delays run on the Android clock
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            entry = FileMetadataArchiveDao.getInstance().findByNameAndFolder(name, "/");
        }
        assertNotNull("not archived: " + name, entry);
        return entry;
    }

    @Test
    public void downloadsIntoTheArchiveUnderAUniqueName() throws Exception {
        download("clip");
        FileMetadataArchive first = archived("clip");
        download("clip");
        // The same name again is archived as "clip[1]", and both files must hold the full content.
        FileMetadataArchive second = archived("clip[1]");

        assertArrayEquals(content, Files.readAllBytes(new File(first.getPathFile()).toPath()));
        assertArrayEquals(content, Files.readAllBytes(new File(second.getPathFile()).toPath()));
    }

    @Test
    public void aDownloadStoppedByARestartIsResumedAndFinished() throws Exception {
        BrowserDownloadItem item = new BrowserDownloadItem();
        item.setUuid(String.valueOf(UUID.randomUUID()));
        item.setUrl(server.url("/clip.mp4").toString());
        item.setNameFile("resumed");
        item.setMimetype("video/mp4");
        item.setExtension("mp4");
        item.setFinalPath(amerigo.getPath());
        item.setConvertToAudioOnEndDownload(false);
        // The task is created but never passed to addItem, so this manager never runs it.
        BrowserDownloadTask task = manager.createDownload("resumed", item, new File(amerigo, ".Downloads"), 1);
        BrowserTaskManager store = BrowserTaskManager.getInstance(RuntimeEnvironment.application);
        // stored while running, then the process ended
        store.insertTask(task).blockingAwait();
        // Stores state code 3 after insertion, so the record looks unfinished when it is read
        // back.
        task.setStateCode(3);
        store.saveProgress(task).blockingAwait();

        // A second DownloadManager over the same store, with RESTART_ALL, loads the record. The
        // test passes only if the loaded task runs to the archive.
        new DownloadManager(RuntimeEnvironment.application, store, BrowserPreferences.getInstance(RuntimeEnvironment.application),
                it.ixnenex.core.TransferManager.NetworkChangePolicy.RESTART_ALL).loadTasks();

        assertArrayEquals(content, Files.readAllBytes(new File(archived("resumed").getPathFile()).toPath()));
    }

    @Test
    public void retriesABrokenTransferAndFinishesIt() throws Exception {
        failures = 2;
        download("retried");

        assertArrayEquals(content, Files.readAllBytes(new File(archived("retried").getPathFile()).toPath()));
        // Two broken responses plus one full one: three requests, so every attempt makes exactly
        // one request.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void givesUpAfterThreeRetries() throws Exception {
        failures = 10;
        BrowserDownloadTask task = download("broken");
        // failures = 10 outlasts every attempt. The loop waits up to 200 rounds for a fifth
        // request, which must never come, advancing the looper 200 ms each round so retry delays
        // pass.
        for (int i = 0; i < 200 && server.getRequestCount() < 5; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }

        // The first request plus three retries.
        assertEquals(4, server.getRequestCount());
        assertEquals(1002, task.getState());
        assertEquals("HTTP_EXCEPTION", task.getName());
    }

    @Test
    public void pausesAndResumesADownload() throws Exception {
        slow = true;
        BrowserDownloadTask task = download("paused");
        Thread.sleep(600);
        manager.pauseItem(task);
        // The state is checked right after pauseItem returns, while the body is still throttled.
        assertEquals(1004, task.getState());

        slow = false;
        // With the throttle off, the resumed request can carry a Range. The dispatcher then serves
        // the remainder, and the assembled file must equal the whole pattern.
        manager.resumeItem(task);

        assertArrayEquals(content, Files.readAllBytes(new File(archived("paused").getPathFile()).toPath()));
    }

    @Test
    public void stopAllPausesADownloadWhoseServerHasNotAnsweredYet() throws Exception {
        late = true;
        BrowserDownloadTask task = download("stopped");
        // Headers are held back for 1 s, so the task is still at 1001 when the stop is issued.
        assertEquals(1001, task.getState());
        it.ixnenex.transfer.DownloadManager cloud = TDownloadedApplication.getInstance().getCloudManager().getDriveManager();
        // the Download tab's toolbar stop
        new TransferFilesPresenter(manager, cloud, null, null, new ClearStoresTask(manager, cloud), null, null).stopTransfers();
        Thread.sleep(2000);

        // After 2 s the headers have arrived, yet the task must remain at 1004.
        assertEquals(1004, task.getState());
    }

    @Test
    public void aRemovedDownloadLeavesNoRecordAndNoFile() throws Exception {
        slow = true;
        BrowserDownloadTask task = download("removed");
        Thread.sleep(600);
        manager.removeItem(task);
        Thread.sleep(500);

        assertEquals(1008, task.getState());
        // The partial file is removed, and the store keeps no record with the task's UUID.
        assertFalse(task.getDestinationFile().exists());
        for (DownloadTask t : BrowserTaskManager.getInstance(RuntimeEnvironment.application).loadTasks().blockingGet()) {
            assertFalse(t.getUuid().equals(task.getUuid()));
        }
    }

    @Test
    public void theTransferServiceRunsWhileADownloadRuns() throws Exception {
        download("served");
        archived("served");
        Thread.sleep(300);

        List<String> actions = new java.util.ArrayList<>();
        // Drains every recorded service start. Each must target
        // ServiceForeGroundHolderTransferOperation.
        for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.application).getNextStartedService()) != null; ) {
            assertEquals(ServiceForeGroundHolderTransferOperation.class.getName(), started.getComponent().getClassName());
            actions.add(String.valueOf(started.getAction()));
        }
        // String.valueOf turns the first start's null action into "null". The last start must
        // carry "stop_service".
        assertEquals("null", actions.get(0));
        assertEquals("stop_service", actions.get(actions.size() - 1));
    }

    @Test
    public void downloadsAStreamIntoTheArchive() throws Exception {
        // A one-slot array lets the anonymous listener hand the parsed playlist back to the test
        // thread.
        MediaPlaylist[] playlist = new MediaPlaylist[1];
        CountDownLatch loaded = new CountDownLatch(1);
        new PlaylistLoader(new OkHttpClient(), new PlaylistLoader.Listener() {
            @Override
            public void onPlaylistLoaded(String url, Playlist loadedPlaylist) {
                playlist[0] = (MediaPlaylist) loadedPlaylist;
                loaded.countDown();
            }

            @Override
            public void onLoadError(String url, Throwable error) {
                // The latch is also released on error, so the wait below ends early and
                // playlist[0] stays null.
                loaded.countDown();
            }
        }).load(server.url("/hls/index.m3u8").toString());
        loaded.await(10, TimeUnit.SECONDS);
        File lists = new File(amerigo, ".m3u8Playlists");
        it.ixnenex.transfer.DownloadManager driveManager = TDownloadedApplication.getInstance().getCloudManager().getDriveManager();
        M3u8DownloadTask task = driveManager.createM3u8CloudItem(new OkHttpClient(), playlist[0], amerigo.getPath(), lists.getPath(),
                ".m3u8Playlists", "stream.mpv", it.ixnenex.tdownloader.transferfiles.TransferManager.getInstance().getCompletionListener());
        driveManager.addItem(task).blockingGet();

        FileMetadataArchive entry = archived("stream.mpv");
        // task.getUrl() names both the per-stream folder under lists and its .m3u8 file.
        assertEquals(lists.getPath() + "/" + task.getUrl() + "/" + task.getUrl() + ".m3u8", entry.getPathToHlsFileM3U8());
        // The single segment is saved as 0.ts in that folder with the served bytes.
        assertArrayEquals(content, Files.readAllBytes(new File(lists, task.getUrl() + "/0.ts").toPath()));
    }

    @Test
    public void aFinishedDownloadIsRestoredAsFinished() throws Exception {
        BrowserDownloadTask task = download("song");
        archived("song");
        // Lets the final state be written to the store before it is read back.
        Thread.sleep(500);

        List<DownloadTask> restored = BrowserTaskManager.getInstance(RuntimeEnvironment.application).loadTasks().blockingGet();

        DownloadTask found = null;
        for (DownloadTask t : restored) {
            if (t.getUuid().equals(task.getUuid())) {
                found = t;
            }
        }
        assertNotNull(found);
        // The restored copy must come back at 1005 with its original file name.
        assertEquals(1005, found.getState());
        assertEquals("song", found.getDownloadItem().getNameFile());
    }
}
