/*
 * Runs the same storage-service checks three times, once for each provider row from providers(),
 * each time against a local CloudDriveServer whose files live in a temporary folder. setUp points
 * ServiceFactory's static endpoint fields at that server and seeds the provider's folder with
 * Docs/a.txt, pic.jpg and song.mp3. It then gets a token through OauthTokenClient and builds the
 * service from ServiceFactory with an OauthSession. Each test drives the service through
 * blockingGet and checks either the returned models or the files on disk. tearDown stops the
 * server, and the next test starts over with a new folder.
 */
package it.ixnenex.cloudmanagercore;

import example.cloudproviders.CloudDriveServer;

import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.cloudmanagercore.dropbox.DropBoxCloudService;
import it.ixnenex.cloudmanagercore.dropbox.GoogleDriveCloudService;
import it.ixnenex.cloudmanagercore.dropbox.OneDriveService;
import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The three services as CloudAccountManager builds them (ServiceFactory + OauthSession), against
 * the local replacement of the providers' endpoints.
 */
@RunWith(Parameterized.class)
public class CloudServicesTest {

    /**
     * Each test gets its own directory for the server's file store, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Parameterized.Parameters(name = "{1}")
    public static List<Object[]> providers() {
        // Each row holds three values: the service type passed to ServiceFactory.createForType and
        // to the token-URL choice, the provider's folder name on the server, and the path that
        // lists that provider's root. The name column ({1}) labels each run.
        return Arrays.asList(new Object[][]{{1, "dropbox", ""}, {3, "google", "root"}, {2, "onedrive", "drive/root"}});
    }

    private final int type;
    private final String provider;
    private final String root;
    /**
     * setUp rebuilds the server, session and service for every test, and tearDown stops only the
     * server.
     */
    private CloudDriveServer server;
    private OauthSession session;
    private CloudService service;
    private File folder;

    public CloudServicesTest(int type, String provider, String root) {
        this.type = type;
        this.provider = provider;
        this.root = root;
    }

    @Before
    public void setUp() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        for (Map.Entry<String, String> e : server.settings().entrySet()) {
            // Each setting key names a public static ServiceFactory field: the first six
            // characters are dropped, dots become underscores and the rest is upper-cased, so a
            // key such as cloud.dropbox.token would set DROPBOX_TOKEN. A key with no matching
            // field makes getField throw, which fails setUp.
            ServiceFactory.class.getField(e.getKey().substring(6).replace('.', '_').toUpperCase()).set(null, e.getValue());
        }
        folder = server.folder(provider);
        new File(folder, "Docs").mkdirs();
        Files.write(new File(folder, "Docs/a.txt").toPath(), "hello".getBytes());
        Files.write(new File(folder, "pic.jpg").toPath(), "jpg".getBytes());
        Files.write(new File(folder, "song.mp3").toPath(), "mp3".getBytes());
        // Google lists newest first, then by name: the same time keeps the order by name
        new File(folder, "song.mp3").setLastModified(new File(folder, "pic.jpg").lastModified());
        // Types 1 and 3 select their token endpoints by name, and any other type gets the OneDrive
        // one.
        String tokenUrl = type == 1 ? ServiceFactory.DROPBOX_TOKEN : type == 3 ? ServiceFactory.GOOGLE_TOKEN : ServiceFactory.ONEDRIVE_TOKEN;
        OauthTokenClient client = OauthTokenClient.Builder.create().setClientId("key").setRedirectUri("app://redirect")
                .setAuthorizationUrl("app://auth").setTokenUrl(tokenUrl).build();
        // A fixed authorization code is traded for a token at the server. The refresh token goes
        // into the session, which anExpiredTokenIsRefreshedAndTheCallRetried relies on.
        AccessServiceTokenData token = client.requestAccessToken("code", null, null).blockingGet();
        session = new OauthSession(token.getService_access_token(), client, token.getRefresh_token());
        ServiceFactory factory = ServiceFactory.createForType(type);
        factory.setSession(session);
        service = factory.buildStorage();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Lists at most 50 children of parentPath in a single page and returns the first one whose
     * name matches exactly, or null. Callers that chain getPath on the result fail with a
     * NullPointerException when the item is missing.
     */
    private CloudServiceObject find(String parentPath, String name) {
        for (CloudServiceObject o : service.getListImagesInFolder(parentPath, 50, null).blockingGet().getCloudObjects()) {
            if (o.getName().equals(name)) return o;
        }
        return null;
    }

