/*
 * Builds the Download tab's presenter by hand from the app's browser download manager, the cloud
 * drive manager and one task object per toolbar action. It then queues a download and deletes it
 * through deleteTransfers. A proxy view logs each method name, and waitFor polls that log while
 * pumping the main looper. The final check is on the manager: after the delete finishes, the task
 * is no longer among its items.
 */
package it.ixnenex.tdownloader.transferfiles;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download.BrowserDownloadTask;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.model.BrowserDownloadItem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Download tab's toolbar actions, through the presenter the tab builds. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTabTest {

    /**
     * Synchronized because view calls may arrive on worker threads while the test thread reads the
     * list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private TransferFilesView view;

    /**
     * Every action task gets the same two managers as the presenter, so each action works on the
     * state the test inspects.
     */
    private TransferFilesPresenter presenter(DownloadManager manager) {
        it.ixnenex.transfer.DownloadManager cloud = TDownloadedApplication.getInstance().getCloudManager().getDriveManager();
        TransferFilesPresenter presenter = new TransferFilesPresenter(manager, cloud, new LoadTransfersTask(manager, cloud),
                new ForwardSelectedTask(manager, cloud), new ClearStoresTask(manager, cloud),
                new RemoveSelectedTask(manager, cloud), new DeleteTransfersTask(manager, cloud));
        // held here: the presenter keeps its view only weakly
        presenter.attachView(view = (TransferFilesView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{TransferFilesView.class}, (proxy, method, args) -> calls.add(method.getName())));
        return presenter;
    }

    /**
     * Runs up to 1000 rounds of a 20 ms sleep plus 20 ms of main-looper time. Unlike the playlist
     * tests, it does not remove the name, so a call stays seen once it has happened.
     */
    private void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 1000 && !calls.contains(call); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(call + " not called: " + calls, calls.contains(call));
    }

    @Test
    public void deleteAllRemovesTheTasksAndTheRows() throws Exception {
        // Waits up to 200 rounds of 50 ms until the application reports a task manager, before any
        // of its managers are used.
        for (int i = 0; i < 200 && TDownloadedApplication.getInstance().getTaskManager() == null; i++) {
            Thread.sleep(50);
        }
        DownloadManager manager = TDownloadedApplication.getInstance().getAppManager();
        BrowserDownloadItem item = new BrowserDownloadItem();
        item.setUuid(String.valueOf(UUID.randomUUID()));
        // no network: the task waits in the queue
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        item.setUrl("http://127.0.0.1:1/clip.mp4");
        item.setNameFile("queued");
        item.setConvertToAudioOnEndDownload(false);
        File dir = new File(RuntimeEnvironment.application.getFilesDir(), ".Downloads");
        BrowserDownloadTask task = manager.createDownload("queued", item, dir, 1);
        // blockingGet makes sure the task is in the manager before the presenter loads the
        // transfers.
        manager.addItem(task).blockingGet();
        TransferFilesPresenter presenter = presenter(manager);

        presenter.loadTransfers();
        waitFor("onTransfersLoaded");
        // The entry's model is the queued task itself, so the delete reaches that exact item in
        // the manager.
        TransferEntry entry = new TransferEntry();
        entry.setStatus(1);
        entry.setModel(task);
        presenter.deleteTransfers(Collections.singletonList(entry));
        waitFor("onTransfersCleared");

        // This checks the manager's own list rather than the view, so the task itself must be
        // gone, not just its row.
        assertFalse(manager.getItems().contains(task));
    }
}
