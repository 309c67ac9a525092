/*
 * Drives each provider's UploadTask end to end against CloudDriveServer. A 20,000,123-byte random
 * file is uploaded into "Amerigo/Clips", a folder chain that does not exist yet and must be
 * created through FolderResolver. upload() configures ServiceFactory from the server settings,
 * builds the service with a fixed token and no refresh token, fills in the task and starts it,
 * then polls its state until 7 or 6. A pass needs state 7, a byte-identical remote file, and the
 * source file kept or removed according to the flag given to setPaused.
 */
package it.ixnenex.download;

import android.app.Application;

import example.cloudproviders.CloudDriveServer;

import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.LocalFileSource;
import it.ixnenex.cloudmanagercore.OauthSession;
import it.ixnenex.cloudmanagercore.OauthTokenClient;
import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.cloudmanagercore.dropbox.DropBoxCloudService;
import it.ixnenex.cloudmanagercore.dropbox.GoogleDriveCloudService;
import it.ixnenex.cloudmanagercore.dropbox.OneDriveService;
import it.ixnenex.transfer.FolderResolver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * An upload task as TransferManager.createTask sets it up, into a folder path that does not exist
 * yet, against the local replacement of the providers' endpoints: several chunks, then the file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudUploadTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudDriveServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
    }

    private void upload(int type, String provider, boolean deleteSource) throws Exception {
        for (Map.Entry<String, String> e : server.settings().entrySet()) {
            // This is the same key-to-static-field mapping as in CloudServicesTest, and it must
            // run before the factory reads the endpoints.
            ServiceFactory.class.getField(e.getKey().substring(6).replace('.', '_').toUpperCase()).set(null, e.getValue());
        }
        // 20,000,123 bytes: Dropbox appends 10,000,000-byte blocks, OneDrive sends 5,000,000-byte
        // chunks (the last one over that size from its offset), Google one resumable request
        byte[] data = new byte[20000123];
        // A fixed seed makes the 20,000,123 bytes, and so the chunk boundaries, the same every
        // run.
        new Random(3).nextBytes(data);
        File source = tmp.newFile("source.ts");
        Files.write(source.toPath(), data);
        OauthTokenClient client = OauthTokenClient.Builder.create().setClientId("key").setRedirectUri("app://redirect")
                .setAuthorizationUrl("app://auth").setTokenUrl(ServiceFactory.DROPBOX_TOKEN).build();
        ServiceFactory factory = ServiceFactory.createForType(type);
        factory.setSession(new OauthSession("token", client, null));
        CloudService service = factory.buildStorage();
        // The type code picks both the factory and the task class. The casts hold only because
        // createForType built the matching service.
        UploadTask task = type == 1 ? new DropBoxUploadTask((DropBoxCloudService) service)
                : type == 3 ? new GoogleDriveUploadTask((GoogleDriveCloudService) service)
                : new OneDriveUploadTask((OneDriveService) service);
        task.setTitle("upload");
        task.setFile(new LocalFileSource(source.getPath()));
        task.setParentId("video.mp4");
        task.setRemotePath("video/mp4");
        task.setFileName("Amerigo");
        task.setSourcePath("Amerigo/Clips");
        task.setActive(false);
        task.setState(1);
        // FolderResolver works over the same service, so the folders it creates are on the same
        // server folder the assertion reads.
        task.setScheduler(new FolderResolver(service));
        // The flag is passed through setPaused, and the last assertion ties it to whether
        // source.ts survives the upload.
        task.setPaused(deleteSource);
        task.start2();
        // Polls for at most 300 × 100 ms, which is 30 seconds. State 6 also ends the loop early,
        // so the assertion on 7 reports a failed task at once instead of waiting out the time.
        for (int i = 0; i < 300 && task.getState3() != 7 && task.getState3() != 6; i++) {
            Thread.sleep(100);
        }
        assertEquals(7, task.getState3());
        // The file name set through setParentId and the folder path set through setSourcePath
        // together form the remote location checked here.
        assertArrayEquals(data, Files.readAllBytes(new File(server.folder(provider), "Amerigo/Clips/video.mp4").toPath()));
        assertEquals(!deleteSource, source.exists());
    }

    @Test
    public void dropboxUploadThroughASession() throws Exception {
        upload(1, "dropbox", false);
    }

    @Test
    public void dropboxResendsFromTheOffsetTheServerReports() throws Exception {
        // the first append is cut short on the server: the next one gets 409 incorrect_offset
        server.keepOfNextAppend = 4000000;
        upload(1, "dropbox", false);
    }

    @Test
    public void googleDriveResumableUpload() throws Exception {
        upload(3, "google", false);
    }

    @Test
    public void oneDriveUploadInChunksDeletesTheMergedSource() throws Exception {
        upload(2, "onedrive", true);
    }
}
