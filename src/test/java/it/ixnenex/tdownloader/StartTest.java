/*
 * Starts MainRouterActivity with a launcher intent under Robolectric and checks where each start
 * leads: the intro on the first run, the storage-migration offer, URLs passed in intents, consent
 * results, the offline start, the rating prompt and the rewarded-action callbacks.
 * startAsANewProcess runs before each test: it points network endpoints at a closed local port,
 * clears the StorageLocator singleton and answers bindService for BackgroundAudioService with a
 * real binder. Tests seed and read state through PreferenceStore under "tdownloader_preference"
 * and through default shared preferences. idle advances the main looper while also giving
 * background threads real time.
 */
package it.ixnenex.tdownloader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.ixnenex.IntroAppActivity;
import it.ixnenex.amerigo.R;
import it.ixnenex.isgdpr.ISGDPRDefaultConsentActivity;
import it.ixnenex.isgdpr.ISGdprConsentLayout;
import it.ixnenex.isgdpr.ResourceIds;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.migrationdatastorage.MigrationDataStorageActivity;
import it.ixnenex.tdownloader.services.BackgroundAudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the launcher (Application of the manifest, then MainRouterActivity). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Intent launcher() {
        // The intent the home screen sends: ACTION_MAIN with CATEGORY_LAUNCHER, aimed explicitly
        // at MainRouterActivity.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainRouterActivity.class.getName());
    }

    @Before
    public void startAsANewProcess() throws Exception {
        // the servers the start reaches are on this machine (nothing listens on port 1)
        System.setProperty("browser.config", "http://127.0.0.1:1/config.json");
        System.setProperty("browser.google", "http://127.0.0.1:1");
        System.setProperty("shell.register", "http://127.0.0.1:1");
        // Robolectric keeps static fields between tests; a new process has made no storage choice yet
        Field locator = StorageLocator.class.getDeclaredField("instance");
        locator.setAccessible(true);
        locator.set(null, null);
        // bindService is answered as the system does: with the binder of the started service
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class), audio.onBind(new Intent()));
    }

    /**
     * Twenty rounds of 50 ms on the main looper, about one second of looper time in all. Each
     * round is followed by a 10 ms real sleep so background threads can post their results before
     * the next round.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Takes the oldest started-activity intent not yet read and returns its class name. It returns
     * null when nothing was started or the intent has no explicit component, and each call
     * consumes one intent.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theFirstStartShowsTheIntroAndTheNextOneDoesNot() throws Exception {
        // On a first start the router must hand over to IntroAppActivity.
        MainRouterActivity first = Robolectric.buildActivity(MainRouterActivity.class, launcher()).setup().get();
        assertEquals(IntroAppActivity.class.getName(), nextStarted(first));

        IntroAppActivity intro = Robolectric.buildActivity(IntroAppActivity.class).setup().get();
        assertFalse(intro.isFinishing()); // the screen stays until the user leaves it
        intro.findViewById(R.id.btn_intro_start).performClick();
        assertTrue(intro.isFinishing());
        // The click must record the tutorial as shown under this key (default false), and that is
        // what lets the second start skip the intro.
        assertTrue(PreferenceStore.getInstance(intro, "tdownloader_preference").get("tdownloader_preference_shown_tutorial", Boolean.class, false));

        // Built on the same test application, so it reads the preference written above.
        MainRouterActivity second = Robolectric.buildActivity(MainRouterActivity.class, launcher()).setup().get();
        assertNotEquals(IntroAppActivity.class.getName(), nextStarted(second));
    }

    @Test
    public void aStartAfterTheIntroWithTheStorageMigrationNotDoneOffersIt() throws Exception {
        // the Application's background start-up records a fresh install as migrated: let it end first
        for (int i = 0; i < 100 && TDownloadedApplication.getInstance().getTaskManager() == null; i++) {
            Thread.sleep(50);
        }
        // The task manager is polled every 50 ms for at most 100 rounds, about five seconds,
        // before these flags are written, so a non-null task manager marks the end of that
        // start-up.
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), "tdownloader_preference");
        store.put("tdownloader_preference_shown_tutorial", true);
        // With the tutorial shown and migration marked as not done, the router must start
        // MigrationDataStorageActivity.
        store.put("tdownloader_migration_completed", false);

        MainRouterActivity activity = Robolectric.buildActivity(MainRouterActivity.class, launcher()).setup().get();
        assertEquals(MigrationDataStorageActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void aUrlInANewLaunchIntentIsOpenedInsteadOfTheOldOne() throws Exception {
        // The URL travels as the "url" extra of the launcher intent.
        ActivityController<MainRouterActivity> controller = Robolectric.buildActivity(MainRouterActivity.class, launcher().putExtra("url", "https://one.example/")).setup();
        MainRouterActivity activity = controller.get();
        idle();
        Intent opened = null;
        // Drains every started intent and keeps the last ACTION_VIEW one, since other screens may
        // be started around it. If none is found, opened stays null and the getData call below
        // fails.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) opened = next;
        }
        assertEquals("https://one.example/", String.valueOf(opened.getData()));

        // newIntent delivers the second launch to the same activity. The queue is drained again,
        // so only intents started after it are checked.
        controller.newIntent(launcher().putExtra("url", "https://two.example/"));
        idle();
        opened = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) opened = next;
        }
        assertEquals("https://two.example/", String.valueOf(opened.getData()));
    }

    @Test
    public void aDeniedConsentPageIsRecordedAsRejected() throws Exception {
        MainRouterActivity activity = Robolectric.buildActivity(MainRouterActivity.class, launcher()).setup().get();
        // A "denied" result must be stored as STATE_REJECTED under state_consent in default shared
        // preferences. The default of -1 makes a missing value fail.
        activity.onActivityResult(11000, Activity.RESULT_OK, new Intent().putExtra("result", "denied"));
        assertEquals((int) ConsentState.STATE_REJECTED,
                PreferenceManager.getDefaultSharedPreferences(activity).getInt("state_consent", -1));

        // A "granted" result with the same request code must overwrite that with
        // STATE_NOT_REQUIRED.
        activity.onActivityResult(11000, Activity.RESULT_OK, new Intent().putExtra("result", "granted"));
        assertEquals((int) ConsentState.STATE_NOT_REQUIRED,
                PreferenceManager.getDefaultSharedPreferences(activity).getInt("state_consent", -1));
    }

    @Test
    public void theConsentPageStaysOpenWhenAnImageFailsAndClosesOnceWhenThePageFails() throws Exception {
        // as onPurchaseProduct starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ISGDPRDefaultConsentActivity.class)
                .putExtra("url", "http://consent-service.example/consent.html").putExtra("redirect", "isgdpr://");
        ISGDPRDefaultConsentActivity activity = Robolectric.buildActivity(ISGDPRDefaultConsentActivity.class, intent).setup().get();
        // The consent layout holds the WebView as its first child. The shadow exposes the
        // WebViewClient the activity installed, so errors can be fed to it directly.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(ResourceIds.is_consent_component)).getChildAt(0);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A failed host lookup is used for both calls; only the request differs.
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // A failing image is not a main-frame request, so the page must stay open.
        client.onReceivedError(page, request("http://consent-service.example/logo.png", false), error);
        assertFalse(activity.isFinishing());

        // A one-element array lets the anonymous listener count calls. The listener still forwards
        // to activity.onClose so the screen closes as usual.
        int[] closes = {0};
        ISGdprConsentLayout layout = activity.findViewById(ResourceIds.is_consent_component);
        layout.setListener(new ISGdprConsentLayout.ConsentListener() {
            public void onClose() { closes[0]++; activity.onClose(); }
            public void onDenied() {}
            public void onBuy() {}
            public void onGranted() {}
        });
        // The same error on the main-frame request must close exactly once, finish the activity
        // and set "close" as the result extra.
        client.onReceivedError(page, request("http://consent-service.example/consent.html", true), error);
        assertEquals(1, closes[0]);
        assertTrue(activity.isFinishing());
        assertEquals("close", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    /**
     * Only the URL and the main-frame flag vary; everything else answers as a plain GET with no
     * headers, no redirect and no gesture.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void offlineTheBrowserComesUpAtOnceAndNoAdIsSetUp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), "tdownloader_preference").put("tdownloader_preference_shown_tutorial", true);
        MainRouterActivity activity = Robolectric.buildActivity(MainRouterActivity.class, launcher()).setup().get();
        idle(); // one second, well before the three-second start-up timer
        // The toolbar must exist after one second of looper time, and the ad banner container must
        // have no children.
        assertNotNull(activity.findViewById(R.id.browser_toolbar));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.rl_adv_banner)).getChildCount());
    }

    @Test
    public void theRatingPromptComesOnTheSixthStartAfterThreeDaysAndNotAgainWithinAWeek() throws Exception {
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), "tdownloader_preference");
        store.put("tdownloader_preference_shown_tutorial", true);
        // A stored count of 5 makes this start the sixth, and a first open four days ago is past
        // the three-day mark.
        store.put("tdownloader_start_app_count", 5);
        store.put("tdownloader_first_open_app", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4));
        MainRouterActivity activity = Robolectric.buildActivity(MainRouterActivity.class, launcher()).setup().get();
        // Three idle calls give about three seconds of looper time for the prompt to appear.
        idle();
        idle();
        idle();
        // The prompt stores the time it was shown, so a positive value proves it appeared.
        long shown = store.get("tdownloader_last_show_rating_timestamp", Long.class);
        assertTrue(shown > 0);
        assertNotNull(activity.findViewById(R.id.tb_vote_app));

        // Moving the last-shown time back six days keeps it within a week. The next start must
        // therefore neither show the prompt nor rewrite the timestamp.
        store.put("tdownloader_last_show_rating_timestamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));
        // The value is read back so the comparison uses exactly what the store holds.
        long sixDaysAgo = store.get("tdownloader_last_show_rating_timestamp", Long.class);
        MainRouterActivity next = Robolectric.buildActivity(MainRouterActivity.class, launcher()).setup().get();
        idle();
        idle();
        idle();
        assertEquals(sixDaysAgo, (long) store.get("tdownloader_last_show_rating_timestamp", Long.class));
        assertNull(next.findViewById(R.id.tb_vote_app));
    }

    @Test
    public void aRewardedActionWithNoVideoToShowIsDismissedOnceAndNeverConfirmed() throws Exception {
        MainRouterActivity activity = Robolectric.buildActivity(MainRouterActivity.class, launcher()).setup().get();
        // Each callback appends a word, so one string checks both the order and the number of
        // calls.
        StringBuilder calls = new StringBuilder();
        activity.setActionCallback(new BaseController.ActionCallback() {
            @Override
            public void onConfirm() {
                calls.append("loading ");
            }

            @Override
            public void onCancel() {
                calls.append("rewarded ");
            }

            @Override
            public void onDismiss2() {
                calls.append("fallback ");
            }
        });
        // Ten idle calls give about ten seconds of looper time. Over that span onConfirm must run
        // once, then onDismiss2 once, and onCancel never.
        for (int i = 0; i < 10; i++) {
            idle(); // the stand-in's rewarded video keeps failing to load and is retried meanwhile
        }
        assertEquals("loading fallback ", calls.toString());
    }
}
