/*
 * Exercises file operations of ArchivePresenter3 and the gallery of ArchivePresenter4 on real
 * files in the Amerigo directory of the storage folder. The view is a dynamic proxy that logs each
 * method name and its arguments in two parallel lists. setUp puts a song.mp3 at the root and
 * another in Clips, so every copy or move into /Clips finds the name taken. Each test starts an
 * operation and polls the main looper until the view receives the call that marks its end, then
 * checks the disk or the playlist repository. listed reloads a folder before picking an item, so
 * each operation works on a fresh listing.
 */
package it.ixnenex.tdownloader.archive;

import android.os.Looper;

import io.reactivex.subjects.PublishSubject;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.archive.cloudaccount.LocalArchiveListTask;
import it.ixnenex.tdownloader.model.ImageSourceModel;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.playlists.PlayListRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rename, copy and move files and a folder of the local archive (a taken name gets a free one), delete, share, the gallery, export and add to a playlist. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveFileOpsTest {

    /**
     * Parallel logs: entry i of args holds the arguments of the call named at entry i of calls, so
     * args.get(calls.indexOf(name)) reads the first call of that name.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();
    /**
     * The list from the latest showSelectedItems; listed resets it to null before each load.
     */
    private List<FileArchiveItem> shown;
    // The presenter keeps its view weakly.
    private ArchiveView2 view;
    /**
     * Held in a field, as view is, so the gallery's proxy stays reachable for the whole test.
     */
    private ArchiveView3 galleryView;
    private ArchivePresenter3 presenter;
    private File root;
    private File clips;

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        // Every path below is checked under this directory, so the archive paths "/" and "/Clips"
        // that the presenter gets map to root and clips.
        root = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        clips = new File(root, "Clips");
        // mkdirs returns false for a folder that already exists, so isDirectory also accepts one
        // that is already there.
        assertTrue(clips.mkdirs() || clips.isDirectory());
        // createNewFile returns false if the file exists, so setUp asserts that each test starts
        // without song.mp3 in either place.
        assertTrue(new File(root, "song.mp3").createNewFile());
        assertTrue(new File(clips, "song.mp3").createNewFile());
        // Lists through LocalArchiveListTask backed by the FileMetadataArchiveDao singleton; the
        // second argument is null in every test here.
        presenter = new ArchivePresenter3(new LocalArchiveListTask(FileMetadataArchiveDao.getInstance()), null);
        // The proxy answers every view method: it logs the call, keeps the list from
        // showSelectedItems and returns null, except that getPathObservable gets a fresh subject
        // that nothing ever emits on, so no search runs in these tests.
        presenter.attachView(view = (ArchiveView2) Proxy.newProxyInstance(ArchiveView2.class.getClassLoader(), new Class[]{ArchiveView2.class}, (proxy, method, a) -> {
            calls.add(method.getName());
            args.add(a);
            if (method.getName().equals("showSelectedItems")) {
                shown = (List<FileArchiveItem>) a[0];
            }
            return method.getName().equals("getPathObservable") ? PublishSubject.create() : null;
        }));
    }

    /**
     * At most 100 rounds, each advancing the main looper by 50 ms of virtual time and sleeping 20
     * ms so background work can post its result: about 2 s of real time. On timeout the failure
     * message lists every call seen, which shows how far the operation got.
     */
    private void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !calls.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(calls.toString(), calls.contains(call));
    }

    private FileArchiveItem rootSong() throws InterruptedException {
        return listed("/", "song.mp3");
    }

    /**
     * Clears both logs first, so afterwards they hold only the calls of this load and what
     * follows, and an earlier showSelectedItems cannot end the wait.
     */
    private FileArchiveItem listed(String folder, String name) throws InterruptedException {
        shown = null;
        calls.clear();
        args.clear();
        presenter.loadList(folder, null);
        waitFor("showSelectedItems");
        // No match ends in an AssertionError, never a null return.
        for (FileArchiveItem item : shown) {
            if (name.equals(item.getTitle())) {
                return item;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void aCopyIntoAFolderThatHasTheNameGetsAFreeNameAndTheSourceKeepsItsOwn() throws Exception {
        FileArchiveItem song = rootSong();
        // Copies the root song.mp3 into /Clips, where song.mp3 is taken. The copy ends with
        // showRenameDialog, and the copy is expected under song[1].mp3.
        presenter.copyFile("/Clips", song, null);
        waitFor("showRenameDialog");
        assertTrue(new File(clips, "song[1].mp3").exists());
        assertTrue(new File(root, "song.mp3").exists());
        // The source item's model still has the name song.mp3: only the copy gets the new name.
        assertEquals("song.mp3", song.getModel().getNameFile());

        // a move into the same folder takes the next free name
        song = rootSong();
        // With song.mp3 and song[1].mp3 already in Clips, the move takes song[2].mp3 and removes
        // the file from the root. It ends with showMessageFor.
        presenter.moveItemTo("/Clips", song, null);
        waitFor("showMessageFor");
        assertTrue(new File(clips, "song[2].mp3").exists());
        assertFalse(new File(root, "song.mp3").exists());
    }

    @Test
    public void aRenamedFileKeepsItsExtension() throws Exception {
        // Only the base name tune is given. tune.mp3 on disk shows that the presenter keeps the
        // old extension.
        presenter.renameEntry(rootSong(), "tune");
        waitFor("showItemDetails");
        assertTrue(new File(root, "tune.mp3").exists());
        assertFalse(new File(root, "song.mp3").exists());
    }

    @Test
    public void aFileAddedToAPlaylistBecomesItsTrack() throws Exception {
        // The returned entry's id is used below to read the stored playlist back.
        PlayListGroupEntry playlist = PlayListRepository.getInstance().createPlayList("Mix");
        presenter.addToPlaylist(rootSong(), playlist);
        waitFor("showAddedToPlaylist");
        // The first argument of showAddedToPlaylist must be Boolean.TRUE, and the stored playlist
        // must then hold exactly one track.
        assertEquals(Boolean.TRUE, args.get(calls.indexOf("showAddedToPlaylist"))[0]);
        assertEquals(1, PlayListRepository.getInstance().getPlayList(playlist.getId()).getTrackEntryList().size());
    }

    @Test
    public void manyAreCopiedThenDeleted() throws Exception {
        // copyItems takes a list of ArchiveEntry and deleteItems a list of FileArchiveItem, so
        // each call gets its own list.
        ArrayList<ArchiveEntry> selected = new ArrayList<>();
        selected.add(rootSong());
        presenter.copyItems("/Clips", selected, null);
        // showSelectionStates ends the batch copy. The name clash gives song[1].mp3 again.
        waitFor("showSelectionStates");
        assertTrue(new File(clips, "song[1].mp3").exists());

        ArrayList<FileArchiveItem> delete = new ArrayList<>();
        // The item to delete comes from a new listing made after the copy.
        delete.add(rootSong());
        presenter.deleteItems(delete);
        waitFor("showItems");
        assertFalse(new File(root, "song.mp3").exists());
    }

    @Test
    public void anExportedFileIsWrittenOrOffersTheDocumentPicker() throws Exception {
        presenter.exportItem(rootSong());
        // Either call ends the wait, since which one comes depends on the storage checked below.
        for (int i = 0; i < 100 && !calls.contains("showFolderTitle") && !calls.contains("showConfirmation"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // On internal storage only showConfirmation is expected. Otherwise the presenter must show
        // a folder title and leave a copy at Amerigo_exported/song.mp3 on external storage.
        if (StorageLocator.getInstance().isUsingInternalStorage()) {
            assertTrue(calls.toString(), calls.contains("showConfirmation"));
        } else {
            assertTrue(calls.toString(), calls.contains("showFolderTitle"));
            assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "Amerigo_exported/song.mp3").exists());
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theGalleryShowsTheFolderImagesAndDeletesOne() throws Exception {
        for (String name : new String[]{"a.jpg", "b.png"}) {
            File image = new File(root, name);
            assertTrue(image.createNewFile());
            assertTrue(FileMetadataArchiveDao.getInstance().createArchive(name, image.getAbsolutePath(), "image/*",
                    java.util.UUID.randomUUID().toString(), 0, "/", 0, name.substring(2), false, null));
        }
        // Both constructor arguments are null. This presenter gets its own logging proxy that
        // returns null for every call.
        ArchivePresenter4 gallery = new ArchivePresenter4(null, null);
        galleryView = (ArchiveView3) Proxy.newProxyInstance(ArchiveView3.class.getClassLoader(), new Class[]{ArchiveView3.class}, (proxy, method, a) -> {
            calls.add(method.getName());
            args.add(a);
            return null;
        });
        gallery.attachView(galleryView);
        // The first argument of the first showItems is the list of images in "/": both registered
        // files.
        gallery.loadImages(1, "/", null);
        waitFor("showItems");
        List<ImageSourceModel> images = (List<ImageSourceModel>) args.get(calls.indexOf("showItems"))[0];
        assertEquals(2, images.size());

        // showImage marks the end of the delete, after which one of the two image files must
        // remain.
        gallery.deleteImage(images.get(0));
        waitFor("showImage");
        assertEquals(1, root.list((dir, name) -> name.endsWith(".jpg") || name.endsWith(".png")).length);
    }

    @Test
    public void aSharedFileIsReadThroughTheLocalFileProvider() throws Exception {
        // Three bytes give the provider's SIZE column a value to check.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(root, "song.mp3"))) {
            out.write("abc".getBytes());
        }
        android.net.Uri uri = it.ixnenex.LocalFileContentProvider.buildUri(rootSong().getModel());
        assertEquals("content", uri.getScheme());
        // as the manifest declares it
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = uri.getAuthority();
        info.grantUriPermissions = true;
        org.robolectric.Robolectric.buildContentProvider(it.ixnenex.LocalFileContentProvider.class).create(info);
        // the receiving app reads the name and size of the shared file
        try (android.database.Cursor cursor = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // DISPLAY_NAME is the bare file name and SIZE the 3 bytes written above.
            assertEquals("song.mp3", cursor.getString(cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
    }

    @Test
    public void aFolderIsCopiedWithItsFiles() throws Exception {
        // Other is the target folder. It starts empty.
        assertTrue(new File(root, "Other").mkdir());
        // Requires song.mp3 in Clips before the copy.
        listed("Clips", "song.mp3");
        // The item for Clips comes from the root listing, and copyFolder places it under /Other.
        presenter.copyFolder("/Other", listed("/", "Clips"), null);
        waitFor("showFolderCopied");
        // The folder arrives with its file, and the source folder keeps its own.
        assertTrue(new File(root, "Other/Clips/song.mp3").exists());
        assertTrue(new File(clips, "song.mp3").exists());
    }
}
