/*
 * Tests exercise manifest components one at a time inside the Robolectric application. They cover
 * the consent init provider, the package-replaced broadcast, the transfer foreground service's
 * delayed stop and the local file content provider. Each component is built directly and driven
 * through Robolectric controllers and the main looper.
 */
package it.ixnenex.tdownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;

import it.ixnenex.LocalFileContentProvider;
import it.ixnenex.isgdpr.ConsentManager;
import it.ixnenex.isgdpr.ISGdprInitProvider;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.services.ServiceForeGroundHolderTransferOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receivers, provider and transfer service of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ShellComponentsTest {
    /**
     * This field holds the Robolectric application shared by every test in the class.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theConsentProviderMarksTheConsentToolPresentAtProcessStart() throws Exception {
        // a new process: no consent manager yet (Robolectric keeps static fields between tests)
        Field manager = ConsentManager.class.getDeclaredField("instance");
        // Reflection clears the private static "instance" field, so the provider has to create the
        // manager again.
        manager.setAccessible(true);
        manager.set(null, null);
        // setupContentProvider creates the provider and calls its onCreate.
        Robolectric.setupContentProvider(ISGdprInitProvider.class); // as the process start creates the manifest's providers
        // The default here is false, so true proves the flag was written to the default shared
        // preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("IABConsent_CMPPresent", false));
    }

    @Test
    public void anAppUpdateClearsTheAppsNotifications() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 7 is posted directly, so it has to be removed by the broadcast
        // alone.
        notifications.notify(7, new Notification());
        // setPackage limits delivery to this app's receivers, and idling the looper delivers the
        // broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theTransferServiceStaysInTheForegroundUntilTwoSecondsAfterTheStop() {
        // create() alone puts the service in the foreground with id 5001.
        ServiceController<ServiceForeGroundHolderTransferOperation> service = Robolectric.buildService(ServiceForeGroundHolderTransferOperation.class).create();
        assertEquals(5001, shadowOf(service.get()).getLastForegroundNotificationId());

        // The "stop_service" action arrives with flags 0 and start id 1.
        service.withIntent(new Intent("stop_service")).startCommand(0, 1);
        // After 1 s, the delay before the stop has not yet passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.withIntent(new Intent()).startCommand(0, 2); // a new transfer cancels the stop
        // At 4 s after the first stop request the service is still running, so the plain intent
        // cancelled the stop rather than only postponing it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        service.withIntent(new Intent("stop_service")).startCommand(0, 3);
        // Exactly 2 s after the second stop request, the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anArchiveFileIsServedToOtherAppsAsAContentUri() throws Exception {
        File file = new File(app.getFilesDir(), "Amerigo/clip.mp4");
        file.getParentFile().mkdirs();
        // Three bytes are written so the size column can be checked as 3.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        FileMetadataArchive archived = new FileMetadataArchive();
        // Only the path is set, and the provider works out the name and size from the file.
        archived.setPathFile(file.getAbsolutePath());

        Uri uri = LocalFileContentProvider.buildUri(archived);
        assertEquals("content", uri.getScheme());
        // The query passes a null projection. try-with-resources closes the cursor. getColumnIndex
        // returns -1 for a missing column.
        try (Cursor about = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(about.moveToFirst());
            assertEquals("clip.mp4", about.getString(about.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, about.getLong(about.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
