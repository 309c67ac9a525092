/*
 * Runs a local cloud-drive server, links a session to it and checks the listing that the folder
 * presenter offers for playlist picking. Files go into the server's google folder, the presenter
 * loads root, and a proxy view records every showFolder result. The test idles the background
 * machinery until the first result arrives, then compares sorted names: the folder and the mp3 and
 * mp4 files stay, and the text file is dropped.
 */
package it.ixnenex.tdownloader.playlists;

import android.app.Application;

import example.cloudproviders.CloudDriveServer;

import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.tdownloader.archive.CloudJobsTest;
import it.ixnenex.transfer.CloudAccountManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Picking tracks for a playlist in a cloud folder (PickTracksRemoteFolderViewController's presenter). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudPickTracksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudDriveServer server;
    private CloudFolderView view;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFolderPageOffersItsFoldersAndPlayableFilesOnly() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        File folder = server.folder("google");
        new File(folder, "Albums").mkdirs();
        Files.write(new File(folder, "song.mp3").toPath(), "mp3".getBytes());
        Files.write(new File(folder, "clip.mp4").toPath(), "mp4".getBytes());
        Files.write(new File(folder, "notes.txt").toPath(), "txt".getBytes());
        CloudAccountManager manager = CloudJobsTest.start(server).getCloudManager();
        CloudServiceSession session = CloudJobsTest.link(manager, 3);
        final List<MediaScanResult> shown = new ArrayList<>();
        CloudFolderPresenter presenter = new CloudFolderPresenter(session);
        // held here: the presenter keeps its view only weakly
        presenter.attachView(view = (CloudFolderView) Proxy.newProxyInstance(CloudFolderView.class.getClassLoader(),
                new Class[]{CloudFolderView.class}, (proxy, method, args) -> {
                    // Only showFolder is recorded; every other view call is ignored and answered
                    // with null.
                    if (method.getName().equals("showFolder")) {
                        shown.add((MediaScanResult) args[0]);
                    }
                    return null;
                }));
        presenter.loadFolder("root", 50, null);
        // Runs at most 100 idle rounds and stops as soon as the first listing has been recorded.
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            CloudJobsTest.idle();
        }
        List<String> names = new ArrayList<>();
        for (PlaylistTrackItem track : shown.get(0).getTracks()) {
            names.add(track.getCloudObject().getName());
        }
        // Sorting removes any dependence on the order in which the server lists entries.
        java.util.Collections.sort(names);
        assertEquals("[Albums, clip.mp4, song.mp3]", names.toString());
    }
}
