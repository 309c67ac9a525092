/*
 * Exercises the cloud side of advanced search against a local CloudDriveServer that serves one
 * folder per provider. The first test drives CloudAdvancedSearchPresenter directly through a
 * dynamic-proxy view that logs every call and collects each SearchResult, then adds a found file
 * to a new playlist through the presenter. The second test runs the real UI inside
 * MainRouterActivity: it types a query on pager page 1 and reads the rows of the results list.
 * Both use CloudJobsTest helpers to start the app against the server, link accounts and step the
 * looper, and they wait on a logged call or a row count instead of a fixed time.
 */
package it.ixnenex.tdownloader.advancedsearch;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import example.cloudproviders.CloudDriveServer;

import it.ixnenex.amerigo.R;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.PlayerManager;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.advancedsearch.results.AdvancedSearchResultsAdapter;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The advanced search page searches every linked account, and adds a found track to a playlist. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudSearchAllTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudDriveServer server;
    private final List<String> calls = new ArrayList<>();
    /**
     * Filled only by addSearchResult calls on the proxy view, one entry per account searched.
     */
    private final List<SearchResult> results = new ArrayList<>();
    /** Held here: the presenter keeps its view only weakly */
    private CloudAdvancedSearchView view;

    @After
    public void tearDown() {
        // Each test starts its own server, so it is stopped after each test to release it before
        // the next one.
        server.stop();
    }

    private CloudAdvancedSearchView view() {
        // Every view method is answered with null; only the method names are logged, in order, so
        // a test can wait for a callback such as hideFooter.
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
        // Each provider folder gets two files, only one of which matches "holi".
        for (String provider : new String[]{"dropbox", "google", "onedrive"}) {
            Files.write(new File(server.folder(provider), "holiday.mp3").toPath(), "mp3".getBytes());
            Files.write(new File(server.folder(provider), "work.mp3").toPath(), "mp3".getBytes());
        }
        // Three accounts are linked, so three results are expected below, one per account.
        CloudJobsTest.link(manager, 1);
        CloudJobsTest.link(manager, 3);
        CloudJobsTest.link(manager, 2);
        CloudAdvancedSearchPresenter presenter = new CloudAdvancedSearchPresenter();
        presenter.attachView(view = view());
        presenter.searchAll("holi", true);
        // hideFooter is taken as the end of the whole search; up to 200 idle rounds are allowed
        // before the assertions run anyway.
        for (int i = 0; i < 200 && !calls.contains("hideFooter"); i++) {
            CloudJobsTest.idle();
        }
        assertEquals(3, results.size());
        for (SearchResult result : results) {
            assertTrue(result.isSuccess());
            // Only holiday.mp3 matches "holi" in each account; work.mp3 is filtered out.
            assertEquals(1, result.getListModel().getCloudObjects().size());
            assertEquals("holiday.mp3", result.getListModel().getCloudObjects().get(0).getName());
        }

        // The item pairs the found file with the session of the account it came from; that account
        // id is what the new track's metadata must record.
        CloudServiceSession session = results.get(0).getAccount();
        CloudServiceObject found = results.get(0).getListModel().getCloudObjects().get(0);
        SearchResultItem item = new SearchResultItem();
        item.setModel(found);
        item.setAccountInfo(session);
        presenter.addFileToPlaylist("Trip", item);
        for (int i = 0; i < 100 && !calls.contains("onPlaylistAdded"); i++) {
            CloudJobsTest.idle();
        }
        // Taking the first playlist assumes the repository was empty, so "Trip" is the only one
        // there.
        PlayListGroupEntry trip = PlayListRepository.getInstance().getPlayLists().get(0);
        assertEquals("Trip", trip.getNamePlayList());
        // The track title is the file name without its ".mp3" extension.
        assertEquals("holiday", trip.getTrackEntryList().get(0).getTitleTrack());
        assertEquals(session.getAccountId(), trip.getTrackEntryList().get(0).getFileCloudMetadata().getAccountCloudName());
    }

    @Test
    @Config(application = TDownloadedApplication.class)
    public void theResultsPageListsEachAccountsFilesUnderItsHeader() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        for (String provider : new String[]{"dropbox", "google", "onedrive"}) {
            Files.write(new File(server.folder(provider), "song-one.mp3").toPath(), "mp3".getBytes());
            Files.write(new File(server.folder(provider), "song-two.mp3").toPath(), "mp3".getBytes());
        }
        MainRouterActivity activity = CloudJobsTest.launch(server);
        CloudAccountManager manager = ((TDownloadedApplication) RuntimeEnvironment.getApplication()).getCloudManager();
        CloudJobsTest.link(manager, 1);
        CloudJobsTest.link(manager, 3);
        CloudJobsTest.link(manager, 2);
        CloudJobsTest.open(activity, R.string.section_advanved_search);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The search field and the start button are looked up only after the move to page 1 and an
        // idle, so that page's views exist.
        pager.setCurrentItem(1);
        CloudJobsTest.idle();
        ((EditText) activity.findViewById(R.id.et_search_advanced)).setText("song");
        activity.findViewById(R.id.btn_search_start).performClick();
        RecyclerView rows = null;
        // ViewPager also keeps neighbouring pages as children, so each page is checked and the
        // list that uses AdvancedSearchResultsAdapter is kept.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = pager.getChildAt(i).findViewById(R.id.rv_search_local_files);
            if (list != null && list.getAdapter() instanceof AdvancedSearchResultsAdapter) {
                rows = list;
            }
        }
        // 9 rows = 3 accounts × (1 header + 2 files).
        for (int i = 0; i < 200 && rows.getAdapter().getItemCount() < 9; i++) {
            CloudJobsTest.idle();
        }
        // An explicit measure and layout at 480 × 4000 makes the RecyclerView create views for all
        // nine rows; without it the list has no children to read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        // each account: its header with the count, then its two files
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows 0, 3 and 6 are headers read from tv_number_results, and the rest are file rows
            // read from tv_title, following the pattern of one header plus two files per account.
            TextView text = rows.getChildAt(i).findViewById(i % 3 == 0 ? R.id.tv_number_results : R.id.tv_title);
            shown.add(text.getText().toString());
        }
        assertEquals(Arrays.asList("2 results", "song-one.mp3", "song-two.mp3", "2 results", "song-one.mp3", "song-two.mp3",
                "2 results", "song-one.mp3", "song-two.mp3"), shown);

        // Child 1 is the first file of the first account; clicking it must put song-one.mp3 first
        // in the player's playlist.
        rows.getChildAt(1).performClick();
        CloudJobsTest.idle();
        assertEquals("song-one.mp3", PlayerManager.getInstance(activity).getPlaylist().get(0).getTitle());
    }
}
