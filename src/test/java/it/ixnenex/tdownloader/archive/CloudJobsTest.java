/*
 * Drives the app's cloud features the way its screens do, against a local CloudDriveServer, under
 * Robolectric with a plain Application unless a test asks for TDownloadedApplication. start builds
 * the app by hand, clears the cloud singletons, points ServiceFactory at the server, reports Wi-Fi
 * and free space, then runs initCloudServices reflectively. launch does the same after the real
 * application's own start and then opens MainRouterActivity. link and redirect finish a sign-in by
 * sending AuthActivity's state back with a code. Tests then poll with idle until rows on screen,
 * server files or task states match.
 */
package it.ixnenex.tdownloader.archive;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.RouterTransaction;

import com.google.gson.Gson;

import example.cloudproviders.CloudDriveServer;

import it.ixnenex.amerigo.R;
import it.ixnenex.auth.callback.SessionListener;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.auth.session.ProgressState;
import it.ixnenex.cloudmanager.Views.gdrive.LoginActivityOauth;
import it.ixnenex.cloudmanager.activities.AuthActivity;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.LocalFileSource;
import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.download.DownloadTask;
import it.ixnenex.download.UploadTask;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download.DownloadTaskRepository;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.CloudAccountResumeEntry;
import it.ixnenex.tdownloader.model.ImageSourceModel;
import it.ixnenex.tdownloader.download.PreferenceUploadRepository;
import it.ixnenex.tdownloader.playlists.CloudMediaSource;
import it.ixnenex.tdownloader.services.BackgroundAudioService;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.transfer.DownloadManager;
import it.ixnenex.transfer.TransferManager;

