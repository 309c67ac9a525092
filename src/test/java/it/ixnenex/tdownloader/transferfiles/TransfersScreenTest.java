/*
 * Drives the transfers screen through Robolectric with no active network, so every transfer stays
 * waiting in its queue and its state changes come only from the screen's controls. setUp prepares
 * the application, waits for its task and cloud managers to exist, and then opens the activity
 * with the transfer-list intent action. Each test adds one task to a manager, finds that manager's
 * tab among the child routers of the transfers controller, and uses the row menu and the toolbar
 * in a fixed order. The helpers settle, waitRows and waitState run the main looper in short steps
 * and fail on timeout.
 */
package it.ixnenex.tdownloader.transferfiles;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;

import it.ixnenex.amerigo.R;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.LocalFileSource;
import it.ixnenex.cloudmanagercore.OauthSession;
import it.ixnenex.cloudmanagercore.OauthTokenClient;
import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.core.TransferItem;
import it.ixnenex.download.UploadTask;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download.BrowserDownloadTask;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.model.BrowserDownloadItem;
import it.ixnenex.tdownloader.services.BackgroundAudioService;
import it.ixnenex.transfer.TransferManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The transfers screen opened from its notification action: row menus and toolbar of both tabs, no network. */
@RunWith(RobolectricTestRunner.class)
public class TransfersScreenTest {
    /**
     * Created fresh by setUp for every test; tab and pick read its root container and its window
     * manager.
     */
    private MainRouterActivity activity;