    @Test
    public void quotaAndUserOfTheAccount() {
        assertTrue(service.getSpaceAllocation().blockingGet().getAllocatedSpace() > 0);
        assertNotNull(service.getUserInfo().blockingGet().getAccount_id());
    }

    @Test
    public void browsingListsFoldersAndFiles() {
        List<String> names = new ArrayList<>();
        for (CloudServiceObject o : service.getListImagesInFolder(root, 50, null).blockingGet().getCloudObjects()) {
            // Name and type are recorded together. The expected list has the folder as type 2 and
            // the files as type 1, in the order the server returns them.
            names.add(o.getName() + ":" + o.getType());
        }
        assertEquals(Arrays.asList("Docs:2", "pic.jpg:1", "song.mp3:1"), names);
        // Docs is opened through the path the listing gave it, so the same line works for all
        // three root forms.
        assertEquals("a.txt", service.getListImagesInFolder(find(root, "Docs").getPath(), 50, null).blockingGet().getCloudObjects().get(0).getName());
    }

    @Test
    public void everyPageIsReachedThroughTheContinuation() throws Exception {
        // Five one-byte files on top of the three seeded items make eight entries.
        for (int i = 0; i < 5; i++) Files.write(new File(folder, "f" + i + ".txt").toPath(), new byte[]{1});
        // With pages of three, eight entries arrive as 3 + 3 + 2. The loop must therefore run
        // three times, passing null first and then each page's getDataForContinue value.
        server.pageSize = 3;
        int count = 0, pages = 0;
        String next = null;
        CloudServiceListInFolderModel page;
        do {
            page = service.getListImagesInFolder(root, 3, next).blockingGet();
            count += page.getCloudObjects().size();
            next = page.getDataForContinue();
            pages++;
        } while (page.isHasMore());
        assertEquals(8, count);
        assertEquals(3, pages);
    }

    @Test
    public void createRenameMoveAndCopy() throws Exception {
        CloudServiceObject docs = find(root, "Docs");
        // The new folder must come back with the folder type, 2.
        assertEquals(2, service.createFolder(docs, "New").blockingGet().getType());
        // Renaming to "photo" must keep the .jpg extension in the returned name.
        assertEquals("photo.jpg", service.renameItem(find(root, "pic.jpg"), "photo").blockingGet().getName());
        // A folder with a dot in its name holding a file without an extension: renaming "notes"
        // must give exactly "readme".
        new File(folder, "v1.2").mkdirs();
        Files.write(new File(folder, "v1.2/notes").toPath(), "n".getBytes());
        assertEquals("readme", service.renameItem(find(find(root, "v1.2").getPath(), "notes"), "readme").blockingGet().getName());
        // copyItem and moveItem take the target folder first and the item second. After the copy,
        // song.mp3 must exist in both the root and Docs, which the last two assertions check.
        service.copyItem(docs, find(root, "song.mp3")).blockingGet();
        // docs is reused from before the renames; its path still reaches Docs because only pic.jpg
        // and notes were renamed.
        service.moveItem(find(docs.getPath(), "New"), find(root, "photo.jpg")).blockingGet();
        assertTrue(new File(folder, "Docs/New/photo.jpg").isFile());
        assertTrue(new File(folder, "Docs/song.mp3").isFile());
        assertTrue(new File(folder, "song.mp3").isFile());
    }

