/*
 * The app is started from the launcher with its remote addresses on a closed loopback port, a
 * built BackgroundAudioService bound in place of the real one, and the tutorial marked as seen.
 * After waiting for the browser toolbar and the cloud manager, the test pushes the settings
 * controller over the browser and taps the mobile-data switch. It then checks that the stored
 * preference and the mobile-data flags of all three managers have become true.
 */
package it.ixnenex.tdownloader;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Router;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.services.BackgroundAudioService;
import it.ixnenex.tdownloader.settings.SettingsViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void theMobileDataSwitchAllowsTransfersOverMobileDataInEveryManager() throws Exception {
        System.setProperty("browser.config", "http://127.0.0.1:1/config.json");
        System.setProperty("browser.google", "http://127.0.0.1:1");
        System.setProperty("shell.register", "http://127.0.0.1:1");
        // The audio service is created here, and its binder is returned for binds to its
        // component, so the activity's bind gets this instance.
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class), audio.onBind(new Intent()));
        // Marking the tutorial as seen lets the launch go straight on to the browser.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), "tdownloader_preference").put("tdownloader_preference_shown_tutorial", true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainRouterActivity.class.getName());
        // setup() takes the activity through create, start and resume.
        MainRouterActivity activity = Robolectric.buildActivity(MainRouterActivity.class, launch).setup().get();
        // the start-up ends with the browser as the root; the managers come up in the background
        for (int i = 0; i < 60 && (activity.findViewById(R.id.browser_toolbar) == null
                || TDownloadedApplication.getInstance().getCloudManager() == null); i++) {
            // The wait lasts at most 60 rounds: 3 s of real sleep and 6 s of main-looper time. It
            // does not fail on its own if the wait times out.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        // the drawer's "settings" entry pushes the settings screen over the browser
        Router content = Conductor.attachRouter(activity, (ViewGroup) activity.findViewById(R.id.fl_root_container), null);
        ((BaseMasterSectionMenuViewController) content.getBackstack().get(0).controller())
                .pushSectionController("settings_tag", new SettingsViewController());
        // Half a second of looper time lets the push finish before the switch is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        SwitchCompat mobileData = activity.findViewById(R.id.swt_allow_mobile_transfer);
        // The click is expected to turn the switch from off to on.
        mobileData.performClick();
        // Ten rounds of sleep and idle let background work post its results to the main thread
        // before the checks.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(PreferenceStore.getInstance(activity, "tdownloader_preference").get("allow_mobile_data_transfer", Boolean.class));
        // the browser downloads, the cloud downloads and the cloud uploads take the switch
        TDownloadedApplication app = TDownloadedApplication.getInstance();
        assertTrue(app.getAppManager().getAllowMobileData());
        assertTrue(app.getCloudManager().getDriveManager().getAllowMobileData());
        assertTrue(app.getCloudManager().getOauthManager().getAllowMobileData());
    }
}