import okhttp3.Request;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud jobs as the screens start them, on the cloud part of the app's start
 * (TDownloadedApplication.initCloudServices) in a fresh process, against the local replacement of
 * the providers' endpoints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test starts the server itself, so it can write files before the app sees them. tearDown
     * stops it, which means every test must start one.
     */
    private CloudDriveServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets a static field, private or not, on the given class; used to clear singletons and to
     * install the app instance.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A new process: the singletons gone, then the app's own cloud set-up, pointed at the server */
    public static TDownloadedApplication start(CloudDriveServer server) throws Exception {
        // A new instance acts as a fresh process. attachBaseContext is protected, so it is invoked
        // reflectively with Robolectric's application as the base, which gives the instance a
        // working context.
        TDownloadedApplication app = new TDownloadedApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
        return start(server, app);
    }

    private static TDownloadedApplication start(CloudDriveServer server, TDownloadedApplication app) throws Exception {
        // Each setting key, minus its first six characters, with dots turned into underscores and
        // upper-cased, names a public static ServiceFactory field that receives the server's
        // value.
        for (Map.Entry<String, String> e : server.settings().entrySet()) {
            ServiceFactory.class.getField(e.getKey().substring(6).replace('.', '_').toUpperCase()).set(null, e.getValue());
        }
        set(CloudAccountManager.class, "instance", null);
        set(DownloadManager.class, "instance", null);
        set(TransferManager.class, "instance", null);
        set(StorageLocator.class, "instance", null);
        // With the singletons cleared above, initCloudServices builds new managers. The app and
        // its application context are installed as the static instance and appContext before Realm
        // and the cloud set-up run.
        Context base = app.getApplicationContext();
        set(TDownloadedApplication.class, "instance", app);
        set(TDownloadedApplication.class, "appContext", base);
        io.realm.Realm.init(app);
        // a Wi-Fi network (Robolectric's default one has no type name) and free space
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so "WIFI" is written straight into the private mTypeName
        // field.
        Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        typeName.set(wifi, "WIFI");
        shadowOf((ConnectivityManager) base.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Reports 1 << 20 (1,048,576) blocks as total, free and available for "/".
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // initCloudServices is private and runs last, after the endpoints, network and storage are
        // in place.
        Method init = TDownloadedApplication.class.getDeclaredMethod("initCloudServices");
        init.setAccessible(true);
        init.invoke(app);
        return app;
    }

    /**
     * One step is 50 ms of main-looper time plus 50 ms of real sleep. The polling loops call it up
     * to 200 times, which caps each wait at about ten seconds of sleeping.
     */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    /**
     * A listener that ignores every callback; the tests read login results from the manager
     * instead.
     */
    private static final SessionListener NONE = new SessionListener() {
        @Override
        public void onSessionError(ProgressState ex) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onAccessTokenReceived(AccessServiceTokenData token) {
        }
    };

    /** The accounts page's FAB (startCloudAuth), then the redirect that the provider's sign-in page sends */
    public static CloudServiceSession link(CloudAccountManager manager, int type) throws Exception {
        // The count taken before the login tells the loop below when the new account has been
        // stored.
        int before = manager.getAccountCount();
        manager.startLogin("", type, NONE);
        redirect(manager);
        // Polls up to 200 idle steps. If the count never changes, the last existing account is
        // returned instead.
        for (int i = 0; i < 200 && manager.getAccountCount() == before; i++) {
            idle();
        }
        List<CloudServiceSession> accounts = manager.getAccounts().blockingGet();
        // The new account is taken as the last in the list, so repeated links on one manager each
        // return the account just added.
        return accounts.get(accounts.size() - 1);
    }

    /** What the sign-in page of the started AuthActivity sends back */
    private static void redirect(CloudAccountManager manager) {
        Intent auth;
        // Skips other started activities until AuthActivity's intent comes up. If it never starts,
        // getNextStartedActivity returns null and the loop throws.
        do {
            auth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!AuthActivity.class.getName().equals(auth.getComponent().getClassName()));
        // The state query parameter of the authorization URI is sent back on the redirect URI
        // together with the code "granted", as a provider's sign-in page would do.
        String state = Uri.parse(auth.getStringExtra("uri_auth")).getQueryParameter("state");
        manager.onRedirect(Uri.parse(auth.getStringExtra("redirect_uri_auth") + "?code=granted&state=" + state));
    }

    /**
     * Lists up to 50 items of the folder. A missing name fails at once with an AssertionError that
     * names it, rather than returning null.
     */
    private static CloudServiceObject find(CloudService service, String root, String name) {
        for (CloudServiceObject o : service.getListImagesInFolder(root, 50, null).blockingGet().getCloudObjects()) {
            if (o.getName().equals(name)) {
                return o;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The launcher's start of the app (run as TDownloadedApplication), its cloud part pointed at the server */
    public static MainRouterActivity launch(CloudDriveServer server) throws Exception {
        // Under @Config(application = TDownloadedApplication.class) the Robolectric application is
        // the real app, whose own start is already under way.
        TDownloadedApplication app = (TDownloadedApplication) RuntimeEnvironment.getApplication();
        // the app's own start first (it runs in the background), then the same set-up pointed at the server
        for (int i = 0; i < 200 && app.getTaskManager() == null; i++) {
            idle();
        }
        // Waiting first for getTaskManager, up to 200 idle steps, lets the server set-up run after
        // the app's own start and replace its cloud part.
        start(server, app);
        // Marks the tutorial as shown so the router goes past the intro.
        PreferenceStore.getInstance(app, "tdownloader_preference").put("tdownloader_preference_shown_tutorial", true);
        // bindService is answered as the system does: with the binder of the started service
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudioService.class), audio.onBind(new Intent()));
        // the servers the start reaches are on this machine (nothing listens on port 1)
        System.setProperty("browser.config", "http://127.0.0.1:1/config.json");
        System.setProperty("browser.google", "http://127.0.0.1:1");
        System.setProperty("shell.register", "http://127.0.0.1:1");
        // The activity is built after the properties are set, so its start reaches only the closed
        // port.
        return Robolectric.buildActivity(MainRouterActivity.class).setup().get();
    }

    /** A section of the side menu, tapped */
    public static void open(MainRouterActivity activity, int section) throws Exception {
        // The drawer opens without animation, so the menu is laid out at once.
        DrawerLayout drawer = activity.findViewById(R.id.rl_navigation_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        ArrayList<View> found = new ArrayList<>();
        // The section is found by its visible title. The view holding the text may not take
        // clicks, so the loop climbs to the first ancestor that has a click listener.
        activity.findViewById(R.id.rv_menu_app).findViewsWithText(found, activity.getString(section), View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        // Ten idle steps let the chosen section's screen load.
        for (int i = 0; i < 10; i++) {
            idle();
        }
    }

    @Test
    @Config(application = TDownloadedApplication.class)
    public void anAccountIsLinkedFromTheAccountsPage() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        MainRouterActivity activity = launch(server);
        CloudAccountManager manager = ((TDownloadedApplication) RuntimeEnvironment.getApplication()).getCloudManager();
        // A container added to the activity's content hosts a Conductor router whose root is the
        // accounts page, so the page can be driven without going through the menu.
        FrameLayout container = new FrameLayout(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(container);
        ArchiveCloudAccountsInfoViewController page = new ArchiveCloudAccountsInfoViewController();
        Conductor.attachRouter(activity, container, null).setRoot(RouterTransaction.with(page));
        // the page's first load done: it listens for new accounts from then on
        for (int i = 0; i < 200 && page.disposable == null; i++) {
            idle();
        }
        // The Dropbox button starts the login. 400 ms of looper time are run before redirect looks
        // for the AuthActivity intent.
        page.getView().findViewById(R.id.fab_dropbox).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        redirect(manager);
        RecyclerView rows = page.getView().findViewById(R.id.rv_accounts);
        // Waits until the adapter shows the newly linked account.
        for (int i = 0; i < 200 && rows.getAdapter().getItemCount() == 0; i++) {
            idle();
        }
        assertEquals(1, rows.getAdapter().getItemCount());
        CloudServiceSession linked = manager.getAccounts().blockingGet().get(0);
        // Status 1 matches the Dropbox type, the same value that link passes for Dropbox
        // elsewhere.
        assertEquals(1, linked.getStatus());

        // re-link from the row's button: the same account with a new token, still one row
        String token = linked.getAccessToken().getService_access_token();
        // A row entry wrapping the linked session is passed to onReconfigureClick as if it were
        // the row at position 0.
        CloudAccountResumeEntry row = new CloudAccountResumeEntry();
        row.setCloudAccount(linked);
        page.onReconfigureClick(row, 0);
        redirect(manager);
        // The loop ends when the first account is no longer the same object, which shows the new
        // sign-in has been stored. One more idle lets the list redraw.
        for (int i = 0; i < 200 && manager.getAccounts().blockingGet().get(0) == linked; i++) {
            idle();
        }
        idle();
        assertEquals(1, manager.getAccountCount());
        assertEquals(1, rows.getAdapter().getItemCount());
        // Still one account and one row, now with a different access token.
        assertTrue(!token.equals(manager.getAccounts().blockingGet().get(0).getAccessToken().getService_access_token()));
    }

    @Test
    @Config(application = TDownloadedApplication.class)
    public void anAccountWhoseSignInIsRefusedOffersReconfigureAndIsLinkedAgain() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        // A single 1500-byte file, so the quota shown later is exactly 1500 bytes.
        Files.write(new File(server.folder("google"), "song.mp3").toPath(), new byte[1500]);
        MainRouterActivity activity = launch(server);
        CloudAccountManager manager = ((TDownloadedApplication) RuntimeEnvironment.getApplication()).getCloudManager();
        // Type 3 links the Google account.
        CloudServiceSession linked = link(manager, 3);
        // the provider refuses the account's token, and its refresh too
        server.expiredToken = linked.getAccessToken().getService_access_token();
        server.refusedRefreshToken = linked.getAccessToken().getRefresh_token();
        open(activity, R.string.section_archive);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // After switching to pager page 1, the accounts list is polled until its first row shows
        // the action button.
        RecyclerView rows = activity.findViewById(R.id.rv_accounts);
        for (int i = 0; i < 200 && (row(rows) == null || row(rows).findViewById(R.id.rl_btn_action).getVisibility() != View.VISIBLE); i++) {
            idle();
        }
        TextView action = row(rows).findViewById(R.id.btn_action_cloud);
        // The button's text must be the reconfigure label.
        assertEquals(activity.getString(R.string.reconfigure_cloud_account), action.getText().toString());

        action.performClick();
        redirect(manager);
        // after signing in again: the quota, the sum of the account's files
        String used = TransferUtils.formatFileSize(1500, true) + " " + activity.getString(R.string.space_in_use) + " ";
        // The expected text is the formatted 1500 bytes, a space, the in-use label and a trailing
        // space, matched character for character. The loop waits until the row shows it.
        for (int i = 0; i < 200 && (row(rows) == null || !used.equals(((TextView) row(rows).findViewById(R.id.tv_space_used)).getText().toString())); i++) {
            idle();
        }
        assertEquals(used, ((TextView) row(rows).findViewById(R.id.tv_space_used)).getText().toString());
        // Once the account is signed in again, the action area must be INVISIBLE.
        assertEquals(View.INVISIBLE, row(rows).findViewById(R.id.rl_btn_action).getVisibility());
    }

    /** The first row, laid out as on screen */
    private static View row(RecyclerView rows) {
        // A fixed 480 × 800 measure and layout makes the RecyclerView create its children outside
        // a real window. getChildAt(0) is then the first row, or null while the list is empty.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(0);
    }

    /** The row of the list on screen with the text, once listed */
    private static View row(MainRouterActivity activity, String text) throws Exception {
        // Polls up to 200 idle steps and looks up the list again each time, since it may not exist
        // yet. The match is then walked up to the RecyclerView's direct child, which is the row
        // itself.
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < 200 && found.isEmpty(); i++) {
            idle();
            RecyclerView rows = activity.findViewById(R.id.rv_archive_files);
            if (rows != null && row(rows) != null) rows.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        // found.get(0) throws if the text never appeared.
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** The last view with the text, or the one around it that takes the click */
    private static void tap(View root, String text) throws Exception {
        // The last match is used, the click goes to its first ancestor with a listener, and ten
        // idle steps follow.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(found.size() - 1);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        for (int i = 0; i < 10; i++) idle();
    }

    @Test
    @Config(application = TDownloadedApplication.class)
    public void aRenamedFileIsMovedThroughThePicker() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        // A text file and a Box folder in the Dropbox root.
        Files.write(new File(server.folder("dropbox"), "zeta.txt").toPath(), "zeta".getBytes());
        new File(server.folder("dropbox"), "Box").mkdir();
        MainRouterActivity activity = launch(server);
        link(((TDownloadedApplication) RuntimeEnvironment.getApplication()).getCloudManager(), 1);
        open(activity, R.string.section_archive);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        RecyclerView accounts = activity.findViewById(R.id.rv_accounts);
        for (int i = 0; i < 200 && row(accounts) == null; i++) {
            idle();
        }
        // Clicking the account row opens that account's file list.
        row(accounts).performClick();
        // The row's menu button opens the bottom sheet with the item actions.
        row(activity, "zeta.txt").findViewById(R.id.btn_menu_item).performClick();
        tap(activity.findViewById(R.id.bottomsheet), activity.getString(R.string.rename_item_menu));
        // The rename dialog is the latest dialog shown. The name is typed without an extension,
        // and the next lookup waits for omega.txt.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("omega");
        tap(dialog.getWindow().getDecorView(), activity.getString(R.string.rename));
        // without leaving the folder: row menu > Move, into Box
        row(activity, "omega.txt").findViewById(R.id.btn_menu_item).performClick();
        tap(activity.findViewById(R.id.bottomsheet), activity.getString(R.string.move_item_menu));
        // Clicking Box opens it as the move target, and btn_action then confirms the move into it.
        row(activity, "Box").performClick();
        for (int i = 0; i < 10; i++) {
            idle();
        }
        activity.findViewById(R.id.btn_action).performClick();
        File moved = new File(server.folder("dropbox"), "Box/omega.txt");
        // Polls the server's folder until Box/omega.txt exists.
        for (int i = 0; i < 200 && !moved.exists(); i++) {
            idle();
        }
        assertTrue(moved.exists());
    }

    @Test
    public void googleDriveIsLinkedThroughItsSignInActivity() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        // This test keeps the plain Application, so start builds the app by hand.
        CloudAccountManager manager = start(server).getCloudManager();
        manager.startLogin("", 3, NONE);
        // startLogin for type 3 starts AuthActivity. Setting that activity up makes it start
        // LoginActivityOauth, whose intent is read next.
        Intent auth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(AuthActivity.class, auth).setup();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivityOauth.class.getName(), login.getComponent().getClassName());
        ActivityController<LoginActivityOauth> controller = Robolectric.buildActivity(LoginActivityOauth.class, login).setup();
        // The sign-in page goes out as an activity start with a URI, which must begin with the
        // GOOGLE_AUTH value that start pointed at the server.
        Uri page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        assertTrue(page.toString().startsWith(ServiceFactory.GOOGLE_AUTH));
        // the browser comes back to the redirect address, which the manifest routes to the activity
        Intent redirect = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://localhost/auth/googledrive?code=granted&state=" + page.getQueryParameter("state")));
        // Resolving through the package manager checks the manifest's intent filter for the
        // redirect address.
        assertEquals(LoginActivityOauth.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        // The redirect reaches the running LoginActivityOauth through newIntent, and the loop
        // waits for the account to be stored.
        controller.newIntent(redirect);
        for (int i = 0; i < 200 && manager.getAccountCount() == 0; i++) {
            idle();
        }
        // Status 3 is the Google type, and the sign-in activity must be finishing.
        assertEquals(3, manager.getAccounts().blockingGet().get(0).getStatus());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aTrackIsStreamedAndAnImageShownFromEachProvider() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        CloudAccountManager manager = start(server).getCloudManager();
        // Type, folder and root path for each provider. All three accounts are linked on the same
        // manager.
        String[][] providers = {{"1", "dropbox", ""}, {"3", "google", "root"}, {"2", "onedrive", "drive/root"}};
        for (String[] p : providers) {
            Files.write(new File(server.folder(p[1]), "song.mp3").toPath(), "mp3 bytes".getBytes());
            Files.write(new File(server.folder(p[1]), "pic.jpg").toPath(), "jpg bytes".getBytes());
            // link returns the newest account, which is the one just linked.
            CloudServiceSession session = link(manager, Integer.parseInt(p[0]));
            CloudService service = manager.getClient(session);
            // as ArchiveCloudFolderViewController.openMediaPlayer builds the player's source
            CloudMediaSource source = new CloudMediaSource(find(service, p[2], "song.mp3"), service);
            // Only Dropbox sessions (status 1) need the URI resolved before playback.
            source.setNeedsResolve(session.getStatus() == 1);
            Uri uri = source.resolveUri().blockingGet();
            // The resolved URI is fetched with the service's own HTTP client, so its request
            // handling applies. p[1] names the provider in failure messages.
            assertArrayEquals(p[1], "mp3 bytes".getBytes(), service.getHttpClient().newCall(
                    new Request.Builder().url(uri.toString()).build()).execute().body().bytes());
            // as GalleryImagesViewController loads a CloudImageSource
            CloudServiceObject pic = find(service, p[2], "pic.jpg");
            Request.Builder image = new Request.Builder().url(new CloudImageSource(pic).getImageSourcePath());
            // For Dropbox, the file path travels as JSON in the Dropbox-API-Arg header, built from
            // a RequestDropBoxDownload.
            if (session.getStatus() == 1) {
                RequestDropBoxDownload arg = new RequestDropBoxDownload();
                arg.path = pic.getPath();
                image.header("Dropbox-API-Arg", new Gson().toJson(arg));
            }
            assertArrayEquals(p[1], "jpg bytes".getBytes(), service.getHttpClient().newCall(image.build()).execute().body().bytes());
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theGalleryOfACloudFolderShowsItsImagesAndDeletesOne() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        CloudAccountManager manager = start(server).getCloudManager();
        for (String[] p : new String[][]{{"1", "dropbox"}, {"3", "google"}, {"2", "onedrive"}}) {
            File folder = server.folder(p[1]);
            Files.write(new File(folder, "song.mp3").toPath(), "mp3 bytes".getBytes());
            Files.write(new File(folder, "pic.jpg").toPath(), "jpg bytes".getBytes());
            // mkdir succeeding shows that each provider starts with a new Docs folder.
            assertTrue(new File(folder, "Docs").mkdir());
            CloudServiceSession session = link(manager, Integer.parseInt(p[0]));
            // as GalleryImagesViewController opens on an image at the account's root
            ArchivePresenter4 gallery = new ArchivePresenter4(manager.getClient(session), session);
            List<Object[]> shown = new ArrayList<>();
            gallery.attachView((ArchiveView3) java.lang.reflect.Proxy.newProxyInstance(ArchiveView3.class.getClassLoader(), new Class[]{ArchiveView3.class}, (proxy, method, a) -> {
                if (method.getName().startsWith("show")) shown.add(new Object[]{method.getName(), a == null ? null : a[0]});
                return null;
            }));
            // Waits for two show calls. The second must be showItems with one image, leaving out
            // song.mp3 and the Docs folder.
            gallery.loadImages(2, null, null);
            for (int i = 0; i < 200 && shown.size() < 2; i++) {
                idle();
            }
            assertEquals(p[1], "showItems", shown.get(1)[0]);
            List<ImageSourceModel> images = (List<ImageSourceModel>) shown.get(1)[1];
            assertEquals(p[1], 1, images.size());
            assertEquals(p[1], "pic.jpg", ((CloudServiceObject) images.get(0).getModel()).getName());

            // Deleting the only image must lead to a fourth show call, showImage, and must remove
            // pic.jpg from the server while song.mp3 stays.
            gallery.deleteImage(images.get(0));
            for (int i = 0; i < 200 && shown.size() < 4; i++) {
                idle();
            }
            assertEquals(p[1], "showImage", shown.get(3)[0]);
            assertTrue(p[1], new File(folder, "song.mp3").exists());
            assertTrue(p[1], !new File(folder, "pic.jpg").exists());
        }
    }

    @Test
    public void aWholeFolderIsDownloaded() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        // Docs/Old is created, a.txt goes into Docs through "../" and b.txt into Docs/Old, so the
        // download covers a file at each level.
        File docs = new File(server.folder("onedrive"), "Docs/Old");
        docs.mkdirs();
        Files.write(new File(docs, "../a.txt").toPath(), "a".getBytes());
        Files.write(new File(docs, "b.txt").toPath(), "bb".getBytes());
        TDownloadedApplication app = start(server);
        CloudAccountManager manager = app.getCloudManager();
        CloudServiceSession session = link(manager, 2);
        CloudArchiveItem item = new CloudArchiveItem();
        item.setModel(find(manager.getClient(session), "drive/root", "Docs"));
        // The recursive download starts from the listed Docs entry wrapped in a CloudArchiveItem.
        new ArchivePresenter2(manager.getClient(session), manager).startRecursiveDownload("", item, session, null);
        // The drive manager's list is read again on every round, since tasks can be added while
        // the walk goes on.
        List<?> tasks = manager.getDriveManager().getItems();
        for (int i = 0; i < 200 && !done(tasks); i++) {
            idle();
            tasks = manager.getDriveManager().getItems();
        }
        assertEquals(2, tasks.size());
        assertTrue(done(tasks));
    }

    /**
     * Done means every task is in internal state 5 and there are exactly two tasks, so an empty or
     * partial list never counts.
     */
    private static boolean done(List<?> tasks) {
        for (Object task : tasks) {
            if (((DownloadTask) task).getInternalState() != 5) {
                return false;
            }
        }
        return tasks.size() == 2;
    }

    @Test
    public void queuedTransfersRunAtTheNextStart() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        File source = tmp.newFile("video.mp4");
        Files.write(source.toPath(), "video bytes".getBytes());
        TDownloadedApplication app = start(server);
        CloudServiceSession session = link(app.getCloudManager(), 1);
        CloudService service = app.getCloudManager().getClient(session);
        // queued as ArchivePresenter3.uploadFolderToCloud does it; the process ends before it runs
        UploadTask task = app.getCloudManager().getOauthManager().createTask(service, new LocalFileSource(source.getPath()),
                "video.mp4", null, "video/mp4", session.getAccountId(), "Amerigo", false, false);
        // The upload is only stored, not started.
        new PreferenceUploadRepository(app).insertTask(task).blockingAwait();
        // and a download queued as ArchivePresenter2.downloadFile does it
        Files.write(new File(server.folder("dropbox"), "song.mp3").toPath(), "mp3 bytes".getBytes());
        File saveTo = tmp.newFolder();
        // The download is created from the listed song.mp3 and likewise only stored in
        // DownloadTaskRepository.
        DownloadTask download = app.getCloudManager().getDriveManager().createCloudItem("song.mp3", saveTo,
                session.getAccountId(), find(service, "", "song.mp3"), tmp.newFolder(), 1, true, true);
        new DownloadTaskRepository(app).insertTask(download).blockingAwait();

        // A second start clears the singletons again and acts as the next launch; the stored tasks
        // must come through it.
        app = start(server);
        // restored as queued (1001), not as a failed upload (1002)
        PreferenceUploadRepository store = new PreferenceUploadRepository(app);
        // The store gets the new OAuth manager as its owner before loadTasks, and the restored
        // upload must be in state 1001.
        store.setOwner(app.getCloudManager().getOauthManager());
        assertEquals(1001, store.loadTasks().blockingGet().get(0).getState());
        // startTasks runs both queued jobs, and the upload must land in Amerigo/video.mp4 with the
        // same bytes.
        app.startTasks();
        File uploaded = new File(server.folder("dropbox"), "Amerigo/video.mp4");
        for (int i = 0; i < 200 && !uploaded.exists(); i++) {
            idle();
        }
        assertArrayEquals("video bytes".getBytes(), Files.readAllBytes(uploaded.toPath()));
        // the app's finisher puts the finished file in the folder to save to, under a name of its own
        for (int i = 0; i < 200 && saveTo.listFiles().length == 0; i++) {
            idle();
        }
        // Exactly one file must appear in saveTo with the downloaded bytes; its name is not
        // checked.
        File[] kept = saveTo.listFiles();
        assertEquals(1, kept.length);
        assertArrayEquals("mp3 bytes".getBytes(), Files.readAllBytes(kept[0].toPath()));
    }
}
