/*
 * Hosts a folder picker for an archive action. The constructors record a target controller, an
 * action code, and either one entry or a list of entries. onCreateView inflates a themed layout,
 * binds the views, and roots a child router in flRootContainer with a single-folder browsing
 * controller that starts at "/". A change listener on that child router keeps folderBrowser
 * pointing at whichever child is on top and rewrites the action bar subtitle. The toolbar's
 * new-folder item sends a typed name to that current child. An instance built by the no-arg
 * constructor pops itself once its state is restored.
 */
package it.ixnenex.tdownloader.archive;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.RouterTransaction;
import com.google.android.material.appbar.AppBarLayout;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.StringCallback;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.download2.FileExtensionUtils;
import it.ixnenex.tdownloader.ui.ToolbarHost;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class ArchiveSelectFolderForActionViewController extends BaseController {

    /**
     * Contract the child router's controllers must meet; the change listener casts each new top
     * controller to it, so a child that does not implement it causes a ClassCastException.
     */
    public interface FolderBrowser {
        void createFolder(String name);

        String getFolderTitle();
    }

    @BindView(R.id.abl_toolbar)
    AppBarLayout ablToolbar;

    @BindView(R.id.fl_root_container)
    FrameLayout flRootContainer;

    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;

    @BindView(R.id.tab_shadow)
    ImageView tabShadow;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.v_status_bar)
    View vStatusBar;

    private Activity activity;

    private ActionBar actionBar;

    /**
     * Action code chosen by the caller; it picks the toolbar label in getActionTitleRes and is
     * passed unchanged to the root child controller.
     */
    private int actionType;

    // Only set by the no-arg constructor used when restoring from saved state
    private boolean popOnRestore;

    private View rootView;

    /**
     * Exactly one of selectedFolder and selectedFolders is set by the public constructors, and
     * onCreateView branches on whether selectedFolder is null.
     */
    private ArchiveEntry selectedFolder;

    private ArrayList<ArchiveEntry> selectedFolders;

    /**
     * Tracks the child currently on top of the child router, so new folders are created in the
     * folder being viewed.
     */
    private FolderBrowser folderBrowser;

    private ContextThemeWrapper themedContext;

    /**
     * Conductor rebuilds controllers through a no-arg constructor on restore, and this path
     * carries no entries or action, so the flag makes onRestoreInstanceState remove the
     * controller.
     */
    public ArchiveSelectFolderForActionViewController() {
        popOnRestore = true;
    }

    /**
     * The target controller is forwarded through getTargetController() to the child browsing
     * controller in onCreateView.
     */
    public ArchiveSelectFolderForActionViewController(Controller targetController, ArchiveEntry selectedFolder, int action, int parentViewId) {
        setTargetController(targetController);
        actionType = action;
        this.selectedFolder = selectedFolder;

    }

    public ArchiveSelectFolderForActionViewController(Controller targetController, ArrayList<ArchiveEntry> selectedFolders, int action, int parentViewId) {
        setTargetController(targetController);
        actionType = action;
        this.selectedFolders = selectedFolders;

    }

    /**
     * Depends on activity and folderBrowser, which are set in onCreateView, so it is only reached
     * once the view exists (via the options menu).
     */
    private void showCreateFolderDialog() {
        showInputDialog(activity, R.string.create_new_folder, activity.getString(R.string.name_folder), "", new StringCallback() {
            @Override
            public void onResult(String folderName) {
                folderBrowser.createFolder(folderName);
            }
        }, R.color.archive_primary, R.string.create);
    }

    @StringRes
    private int getActionTitleRes() {
        // Several codes share a label; for example 6 gives move, 4 gives download, and an unlisted
        // code such as 5 falls through to the generic label.
        switch (actionType) {
            case 1:
            case 4:
                return R.string.action_download;
            case 2:
            case 6:
                return R.string.move;
            case 3:
            case 7:
                return R.string.copy;
            case 8:
                return R.string.move;
            case 9:
                return R.string.copy;
            case 10:
                return R.string.action_download;
            case 11:
                return R.string.action_upload;
            default:
                return R.string.action_generic;
        }
    }

    protected int getLayoutRes() {
        return R.layout.archive_local_select_folder_layout;
    }

    @NonNull
    @Override
    public MvpPresenter createPresenter() {
        return new ArchiveBase();
    }

    @Override
    protected void onAttach(@NonNull View view) {
        super.onAttach(view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_folder, menu);
    }

    @Override
    protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Wrapping the activity in the archive theme and cloning the inflater with it makes the
        // inflated views resolve that theme's attributes.
        themedContext = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
        activity = getActivity();
        rootView = inflater.cloneInContext(themedContext).inflate(getLayoutRes(), container, false);
        ButterKnife.bind(this, rootView);

        setHasOptionsMenu(true);
        setOptionsMenuHidden(false);

        if (selectedFolder != null) {
            // The child router keeps its back stack across view re-creation, so the root is only
            // installed the first time; afterwards the change listener updates folderBrowser.
            if (!getChildRouter(flRootContainer).hasRootController()) {
                ArchiveSelectLocalSingleFolderViewController controller = new ArchiveSelectLocalSingleFolderViewController(getTargetController(), "/", true, actionType, selectedFolder);
                getChildRouter(flRootContainer).setRoot(RouterTransaction.with(controller));
                folderBrowser = controller;

            }
        } else {
            if (!getChildRouter(flRootContainer).hasRootController()) {
                ArchiveSelectLocalSingleFolderViewController controller = new ArchiveSelectLocalSingleFolderViewController(getTargetController(), "/", true, actionType, selectedFolders);
                getChildRouter(flRootContainer).setRoot(RouterTransaction.with(controller));
                folderBrowser = controller;
            }
        }
        getChildRouter(flRootContainer).addChangeListener(new ControllerChangeHandler.ControllerChangeListener() {
            @Override
            public void onChangeCompleted(@Nullable Controller toController, @NonNull Controller fromController, boolean isPush, @NonNull ViewGroup container, @NonNull ControllerChangeHandler changeHandler) {
                // Runs after every push or pop in the child router, so folderBrowser always
                // follows the visible folder.
                folderBrowser = (FolderBrowser) toController;
                if (folderBrowser != null) {
                    if (!folderBrowser.getFolderTitle().equalsIgnoreCase("/")) {
                        int i = FileExtensionUtils.getNameStartIndex(folderBrowser.getFolderTitle());
                        String folderName = folderBrowser.getFolderTitle().substring(i);
                        actionBar.setSubtitle("in " + folderName);
                    } else {
                        // At the root path "/" is replaced by the start-folder label, so the
                        // subtitle shows that label rather than a slash.
                        actionBar.setSubtitle("in " + folderBrowser.getFolderTitle().replace("/", activity.getString(R.string.start_folder)));
                    }
                }
            }

            @Override
            public void onChangeStarted(@Nullable Controller toController, @NonNull Controller fromController, boolean isPush, @NonNull ViewGroup container, @NonNull ControllerChangeHandler changeHandler) {
            }
        });

        applyStatusBarColor(rootView, R.color.archive_primary_dark);
        ((ToolbarHost) getActivity()).setSupportActionBar(toolbar);
        actionBar = ((ToolbarHost) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        if (selectedFolder != null) {
            // Single-entry title is the action label followed by the entry's title.
            actionBar.setTitle(activity.getString(getActionTitleRes()) + " " + selectedFolder.getTitle());
            actionBar.setSubtitle(selectedFolder.getTitle().replace("/", activity.getString(R.string.start_folder)));
        } else {
            // Multi-entry title; for example action 2 with three entries gives the move label,
            // then 3, then the elements label.
            actionBar.setTitle(String.format(Locale.getDefault(), "%s %d %s", activity.getString(getActionTitleRes()), selectedFolders.size(), activity.getString(R.string.elements)));
            // Uses the first entry, so the list must be non-empty or get(0) throws
            // IndexOutOfBoundsException.
            actionBar.setSubtitle(selectedFolders.get(0).getTitle().replace("/", activity.getString(R.string.start_folder)));
        }
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        // The close icon pops this whole picker from the parent router, not one level inside the
        // child router.
        toolbar.setNavigationOnClickListener(view -> getRouter().popCurrentController());
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mn_new_folder) showCreateFolderDialog();
        // Always returns the superclass result, even after opening the dialog.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only instances rebuilt through the no-arg constructor remove themselves here.
        if (popOnRestore) getRouter().popCurrentController();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
