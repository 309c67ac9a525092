package it.ixnenex.tdownloader.advancedsearch;

import android.app.Application;

import example.cloudproviders.CloudDriveServer;

import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.archive.CloudJobsTest;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.playlists.PlayListRepository;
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
import static org.junit.Assert.assertTrue;

/** J14 and J21: the advanced search page searches every linked account, and adds a found track to a playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudSearchAllTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudDriveServer server;
    private final List<String> calls = new ArrayList<>();
    private final List<SearchResult> results = new ArrayList<>();

    @After
    public void tearDown() {
        server.stop();
    }

    private CloudAdvancedSearchView view() {
        return (CloudAdvancedSearchView) Proxy.newProxyInstance(CloudAdvancedSearchView.class.getClassLoader(),
                new Class[]{CloudAdvancedSearchView.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("addSearchResult")) {
                        results.add((SearchResult) args[0]);
                    }
                    return null;
                });
    }

    @Test
    public void everyAccountIsSearchedAndAFoundTrackAddedToAPlaylist() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        TDownloadedApplication app = CloudJobsTest.start(server);
        CloudAccountManager manager = app.getCloudManager();
        for (String provider : new String[]{"dropbox", "google", "onedrive"}) {
            Files.write(new File(server.folder(provider), "holiday.mp3").toPath(), "mp3".getBytes());
            Files.write(new File(server.folder(provider), "work.mp3").toPath(), "mp3".getBytes());
        }
        CloudJobsTest.link(manager, 1);
        CloudJobsTest.link(manager, 3);
        CloudJobsTest.link(manager, 2);
        CloudAdvancedSearchPresenter presenter = new CloudAdvancedSearchPresenter();
        presenter.attachView(view());
        presenter.searchAll("holi", true);
        for (int i = 0; i < 200 && !calls.contains("hideFooter"); i++) {
            CloudJobsTest.idle();
        }
        assertEquals(3, results.size());
        for (SearchResult result : results) {
            assertTrue(result.isSuccess());
            assertEquals(1, result.getListModel().getCloudObjects().size());
            assertEquals("holiday.mp3", result.getListModel().getCloudObjects().get(0).getName());
        }

        CloudServiceSession session = results.get(0).getAccount();
        CloudServiceObject found = results.get(0).getListModel().getCloudObjects().get(0);
        SearchResultItem item = new SearchResultItem();
        item.setModel(found);
        item.setAccountInfo(session);
        presenter.addFileToPlaylist("Trip", item);
        for (int i = 0; i < 100 && !calls.contains("onPlaylistAdded"); i++) {
            CloudJobsTest.idle();
        }
        PlayListGroupEntry trip = PlayListRepository.getInstance().getPlayLists().get(0);
        assertEquals("Trip", trip.getNamePlayList());
        assertEquals("holiday", trip.getTrackEntryList().get(0).getTitleTrack());
        assertEquals(session.getAccountId(), trip.getTrackEntryList().get(0).getFileCloudMetadata().getAccountCloudName());
    }
}
