/*
 * Tests launch MainRouterActivity in several ways (from the launcher, from the transfer and player
 * notification intents, and with Play Services missing) and check which Conductor controller ends
 * up on top, what the settings and remove-ads screens start or store, and which dialog shows.
 * setUp prepares the addresses, the bound audio service and the tutorial flag. start() builds the
 * activity and settles until the browser and cloud manager exist. top() reads the content router's
 * backstack, and lastStartedAction() drains the activities started since the last call. Time moves
 * forward only through settle() and direct looper idling.
 */
package it.ixnenex.tdownloader;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.google.android.gms.common.GoogleApiAvailability;

import it.ixnenex.PurchaseManager;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.historybrowser.HistoryRepository;
import it.ixnenex.tdownloader.model.HistoryEntry;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.playlists.ArchiveFileSource;
import it.ixnenex.tdownloader.playlists.PlayListTracksViewControllerDismissable;
import it.ixnenex.tdownloader.removeadv.RemoveAdvViewController;
import it.ixnenex.tdownloader.services.BackgroundAudioService;
import it.ixnenex.tdownloader.services.ServiceForeGroundHolderTransferOperation;
import it.ixnenex.tdownloader.settings.SettingsViewController;
import it.ixnenex.tdownloader.transferfiles.TransferFilesViewController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell's screens as the launcher start reaches them; every server address points at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {
    /**
     * The controller is kept so tests can deliver newIntent to the running activity.
     */
    private ActivityController<MainRouterActivity> controller;
    private MainRouterActivity activity;

    @Before
    public void setUp() {
        // the servers the start reaches are on this machine (nothing listens on port 1)
        System.setProperty("browser.config", "http://127.0.0.1:1/config.json");
        System.setProperty("browser.google", "http://127.0.0.1:1");
        System.setProperty("shell.register", "http://127.0.0.1:1");
        // The audio service is built here and its binder is served for binds to its component, so
        // the activity's bind reaches this instance.
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class), audio.onBind(new Intent()));
        // The tutorial flag is set so start-up goes to the browser.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), "tdownloader_preference").put("tdownloader_preference_shown_tutorial", true);
    }

    /**
     * The class is set on the intent, so callers pass only an action. A second call in the same
     * test builds a new activity and replaces both fields.
     */
    private void start(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(MainRouterActivity.class, intent.setClassName(RuntimeEnvironment.getApplication(), MainRouterActivity.class.getName())).setup();
        activity = controller.get();
        // The loop runs at most 60 settle rounds. It stops as soon as the toolbar and the cloud
        // manager both exist, and does not fail if they never do.
        for (int i = 0; i < 60 && (activity.findViewById(R.id.browser_toolbar) == null
                || TDownloadedApplication.getInstance().getCloudManager() == null); i++) {
            settle();
        }
    }

    /**
     * The 50 ms real sleep gives background threads time to post their work, and 100 ms of looper
     * time then runs what they posted.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Controller top() {
        // Conductor.attachRouter on the container the activity already uses returns the router
        // attached there, so this is the live backstack. The top is its last entry.
        Router content = Conductor.attachRouter(activity, (ViewGroup) activity.findViewById(R.id.fl_root_container), null);
        return content.getBackstack().get(content.getBackstackSize() - 1).controller();
    }

    /**
     * The last drained action is kept here because each lastStartedAction call empties the queue.
     * A later call would return null, so the polling loops end with the seen value stored for the
     * assertion.
     */
    private String lastStartedActionSeen;

    private String lastStartedAction() {
        Intent last = null;
        // All started intents are drained. The action of the last one is returned, or null if none
        // were started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return lastStartedActionSeen = last == null ? null : last.getAction();
    }

    @Test
    public void aSectionPickedInTheDrawerOpensWhenTheDrawerHasClosed() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        DrawerLayout drawer = activity.findViewById(R.id.rl_navigation_drawer);
        // The drawer opens without animation, so a single settle is enough.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        RecyclerView menu = activity.findViewById(R.id.rv_menu_app);
        menu.findViewHolderForAdapterPosition(5).itemView.performClick(); // settings
        // The section controller is expected only after the drawer has closed.
        drawer.closeDrawer(GravityCompat.START, false); // the end of the closing slide
        settle();
        // The picked section is now the top of the content backstack.
        assertTrue(top() instanceof SettingsViewController);
    }

    @Test
    public void theTransferNotificationOpensTheTransferList() throws Exception {
        // The service is built only to read its foreground notification. getSavedIntent gives the
        // intent wrapped by the notification's PendingIntent.
        ServiceForeGroundHolderTransferOperation service = Robolectric.buildService(ServiceForeGroundHolderTransferOperation.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        start(new Intent(Intent.ACTION_MAIN)); // the app is open: the list comes over the browser
        // The tap intent reaches the running activity through newIntent, so the transfer list is
        // pushed over the browser.
        controller.newIntent(new Intent(tap));
        settle();
        assertTrue(top() instanceof TransferFilesViewController);

        // This builds a new activity, so the same intent is now checked as the launch intent.
        start(new Intent(tap)); // the app starts from the notification
        assertTrue(top() instanceof TransferFilesViewController);
    }

    /**
     * Settings is pushed onto the root controller at index 0, and five settle rounds let the push
     * finish.
     */
    private void openSettings() throws InterruptedException {
        start(new Intent(Intent.ACTION_MAIN));
        Router content = Conductor.attachRouter(activity, (ViewGroup) activity.findViewById(R.id.fl_root_container), null);
        ((it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController) content.getBackstack().get(0).controller())
                .pushSectionController("settings_tag", new SettingsViewController());
        for (int i = 0; i < 5; i++) settle();
    }

    /** Taps the button of the dialog on screen that reads text. */
    private static void tapInDialog(String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given string, ignoring case.
        // When several views match, the last one is clicked. No dialog or no match makes this
        // throw.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
        for (int i = 0; i < 5; i++) settle();
    }

    @Test
    public void theSettingsResetsEmptyTheHistoryAndTheDatabaseAfterTheirConfirmation() throws Exception {
        openSettings();
        HistoryEntry visit = new HistoryEntry();
        visit.setIdUrlData("https://a.example/");
        visit.setUrl("https://a.example/");
        // The entry is saved and the test waits for it before the reset, so the emptiness check
        // below really shows a deletion.
        HistoryRepository.getInstance().saveEntry(visit, null).blockingAwait();

        activity.findViewById(R.id.btn_reset_history).performClick();
        // The history is cleared only after the dialog's delete button is tapped.
        tapInDialog(activity.getString(R.string.delete));
        assertTrue(HistoryRepository.getInstance().queryAllEntries(null).blockingGet().isEmpty());

        // The file is placed in the app folder of the storage directory in use, so it is in the
        // folder the database reset empties.
        File saved = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo/clip.mp4");
        saved.getParentFile().mkdirs();
        assertTrue(saved.createNewFile());
        activity.findViewById(R.id.btn_reset_database).performClick();
        tapInDialog(activity.getString(R.string.delete));
        assertFalse(saved.exists());
        // After the database reset the activity is finishing.
        assertTrue(activity.isFinishing()); // the app restarts with no data
    }

    @Test
    public void theSettingsButtonsReachTheirTargetsAndPremiumStaysUnpaid() throws Exception {
        openSettings();

        activity.findViewById(R.id.btn_policy).performClick();
        // The policy button opens a view intent.
        assertEquals(Intent.ACTION_VIEW, lastStartedAction());
        activity.findViewById(R.id.rl_support_request).performClick();
        // The prefix test accepts both SEND and SEND_MULTIPLE.
        assertTrue(lastStartedAction().startsWith("android.intent.action.SEND"));
        activity.findViewById(R.id.rl_adv_ogury).performClick(); // the consent form stand-in answers "unavailable"
        activity.findViewById(R.id.btn_buy_premium).performClick();
        settle();
        // Tapping buy must leave premium unset.
        assertFalse(PurchaseManager.getInstance().checkPremium().blockingGet());
        // the referral count of this device comes from the referral store
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_actual_referral_made).getVisibility());
        activity.findViewById(R.id.btn_send_referral).performClick();
        // Up to ten settle rounds wait for the referral share to open the chooser.
        for (int i = 0; i < 10 && !Intent.ACTION_CHOOSER.equals(lastStartedAction()); i++) settle();
        assertEquals(Intent.ACTION_CHOOSER, lastStartedActionSeen);
    }

    @Test
    public void theRemoveAdsScreenOpensFromTheDrawerHeaderWithNoSurveyToStart() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        DrawerLayout drawer = activity.findViewById(R.id.rl_navigation_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        // The header entry is tapped while the drawer is open, and the drawer is then closed to
        // let the section open.
        activity.findViewById(R.id.rl_header_drawer).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        for (int i = 0; i < 5; i++) settle();
        assertTrue(top() instanceof RemoveAdvViewController);
        // The first option reads no_survey_available, meaning there is nothing to start.
        assertEquals(activity.getString(R.string.no_survey_available), ((TextView) activity.findViewById(R.id.tv_first_option_action)).getText().toString());

        activity.findViewById(R.id.tv_second_option_action).performClick(); // share the referral link
        for (int i = 0; i < 10 && !Intent.ACTION_CHOOSER.equals(lastStartedAction()); i++) settle();
        assertEquals(Intent.ACTION_CHOOSER, lastStartedActionSeen);
        activity.findViewById(R.id.tv_third_option_action).performClick(); // premium: the billing stand-in sells nothing
        settle();
        assertFalse(PurchaseManager.getInstance().checkPremium().blockingGet());
    }
    @Test
    public void thePlayerNotificationOpensThePlayerPanel() throws Exception {
        // a track in the player, and the intent of its media notification's content (MediaNotificationManager.createContentIntent)
        FileMetadataArchive track = new FileMetadataArchive();
        // Only a path is set, and the file itself is not created.
        track.setPathFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "one.mp3").getAbsolutePath());
        // The playlist is filled before start, so the launch intent finds a track to show.
        PlayerManager.getInstance(RuntimeEnvironment.getApplication()).setPlaylist(new ArrayList<>(Collections.singletonList(new ArchiveFileSource(track, "one"))));
        // This intent has the action, SINGLE_TOP flag and source extra that the player
        // notification's tap carries.
        Intent tap = new Intent("id.ixnenex.show_playlist").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("extra_source_playlist", "archive_folder");
        start(tap);
        // The playlist container has its own router, whose controller tagged
        // "PlayListViewController" must be the dismissable tracks controller.
        Router player = Conductor.attachRouter(activity, (ViewGroup) activity.findViewById(R.id.fl_playList_root_container), null);
        assertTrue(player.getControllerWithTag("PlayListViewController") instanceof PlayListTracksViewControllerDismissable);

        // Delivering the same intent again to the running activity must not push a second panel:
        // the backstack stays at 1.
        controller.newIntent(tap);
        settle();
        assertEquals(1, player.getBackstackSize());
        // The playlist is cleared so the track does not carry into later tests through the shared
        // PlayerManager.
        PlayerManager.getInstance(RuntimeEnvironment.getApplication()).clearPlaylist();
    }

    /**
     * This shadow makes GoogleApiAvailability report a non-zero status, which is never SUCCESS
     * (0), for the one test that uses it.
     */
    @Implements(GoogleApiAvailability.class)
    public static class NoPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 1; // SERVICE_MISSING
        }
    }

    /**
     * The shadow is applied only to this test through its own Config.
     */
    @Test
    @Config(shadows = NoPlayServices.class)
    public void withoutPlayServicesTheStartShowsTheirErrorDialog() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // A dialog must be on screen once start-up has run.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
