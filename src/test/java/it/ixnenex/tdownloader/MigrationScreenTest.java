/*
 * Tests drive MigrationDataStorageActivity and MigrationStorageService together. The before-method
 * waits for the application's background start-up and opens the database. migrate() then puts a
 * built service in place as the answer to the screen's start and bind calls, taps the migrate
 * button, creates the service and pumps the main looper until the service stops itself. The
 * statuses the service reported are checked for three runs: a plain run, a run with three cached
 * files, and a run whose database folder cannot be made.
 */
package it.ixnenex.tdownloader;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.migrationdatastorage.MigrationDataStorageActivity;
import it.ixnenex.tdownloader.services.MigrationStorageService;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage migration screen and its foreground service. */
@RunWith(RobolectricTestRunner.class)
public class MigrationScreenTest {

    @Before
    public void anInstallThatHasItsDatabase() throws Exception {
        // The loop waits at most 100 × 50 ms = 5 s for the task manager. It does not fail if the
        // manager never appears.
        for (int i = 0; i < 100 && TDownloadedApplication.getInstance().getTaskManager() == null; i++) {
            Thread.sleep(50); // the Application's background start-up (it creates the notification channels)
        }
        // Opening the database first means the migration has an existing database to move.
        TDownloadedApplication.getInstance().getRealm();
    }

    /** Starts the screen, taps "migrate" and lets the service run; returns the statuses it reported. */
    private List<MigrationStorageService.MigrationStatus> migrate(MigrationDataStorageActivity[] screen) throws Exception {
        // Read permission is granted, and the completed flag is reset to false, so every call
        // starts from a not-yet-migrated state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), "tdownloader_preference").put("tdownloader_migration_completed", false);
        // the system answers startForegroundService and bindService with the service
        ServiceController<MigrationStorageService> system = Robolectric.buildService(MigrationStorageService.class);
        // get() returns the instance before onCreate, so the status subscription below is in place
        // before the service does any work.
        MigrationStorageService service = system.get();
        List<MigrationStorageService.MigrationStatus> statuses = new ArrayList<>();
        service.observeStatus().subscribe(event -> statuses.add(event.status));
        // A bind to the service's component returns this instance's binder, so the screen and the
        // test share one service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MigrationStorageService.class), service.onBind(new Intent()));

        // The screen is handed back through the array so callers get both the activity and the
        // statuses.
        screen[0] = Robolectric.buildActivity(MigrationDataStorageActivity.class).setup().get();
        screen[0].findViewById(R.id.btn_migration).performClick();
        // The tap must have asked to start exactly this service class.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MigrationStorageService.class.getName(), started.getComponent().getClassName());
        // create() runs only after the start request, in the same order the system would use.
        system.create();
        assertEquals(11001, shadowOf(service).getLastForegroundNotificationId()); // in the foreground while it runs
        // The loop runs at most 100 rounds, each sleeping 50 ms and advancing the main looper by
        // 100 ms. If the service never calls stopSelf, it returns anyway and leaves the assertions
        // to fail.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return statuses;
    }

    @Test
    public void theMigrationMovesTheDataAndIsRecordedAsDone() throws Exception {
        MigrationDataStorageActivity[] screen = new MigrationDataStorageActivity[1];
        List<MigrationStorageService.MigrationStatus> statuses = migrate(screen);

        assertEquals(MigrationStorageService.MigrationStatus.COMPLETED_OK, statuses.get(statuses.size() - 1));
        // The default here is false, so a true result proves the flag was written.
        assertTrue(PreferenceStore.getInstance(screen[0], "tdownloader_preference").get("tdownloader_migration_completed", Boolean.class, false));
        // After a completed migration the app reports that it uses internal storage.
        assertTrue(StorageLocator.getInstance().isUsingInternalStorage());
    }

    @Test
    public void aMigrationOfThreeFilesEndsWithNoNotificationLeft() throws Exception {
        // Three empty files in the old cache folder give the run something to move, so it reports
        // INPROGRESS.
        File old = new File(TransferUtils.getAmerigoCacheDir());
        old.mkdirs();
        for (int i = 0; i < 3; i++) {
            assertTrue(new File(old, "video" + i + ".mp4").createNewFile());
        }
        // the run ends before the main thread takes its progress, as when the main thread is busy
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        List<MigrationStorageService.MigrationStatus> statuses = migrate(new MigrationDataStorageActivity[1]);
        // Clearing the handler restores the normal computation scheduler for later tests.
        RxJavaPlugins.setComputationSchedulerHandler(null);

        assertTrue(statuses.contains(MigrationStorageService.MigrationStatus.INPROGRESS));
        assertEquals(MigrationStorageService.MigrationStatus.COMPLETED_OK, statuses.get(statuses.size() - 1));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification, id 11001, must not be left behind once the run has ended.
        assertNull(shadowOf(notifications).getNotification(11001));
    }

    @Test
    public void aFailedMigrationIsReportedOnceAndStaysOffered() throws Exception {
        // the new database folder cannot be made: a file has its name
        File archive = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Amerigo"), ".RealmArchive");
        // Any existing folder is deleted first, because createNewFile returns false when the path
        // already exists.
        deleteAll(archive);
        archive.getParentFile().mkdirs();
        assertTrue(archive.createNewFile());

        MigrationDataStorageActivity[] screen = new MigrationDataStorageActivity[1];
        List<MigrationStorageService.MigrationStatus> statuses = migrate(screen);

        // The error has to be reported exactly once, not repeated by both the screen and the
        // service.
        assertEquals(1, statuses.stream().filter(s -> s == MigrationStorageService.MigrationStatus.COMPLETED_ERROR).count());
        assertFalse(statuses.contains(MigrationStorageService.MigrationStatus.COMPLETED_OK));
        // The default here is true, so a false result proves false was stored.
        assertFalse(PreferenceStore.getInstance(screen[0], "tdownloader_preference").get("tdownloader_migration_completed", Boolean.class, true));
        // The button's text changes to the error message, and the button remains available.
        assertEquals(screen[0].getString(R.string.migration_data_completed_with_error), ((Button) screen[0].findViewById(R.id.btn_migration)).getText().toString());
    }

    /**
     * The delete is recursive and depth-first. listFiles returns null for a plain file or a
     * missing path, so both cases end at the delete. Failed deletes are ignored.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
        file.delete();
    }
}
