/*
 * Frames the folder picker for a pending action on one entry or on several. onCreateView inflates
 * the layout, installs an ArchiveSelectCloudSingleFolderViewController as root of a child router
 * inside fl_root_container, and sets the toolbar title from the action type and the entries. A
 * change listener on that child router tracks whichever folder level is on top as childController.
 * That level drives the toolbar subtitle and receives the name typed in the create-folder dialog.
 * The close icon pops this controller, and an instance recreated through the no-arg constructor
 * pops itself on restore.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.RouterTransaction;
import com.google.android.material.appbar.AppBarLayout;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.orhanobut.logger.Logger;

import it.ixnenex.amerigo.R;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.StringCallback;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.ui.ToolbarHost;

import java.util.ArrayList;
import java.util.Locale;

public class ArchiveSelectFolderCloudForActionViewController extends BaseController
{

    /**
     * Implemented by the folder levels in the child router; the parent calls it for the subtitle
     * text and to create a folder in the level on top.
     */
    public interface FolderChildController
    {
        public String getFolderTitle();

        public void createFolder(String name);
    }

    @BindView(R.id.abl_toolbar)
    AppBarLayout               ablToolbar;
    /**
     * Action code used for the title and passed unchanged to every child level.
     */
    private int                actionType;
    @BindView(R.id.fl_root_container)
    FrameLayout                flRootContainer;
    private Activity           activity;
    /**
     * Folder level on top of the child router; set when the root is installed and replaced after
     * every completed change.
     */
    private FolderChildController childController;
    /**
     * Each argument constructor sets only one of item and items; whether item is null decides the
     * title format and which child constructor is used.
     */
    private ArchiveEntry item;
    private ArrayList<ArchiveEntry> items;
    @BindView(R.id.rl_status_bar)
    RelativeLayout             rlStatusBar;
    /**
     * True only for instances built by the no-arg constructor, which Conductor uses to recreate
     * controllers; such instances pop themselves in onRestoreInstanceState, while the argument
     * constructors leave this false.
     */
    private boolean            shouldPopOnRestore;
    @BindView(R.id.tab_shadow)
    ImageView                  tabShadow;
    private ContextThemeWrapper themedContext;
    @BindView(R.id.toolbar)
    Toolbar                    toolbar;
    private CloudServiceObject folder;
    private String             path;
    /**
     * Cloud session handed to each child level, where it is stored as the account.
     */
    private CloudServiceSession         callback;

    private View               rootView;
    @BindView(R.id.v_status_bar)
    View                       vStatusBar;

    public ArchiveSelectFolderCloudForActionViewController()
    {
        shouldPopOnRestore = true;
    }

    public ArchiveSelectFolderCloudForActionViewController(Controller controller, ArchiveEntry item, CloudServiceSession callback, String path, CloudServiceObject folder,
            int actionType)
    {
        super();
        setTargetController(controller);
        this.actionType = actionType;
        this.folder = folder;
        this.path = path;
        this.callback = callback;

        this.item = item;
    }

    public ArchiveSelectFolderCloudForActionViewController(Controller controller, ArrayList<ArchiveEntry> items, CloudServiceSession callback, String path, CloudServiceObject folder,
            int actionType)
    {
        super();
        setTargetController(controller);
        this.actionType = actionType;
        this.folder = folder;
        this.path = path;
        this.callback = callback;

        this.items = items;
    }

    /**
     * The dialog opens empty, and the entered name goes to the level currently on top, so the
     * folder is created where the user has navigated rather than always in the starting folder.
     */
    private void showCreateFolderDialog()
    {

        this.showInputDialog(activity, R.string.create_new_folder, activity.getString(R.string.name_folder), "", new StringCallback()
                {
                    @Override
                    public void onResult(String value)
                    {
                        if(childController != null)
                            childController.createFolder(value);
                    }
                }, R.color.archive_primary, R.string.create);
    }

    /**
     * Maps the action type to a title string: 3 and 9 read copy, 2 and 8 move, 1 and 4 download,
     * and 5, 11 and 12 upload; any other value returns 0.
     */
    private int getActionTitleRes()
    {
        switch(actionType)
        {
        case 3:
            return R.string.copy;
        case 2:
            return R.string.move;
        case 1:
            return R.string.action_download;
        case 4:
            return R.string.action_download;
        case 5:
            return R.string.action_upload;
        case 8:
            return R.string.move;
        case 9:
            return R.string.copy;
        case 11:
            return R.string.action_upload;
        case 12:
            return R.string.action_upload;
        }

        return 0;
    }

    protected int getLayoutId()
    {
        return R.layout.archive_local_select_folder_layout;
    }

    @Override
    public MvpPresenter createPresenter()
    {
        return new ArchiveBase();
    }

    @Override
    protected void onAttach(View view)
    {
        Logger.d("onattach: " + ArchiveSelectFolderCloudForActionViewController.class.getName());

        super.onAttach(view);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.select_folder, menu);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        // The themed context is used only to inflate the layout; activity is kept for strings and
        // for the dialog.
        themedContext = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
        activity = getActivity();

        rootView = inflater.cloneInContext(themedContext).inflate(getLayoutId(), container, false);
        ButterKnife.bind(this, rootView);

        setHasOptionsMenu(true);
        setOptionsMenuHidden(false);

        // The hasRootController checks stop an existing child back stack, such as one Conductor
        // keeps when the view is recreated, from being replaced by a new root. Selection is turned
        // off before setRoot because the child reads the flag when it builds its adapter.
        if(item != null)
        {
            if(!getChildRouter(flRootContainer).hasRootController())
            {
                ArchiveSelectCloudSingleFolderViewController controller = new ArchiveSelectCloudSingleFolderViewController(getTargetController(), item, callback, path, folder, actionType);
                childController = controller;
                controller.setSelectionEnabled(false);
                getChildRouter(flRootContainer).setRoot(RouterTransaction.with(controller));
            }
        }
        else if(!getChildRouter(flRootContainer).hasRootController())
        {
            ArchiveSelectCloudSingleFolderViewController controller = new ArchiveSelectCloudSingleFolderViewController(getTargetController(), items, callback, path, folder, actionType);
            childController = controller;
            controller.setSelectionEnabled(false);
            getChildRouter(flRootContainer).setRoot(RouterTransaction.with(controller));
        }

        // Runs after each completed push or pop in the child router, so childController and the
        // subtitle follow navigation.
        getChildRouter(flRootContainer).addChangeListener(new ControllerChangeHandler.ControllerChangeListener()
                {
            @Override
            public void onChangeCompleted(Controller to, Controller from, boolean isPush, ViewGroup container, ControllerChangeHandler handler)
            {
                childController = ((FolderChildController)to);

                if(childController != null)
                {
                    // A title of / is shown as the start-folder label after "in "; any other
                    // folder name is shown as it is.
                    if(!childController.getFolderTitle().equalsIgnoreCase("/"))
                        toolbar.setSubtitle("in " + childController.getFolderTitle());
                    else
                        toolbar.setSubtitle("in " + childController.getFolderTitle()
                                                                   .replace("/", activity.getString(R.string.start_folder)));
                }
            }

            @Override
            public void onChangeStarted(Controller to, Controller from, boolean isPush, ViewGroup container, ControllerChangeHandler handler)
            {

            }
                });

        applyStatusBarColor(rootView, R.color.archive_primary_dark);

        ((ToolbarHost)getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((ToolbarHost)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // With one entry the title is the action word, a space and the entry title; with several
        // it is the action word, the count and the elements label, so three entries to copy give
        // the copy string, 3 and the elements string.
        if(item != null)
            actionBar.setTitle(activity.getResources()
                                .getString(getActionTitleRes())
                                .concat(" " + item.getTitle()));
        else
            actionBar.setTitle(String.format(Locale.getDefault(), "%s %d %s", activity.getString(getActionTitleRes()), items.size(), activity.getString(R.string.elements)));

        // The close icon pops this whole picker from the outer router.
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                getRouter().popCurrentController();
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        // The new-folder item opens the name dialog, and the event is still passed on to the
        // superclass handler afterwards.
        case R.id.mn_new_folder:
            showCreateFolderDialog();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Only this class's superclass state is saved, so a recreated instance has no entries or
        // action arguments and removes itself right after restore.
        if(shouldPopOnRestore)
            getRouter().popCurrentController();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