    @Test
    public void deleteRemovesTheItemAndShareKeepsIt() {
        // the screens call setItemShared(item, true) to delete and deleteItem(item, false) to share
        assertNotNull(service.deleteItem(find(root, "song.mp3"), false).blockingGet().getUrlWebFile());
        assertTrue(new File(folder, "song.mp3").exists());
        service.setItemShared(find(root, "song.mp3"), true).blockingGet();
        assertFalse(new File(folder, "song.mp3").exists());
    }

    @Test
    public void searchFindsByNameInAFolderAndEverywhere() {
        CloudServiceObject docs = find(root, "Docs");
        // A search scoped to Docs must match the partial name "a.t", and getSharedLinks with "pic"
        // must find pic.jpg from the whole account.
        assertEquals("a.txt", service.searchWithText(docs, "a.t").blockingGet().getCloudObjects().get(0).getName());
        assertEquals("pic.jpg", service.getSharedLinks("pic").blockingGet().getCloudObjects().get(0).getName());
    }

    @Test
    public void anUploadPathReusesFoldersAndCreatesTheMissingOnes() throws Exception {
        // A plain file named New occupies the name the upload path wants as a folder. The path
        // walk must therefore create New (1) beside it. The sorted listing reads New, New (1),
        // a.txt because upper-case letters sort before lower-case ones.
        Files.write(new File(folder, "Docs/New").toPath(), "a file, not the folder".getBytes());
        // toList waits until the upload stream completes.
        service.startUpload(null, "Docs/New").toList().blockingGet();
        assertEquals(Arrays.asList("New", "New (1)", "a.txt"), sorted(new File(folder, "Docs").list()));
        assertTrue(new File(folder, "Docs/New (1)").isDirectory());
    }

    /**
     * File.list gives no defined order, so the names are sorted before they are compared.
     */
    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() {
        String old = session.getAccessToken();
        // The server now treats the current token as expired. getUserInfo must still succeed,
        // which takes a refresh and a retried call, and the session must end up holding a
        // different token.
        server.expiredToken = old;
        assertNotNull(service.getUserInfo().blockingGet().getAccount_id());
        assertNotEquals(old, session.getAccessToken());
    }

    @Test
    public void anUploadArrivesWhole() throws Exception {
        // 20000 random bytes from a fixed seed, so every run uploads the same content.
        byte[] data = new byte[20000];
        new java.util.Random(7).nextBytes(data);
        io.reactivex.functions.Consumer<Long> progress = bytes -> { };
        // Each provider's service has its own chunked-upload calls, so the branch follows the
        // concrete class. All three must leave "my up.bin", with a space in its name,
        // byte-identical to data.
        if (service instanceof DropBoxCloudService) {
            DropBoxCloudService dropbox = (DropBoxCloudService) service;
            // The session id from the start response ties the append and finish calls to the same
            // upload.
            String id = dropbox.startUploadSession(new ByteArrayInputStream(data), progress).blockingGet().getSession_id();
            dropbox.appendUploadSession(new ByteArrayInputStream(data), 1, id, data.length, progress).blockingGet();
            dropbox.finishUploadSession(new ByteArrayInputStream(data), data.length, id, null, "my up.bin", 0L, progress).blockingGet();
        } else if (service instanceof GoogleDriveCloudService) {
            GoogleDriveCloudService drive = (GoogleDriveCloudService) service;
            // The Location header of the session-start response is the URL the bytes are sent to.
            String location = drive.startNewSessionUpload("application/octet-stream", "my up.bin", data.length, null).blockingGet().headers().get("Location");
            drive.uploadInSession(data.length, "application/octet-stream", 0, new ByteArrayInputStream(data), location, progress).blockingGet();
        } else {
            OneDriveService onedrive = (OneDriveService) service;
            String url = onedrive.startUploadSession(null, "my up.bin").blockingGet().body().getUploadUrl();
            // A single chunk from offset 0 carries all 20000 bytes, and the test expects status
            // 201 for it.
            assertEquals(201, onedrive.uploadChunk(data.length, 0, new ByteArrayInputStream(data), url, progress).blockingGet().code());
        }
        // The uploaded file is read straight from the server's folder.
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "my up.bin").toPath()));
    }
}
