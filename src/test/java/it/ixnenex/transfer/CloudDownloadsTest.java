/*
 * Downloads one file from each cloud provider the way the archive screens do it, against a local
 * CloudDriveServer that serves a seeded random file. download wires everything in order: server
 * settings into ServiceFactory, a Wi-Fi connection, new CloudAccountManager and DownloadManager
 * singletons, provider configuration, a drive manager backed by the no-op Store, account linking
 * through a redirect, and a folder listing to find the file. It then creates the cloud task, waits
 * for its internal state to reach 5, and compares the saved bytes with the source. Each test calls
 * download with the provider's type number, server folder and root path.
 */
package it.ixnenex.transfer;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import example.cloudproviders.CloudDriveServer;

import io.reactivex.Completable;
import io.reactivex.Single;

import it.ixnenex.auth.callback.SessionListener;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.auth.session.ProgressState;
import it.ixnenex.cloudmanager.model.oauthSdk.OauthRequestPermissionConfigParams;
import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.download.DownloadTask;
import it.ixnenex.tdownloader.download.AccountStore;
import it.ixnenex.tdownloader.download.TaskPreferenceStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A cloud file downloaded as the archive screens do it: an account linked through the redirect,
 * a task from the download manager, queued through CloudAccountManager, against the local
 * replacement of the providers' endpoints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudDownloadsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudDriveServer server;
    /**
     * Set by the session listener when the redirect produces a token; download polls it.
     */
    private boolean linked;

    /** Keeps nothing: the downloads of one test */
    private static class Store extends BaseDownloadTask {
        @Override
        public Completable saveProgress(DownloadTask task) {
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

    @After
    public void tearDown() {
        server.stop();
    }

    private void download(int type, String provider, String root) throws Exception {
        // Started here rather than in a @Before method because each test needs a server; tearDown
        // stops it.
        server = new CloudDriveServer(tmp.newFolder()).start();
        for (Map.Entry<String, String> e : server.settings().entrySet()) {
            // Same key-to-field mapping as in the account tests: drop six characters, dots to
            // underscores, upper case.
            ServiceFactory.class.getField(e.getKey().substring(6).replace('.', '_').toUpperCase()).set(null, e.getValue());
        }
        byte[] data = new byte[3000017];
        // The fixed seed makes the content the same on every run, and random bytes make any
        // misplaced or missing chunk show up in the byte comparison.
        new Random(5).nextBytes(data);
        Files.write(new File(server.folder(provider), "song.mp3").toPath(), data);
        Application app = RuntimeEnvironment.getApplication();
        // a Wi-Fi network (Robolectric's default one has no type name) and free space
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo leaves the type name unset, so it is written by reflection to make the
        // connection read as Wi-Fi.
        java.lang.reflect.Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        typeName.set(wifi, "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        CloudAccountManager.instance = null;
        // DownloadManager's singleton is cleared by reflection as well, so the drive manager built
        // below isn't one left over from a previous test.
        java.lang.reflect.Field single = DownloadManager.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        CloudAccountManager manager = CloudAccountManager.getInstance(app);
        manager.configureDropbox("key", "app://redirect", "secret", "state-1");
        manager.configureGoogleDrive("key", "app://redirect", null, null, "access_token",
                new OauthRequestPermissionConfigParams("key", "scope", "app://redirect", "app://redirect",
                        ServiceFactory.GOOGLE_AUTH, ServiceFactory.GOOGLE_TOKEN, "", "", false));
        manager.configureOneDrive("key", "app://redirect", "secret", null);
        manager.setRepository(new AccountStore(app));
        Store store = new Store();
        manager.initDriveManager(store, new TaskPreferenceStore(app));
        // Links the store back to the drive manager created by initDriveManager, which must come
        // first for getDriveManager to return it.
        store.setManager(manager.getDriveManager());

        manager.startLogin("id", type, new SessionListener() {
            @Override
            public void onSessionError(ProgressState ex) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onAccessTokenReceived(AccessServiceTokenData token) {
                linked = true;
            }
        });
        // Dropbox (type 1) was configured with state-1; the other two providers got a null state,
        // so their redirect carries the text null. The code_verifier parameter is sent on every
        // redirect.
        manager.onRedirect(Uri.parse("app://redirect?code=granted&state=" + (type == 1 ? "state-1" : "null") + "&code_verifier=v"));
        // Polls for the token for up to about 10 seconds, idling the main looper each round.
        for (int i = 0; i < 200 && !linked; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        CloudServiceSession session = manager.getAccounts().blockingGet().get(0);
        // Lists the provider's root folder and takes the first object. The server folder holds
        // only song.mp3, so that is the file. Roots differ per provider: empty for Dropbox, "root"
        // for Google Drive, "drive/root" for OneDrive.
        CloudServiceObject song = manager.getClient(session).getListImagesInFolder(root, 50, null).blockingGet().getCloudObjects().get(0);

        File toSave = tmp.newFolder();
        File temp = tmp.newFolder();
        // Registers 1<<20, or 1,048,576, total, free and available blocks for both folders, so
        // that a free-space check on either one finds room.
        ShadowStatFs.registerStats(toSave, 1 << 20, 1 << 20, 1 << 20);
        ShadowStatFs.registerStats(temp, 1 << 20, 1 << 20, 1 << 20);
        DownloadTask task = manager.getDriveManager().createCloudItem("song.mp3", toSave, session.getAccountId(), song,
                temp, 1, true, true);
        manager.removeItem(task).blockingGet();
        // Waits up to about 15 seconds, idling the looper, for internal state 5, the state the
        // test requires before it reads the file.
        for (int i = 0; i < 300 && task.getInternalState() != 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(5, task.getInternalState());
        // The file is read from the temp folder under the task's URL as its name, and must match
        // the served bytes exactly.
        assertArrayEquals(data, Files.readAllBytes(new File(temp, task.getUrl()).toPath()));
    }

    @Test
    public void dropboxFileIsDownloaded() throws Exception {
        download(1, "dropbox", "");
    }

    @Test
    public void googleDriveFileIsDownloaded() throws Exception {
        download(3, "google", "root");
    }

    @Test
    public void oneDriveFileIsDownloadedFromItsContentLocation() throws Exception {
        // Per the test name, OneDrive serves the file from a separate content location, so this
        // case also covers following it.
        download(2, "onedrive", "drive/root");
    }
}
