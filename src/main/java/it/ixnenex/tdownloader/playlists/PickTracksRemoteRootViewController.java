/*
 * Root screen of the remote track picker: it owns the selection state and a child router in which
 * folder controllers are stacked. On attach it asks AddTracksPresenter for the paths already in
 * the playlist; showPathsAdded stores them in folderPaths and sets the first folder controller, at
 * the account's root path, as the child root. Folder controllers report each checkbox change to
 * updateSelection, which updates selectedTracks, selectedTrackPaths and the count shown as the
 * toolbar title. The done menu item sends selectedTracks to addTracks, and onSuccess pops back to
 * the "playlist_details" tag.
 */
package it.ixnenex.tdownloader.playlists;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluelinelabs.conductor.RouterTransaction;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

import it.ixnenex.amerigo.R;
import it.ixnenex.AnalyticsTracker;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.ui.ToolbarHost;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class PickTracksRemoteRootViewController extends BaseController implements AddTracksView {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.abl_toolbar)
    AppBarLayout ablToolbar;

    @BindView(R.id.v_status_bar)
    View vStatusBar;

    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;

    @BindView(R.id.rl_router_folder_container)
    RelativeLayout rlRouterFolderContainer;

    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomsheet;

    /**
     * Set only by the no-argument constructor; onCreateView then pops this controller before
     * binding any view.
     */
    private boolean shouldExit;

    /**
     * Paths already in the playlist, passed to every folder as its excluded paths.
     */
    private HashSet<String> folderPaths = new HashSet<>();

    private HashSet<PlaylistTrackItem> selectedTracks = new HashSet<>();
    /**
     * Passed to the folders as their initial paths; it tracks selectedTracks one path per item.
     */
    private HashSet<String> selectedTrackPaths = new HashSet<>();
    private CloudServiceSession cloudService;
    private List<PlayListTrackEntry> trackEntries;
    private String playlistName;
    private View rootView;
    private Activity activity;
    private ContextThemeWrapper themeWrapper;
    /**
     * Kept by counting calls rather than set size: checking A and B gives 2, then unchecking A
     * gives 1.
     */
    private int selectedCount;
    private ActionBar actionBar;

    public PickTracksRemoteRootViewController() {
        // created without data: the view closes itself right away
        shouldExit = true;
    }

    public PickTracksRemoteRootViewController(CloudServiceSession cloudService, List<PlayListTrackEntry> trackEntries, String name) {
        this.cloudService = cloudService;
        this.trackEntries = trackEntries;
        this.playlistName = name;
    }

    private void importSelectedTracks() {
        getPresenter().addTracks(playlistName, selectedTracks, cloudService);
    }

    private void addFolderRoot() {

        // The check keeps an existing folder stack when showPathsAdded runs again.
        if (!getChildRouter(rlRouterFolderContainer).hasRootController()) {

            PickTracksRemoteFolderViewController controller = new PickTracksRemoteFolderViewController(cloudService, TransferUtils.getCloudRootPath(cloudService.getStatus()), folderPaths, selectedTracks, selectedTrackPaths, null);
            controller.setTargetController(this);
            getChildRouter(rlRouterFolderContainer).setRoot(RouterTransaction.with(controller));
        }
    }

    private void onSortOrderSelected() {

    }

    protected int getLayoutId() {
        return R.layout.pick_tracks_remote_root_cotroller_layout;
    }

    @Override
    public AddTracksPresenter getPresenter() {
        return (AddTracksPresenter) super.getPresenter();
    }

    @Override
    public void showError() {

    }

    /**
     * actionBar and activity come from onCreateView, so this works only after the view has been
     * created.
     */
    public void updateSelection(PlaylistTrackItem item, boolean checked) {
        if (checked)
            selectedCount++;
        else
            selectedCount--;

        // The title is the selected_items text, a space, then the count in the default locale, for
        // example "<text> 3".
        actionBar.setTitle(String.format(Locale.getDefault(), "%s %d", activity.getResources().getString(R.string.selected_items), selectedCount));

        if (checked) {
            selectedTracks.add(item);
            selectedTrackPaths.add(item.getCloudObject().getPath());
        } else {
            selectedTracks.remove(item);
            selectedTrackPaths.remove(item.getCloudObject().getPath());
        }
    }

    @Override
    public MvpPresenter createPresenter() {
        return new AddTracksPresenter();
    }

    @Override
    public void showPathsAdded(HashSet<String> pathsAdded) {
        folderPaths.clear();
        folderPaths.addAll(pathsAdded);

        addFolderRoot();
    }

    @Override
    public void hideLoading() {
        dismissWaitDialog();
    }

    @Override
    public void showLoading() {
        showWaitDialog(activity, R.color.playlist_primary);
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);

        if (getActivity() != null) {
            AnalyticsTracker.getInstance(getActivity().getApplicationContext()).logScreenView("playlist_import_remote");
        }

        // Loads only when no paths are held yet and entries were supplied; the answer arrives
        // through showPathsAdded.
        if (folderPaths.size() == 0 && trackEntries != null) {
            getPresenter().loadAddedPaths(trackEntries);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.playlist_choose_tracks, menu);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Playlist_Files_Theme);

        setHasOptionsMenu(true);

        rootView = inflater.cloneInContext(themeWrapper).inflate(getLayoutId(), container, false);
        activity = getActivity();

        // The view is returned unbound, so toolbar and the other bound fields stay null.
        if (shouldExit) {
            getRouter().popCurrentController();
            return rootView;
        }

        ButterKnife.bind(this, rootView);

        applyStatusBarColor(rootView, R.color.playlist_primary_dark);

        ((ToolbarHost) getActivity()).setSupportActionBar(toolbar);
        // The host activity must implement ToolbarHost. The action bar kept here is also used by
        // updateSelection.
        actionBar = ((ToolbarHost) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(getProviderIcon());
        actionBar.setHomeButtonEnabled(true);
        // Same title shape as in updateSelection, built before any selection has been made.
        actionBar.setTitle(activity.getResources().getString(R.string.selected_items) + " " + selectedCount);
        actionBar.setSubtitle(cloudService.getUserInfo().getDispayName());

        toolbar.setNavigationOnClickListener((View view) -> getRouter().popCurrentController());

        return rootView;
    }

    /**
     * Session status 2, 1 and 3 each select a provider drawable; any other status returns 0.
     */
    private int getProviderIcon() {
        switch (cloudService.getStatus()) {
            case 2:
                return R.drawable.onedrive_24dp;

            case 1:
                return R.drawable.dropbox_24dp;

            case 3:
                return R.drawable.googledrive_24dp;

            default:
                return 0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to super and return its result.
        switch (item.getItemId()) {
            case R.id.mn_choose_done:
                importSelectedTracks();
                break;

            case R.id.mn_choose_order:
                onSortOrderSelected();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides whatever item sits at index 0 of the menu each time the menu is prepared.
        menu.getItem(0).setVisible(false);
    }

    @Override
    public void onSuccess() {
        // After addTracks succeeds, pops back to the controller tagged "playlist_details".
        getRouter().popToTag("playlist_details", new SlideChangeHandler());
    }
}