    @Before
    public void setUp() throws Exception {
        // These three properties point the browser config and registration endpoints at a port on
        // the loopback host, so that startup makes no outside request.
        System.setProperty("browser.config", "http://127.0.0.1:1/config.json");
        System.setProperty("browser.google", "http://127.0.0.1:1");
        System.setProperty("shell.register", "http://127.0.0.1:1");
        // Builds the real audio service and gives its binder to the shadow application, so a
        // bindService call from the activity connects at once without starting a real service.
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class), audio.onBind(new Intent()));
        // Marks the tutorial as already shown, so the activity opens the requested screen and not
        // the tutorial.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), "tdownloader_preference").put("tdownloader_preference_shown_tutorial", true);
        // no network: every transfer waits in its queue
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // the notification is there while the app runs, its managers made
        for (int i = 0; i < 400 && (TDownloadedApplication.getInstance().getTaskManager() == null
                || TDownloadedApplication.getInstance().getCloudManager() == null); i++) {
            // Managers are created while the application starts up. Each settle takes about 150 ms
            // of sleep and looper time, so 400 rounds give up after about a minute, and setup then
            // carries on without failing.
            settle();
        }
        // The explicit class name makes the intent resolve to MainRouterActivity, and its action
        // asks for the transfer list. setup() runs create, start and resume.
        activity = Robolectric.buildActivity(MainRouterActivity.class, new Intent("id.ixnenex.show_transfer_tasks")
                .setClassName(RuntimeEnvironment.getApplication(), MainRouterActivity.class.getName())).setup().get();
    }

    /**
     * Sleeps first so that worker threads can post their results, then runs 100 ms of main-looper
     * time so those posts and any delayed UI work are carried out.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns the root controller of the tab whose type matches. It fails if the top of the
     * content backstack is not the transfers screen, or if no child router holds that type.
     */
    private Controller tab(Class<?> type) {
        // Conductor gives back the router already bound to this container, so this reads the
        // screen the activity opened and does not create a new one.
        Router content = Conductor.attachRouter(activity, (ViewGroup) activity.findViewById(R.id.fl_root_container), null);
        // The last backstack entry is the controller now shown.
        Controller screen = content.getBackstack().get(content.getBackstackSize() - 1).controller();
        assertTrue(screen instanceof TransferFilesViewController);
        for (Router router : screen.getChildRouters()) {
            if (type.isInstance(router.getBackstack().get(0).controller())) {
                return router.getBackstack().get(0).controller();
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** Taps the entry with this title in the row menu on screen. */
    private void pick(int title) throws InterruptedException {
        // The popup menu opened by onMenuClick is added as its own window, so the most recently
        // added view is taken as the menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The menu's ListView is nested inside the popup's decor views, so it is searched for
        // depth-first.
        ListView list = list(windows.get(windows.size() - 1));
        String text = activity.getString(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are matched by their string form against the resource text. For
            // example, R.string.menu_pause_transfer selects the row whose text equals that string.
            if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
                list.performItemClick(null, i, 0);
                // Five settle rounds, about 750 ms, give the menu action time to reach the manager
                // and the row time to update before the next step.
                for (int j = 0; j < 5; j++) settle();
                return;
            }
        }
        throw new AssertionError(text + " not in the menu");
    }

    /**
     * Depth-first search that returns the first ListView at or below the view, or null if there is
     * none. Views that are not groups end the descent.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void waitRows(Controller tab, int rows) throws InterruptedException {
        // Polls the adapter count of the tab's RecyclerView for up to 200 settle rounds. The final
        // assert reports the real count if the wait timed out.
        RecyclerView list = tab.getView().findViewById(R.id.rv_transfer_files);
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() != rows; i++) settle();
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    /**
     * Polls like waitRows. A state that is never reached fails with the expected and actual
     * values.
     */
    private static void waitState(TransferItem row, int state) throws InterruptedException {
        for (int i = 0; i < 200 && row.getState() != state; i++) settle();
        assertEquals(state, row.getState());
    }

    @Test
    public void theDownloadTabPausesResumesForcesStopsAndDeletesAQueuedDownload() throws Exception {
        // The manager is taken from the running application, so its items are the ones the
        // download tab lists.
        DownloadManager manager = TDownloadedApplication.getInstance().getAppManager();
        BrowserDownloadItem item = new BrowserDownloadItem();
        item.setUuid(String.valueOf(UUID.randomUUID()));
        item.setUrl("http://127.0.0.1:1/clip.mp4");
        item.setNameFile("queued");
        item.setExtension("mp4");
        item.setConvertToAudioOnEndDownload(false);
        // The URL points at the loopback host and no network is active, so the task can only queue
        // and never finish.
        BrowserDownloadTask task = manager.createDownload("queued", item, new File(activity.getFilesDir(), ".Downloads"), 1);
        // blockingGet waits until the task is in the manager's items before the tab is searched
        // for its row.
        manager.addItem(task).blockingGet();
        DownloadTransferFilesViewController downloads = (DownloadTransferFilesViewController) tab(DownloadTransferFilesViewController.class);
        // The state just after adding is kept as the queued value. Resume must return the task to
        // it, while force must move the task away from it.
        int queued = task.getState();
        waitRows(downloads, 1);
        // The position and the new ImageButton are used only as the popup's anchor; the task
        // chooses which transfer the menu acts on.
        downloads.onMenuClick(task, 0, new ImageButton(activity));
        pick(R.string.menu_pause_transfer);
        // 1004 is the state the task reaches after pause. The toolbar's stop_tasks must reach the
        // same state.
        waitState(task, 1004);
        downloads.onMenuClick(task, 0, new ImageButton(activity));
        pick(R.string.menu_resume_transfer);
        waitState(task, queued);
        downloads.onMenuClick(task, 0, new ImageButton(activity));
        pick(R.string.menu_force_transfer);
        // Forcing starts the task. Without a network it leaves the queued state and does not
        // complete, so the test waits for any other state.
        for (int i = 0; i < 200 && task.getState() == queued; i++) settle();
        assertNotEquals(queued, task.getState()); // it was started, and waits again (no network)
        // The toolbar handlers are called directly with RoboMenuItem items carrying the menu ids.
        downloads.onOptionsItemSelected(new RoboMenuItem(R.id.stop_tasks));
        waitState(task, 1004);
        downloads.onOptionsItemSelected(new RoboMenuItem(R.id.resume_tasks));
        for (int i = 0; i < 200 && task.getState() == 1004; i++) settle();
        assertNotEquals(1004, task.getState());
        // delete_tasks empties the list, so the tab must show zero rows and the manager must no
        // longer hold the task.
        downloads.onOptionsItemSelected(new RoboMenuItem(R.id.delete_tasks));
        waitRows(downloads, 0);
        assertFalse(manager.getItems().contains(task));
    }

    @Test
    public void theUploadTabPausesResumesForcesStopsAndCancelsAQueuedUpload() throws Exception {
        // Upload tasks belong to the cloud manager's transfer manager, which the upload tab lists.
        TransferManager manager = TDownloadedApplication.getInstance().getCloudManager().getOauthManager();
        OauthTokenClient client = OauthTokenClient.Builder.create().setClientId("key").setRedirectUri("app://redirect")
                .setAuthorizationUrl("app://auth").setTokenUrl("http://127.0.0.1:1/token").build();
        // Both Dropbox endpoints point at the loopback host before the factory is built, so the
        // service's requests can't reach anything.
        ServiceFactory.DROPBOX_API = "http://127.0.0.1:1/";
        ServiceFactory.DROPBOX_CONTENT = "http://127.0.0.1:1/";
        // Type 1 is also the type the account tests pair with Dropbox configuration.
        ServiceFactory factory = ServiceFactory.createForType(1);
        factory.setSession(new OauthSession("token", client, null));
        CloudService service = factory.buildStorage();
        File source = new File(activity.getFilesDir(), "clip.mp4");
        // The source file only has to exist; it is left empty.
        source.createNewFile();
        UploadTask task = manager.createDefaultTask(service, new LocalFileSource(source.getPath()), "clip.mp4", null, "video/mp4", "Amerigo", false);
        manager.addItem(task).blockingGet();
        UploadTransferFilesViewController uploads = (UploadTransferFilesViewController) tab(UploadTransferFilesViewController.class);
        int queued = task.getState();
        waitRows(uploads, 1);
        uploads.onMenuClick(task, 0, new ImageButton(activity));
        pick(R.string.menu_pause_transfer);
        waitState(task, 1004);
        uploads.onMenuClick(task, 0, new ImageButton(activity));
        pick(R.string.menu_resume_transfer);
        waitState(task, queued);
        uploads.onMenuClick(task, 0, new ImageButton(activity));
        pick(R.string.menu_force_transfer);
        for (int i = 0; i < 200 && task.getState() == queued; i++) settle();
        assertNotEquals(queued, task.getState()); // it was started, and waits again (no network)
        uploads.onOptionsItemSelected(new RoboMenuItem(R.id.stop_tasks));
        waitState(task, 1004);
        uploads.onOptionsItemSelected(new RoboMenuItem(R.id.resume_tasks));
        for (int i = 0; i < 200 && task.getState() == 1004; i++) settle();
        assertNotEquals(1004, task.getState());
        // The upload tab has no toolbar delete, so the row menu's delete entry cancels this task
        // and removes it.
        uploads.onMenuClick(task, 0, new ImageButton(activity)); // the row's cancel
        pick(R.string.menu_delete_transfer);
        waitRows(uploads, 0);
        assertFalse(manager.getItems().contains(task));
    }
}
