/*
 * Shows one level of a cloud folder as a single-column list so the user can pick a destination for
 * a pending action on one entry or on a list of entries. It runs as a child inside the container
 * of ArchiveSelectFolderCloudForActionViewController. onAttach loads the first page through the
 * presenter, and tapping a folder pushes a new instance of this class for that folder on the same
 * router. The action button reports the folder shown at this level to the target controller and
 * then pops the hosting parent. Every pushed instance carries the same target controller, session,
 * action type and entry or entries, so the action can be completed from any level.
 */
package it.ixnenex.tdownloader.archive;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;

import com.orhanobut.logger.Logger;

import it.ixnenex.amerigo.R;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.animation.OvershootItemAnimator;
import it.ixnenex.tdownloader.archive.files.ArchiveFilesGridPlainAdapter;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.util.ArrayList;

/**
 * Acts as the FolderChildController that the parent queries for the toolbar subtitle and calls to
 * create a folder.
 */
public class ArchiveSelectCloudSingleFolderViewController extends ArchiveCloudFolderViewController
                                                          implements ArchiveSelectFolderForActionViewController.FolderBrowser,
                                                                     ArchiveSelectFolderCloudForActionViewController.FolderChildController
{
    /**
     * Numeric action code: setupListViews maps it to the button label, and the button hands it
     * back unchanged to the target controller.
     */
    private int                        actionType;
    /**
     * Single entry being acted on, set only by the single-entry constructor; while it is non-null,
     * onFolderClick keeps using that constructor for deeper levels.
     */
    private ArchiveEntry        item;
    /**
     * Entries for a multi-entry action, set only by the list constructor; the no-arg constructor
     * leaves both this and item null.
     */
    private ArrayList<ArchiveEntry> items;
    @BindView(R.id.btn_action)
    Button                             btnAction;
    /**
     * Read when the adapter is built in setupListViews, so it only takes effect if set before the
     * view is created; instances pushed by onFolderClick never set it and keep false.
     */
    private boolean                    selectionEnabled;
    @BindView(R.id.tv_message_alert)
    TextView                           tvMessageAlert;

    /**
     * Public no-arg constructor for Conductor to recreate the controller; it leaves path, folder,
     * action type and entries unset.
     */
    public ArchiveSelectCloudSingleFolderViewController()
    {
        super();
    }

    /**
     * account, path and folder are inherited fields; a null folder is shown by getFolderTitle as
     * the root title /.
     */
    public ArchiveSelectCloudSingleFolderViewController(Controller controller, ArchiveEntry item, CloudServiceSession account, String path, CloudServiceObject folder, int actionType)
    {
        super();
        setTargetController(controller);
        this.account = account;
        this.path = path;
        this.folder = folder;
        this.actionType = actionType;

        this.item = item;

    }

    public ArchiveSelectCloudSingleFolderViewController(Controller controller, ArrayList<ArchiveEntry> items, CloudServiceSession account, String path, CloudServiceObject folder, int actionType)
    {
        super();
        setTargetController(controller);
        this.account = account;
        this.path = path;
        this.folder = folder;
        this.actionType = actionType;

        this.items = items;

    }

    /**
     * Reloads the current path with a page size of 50, starting from the stored nextPageToken.
     */
    @Override
    public void onItemsChanged()
    {
        this.getPresenter().loadFolder(path, 50, nextPageToken, true);
    }

    /**
     * Both branches push a new instance for the tapped folder, using its model path as both the
     * path and the transaction tag, with slide animations for push and pop; the branch only
     * decides whether the single entry or the list is carried forward. The parent's change
     * listener then updates the toolbar subtitle.
     */
    @Override
    public void onFolderClick(ArchiveEntry item, int position)
    {
        if(this.item != null)
            getRouter().pushController(RouterTransaction.with(new ArchiveSelectCloudSingleFolderViewController(getTargetController(), this.item, account, ((CloudServiceObject)item.getModel()).getPath(),
                    (CloudServiceObject)item.getModel(), actionType))
                        .pushChangeHandler(new SlideChangeHandler())
                        .popChangeHandler(new SlideChangeHandler())
                        .tag(((CloudServiceObject)item.getModel()).getPath()));
        else
            getRouter().pushController(RouterTransaction.with(new ArchiveSelectCloudSingleFolderViewController(getTargetController(), items, account, ((CloudServiceObject)item.getModel()).getPath(),
                    (CloudServiceObject)item.getModel(), actionType)).pushChangeHandler(new SlideChangeHandler())
                                                               .popChangeHandler(new SlideChangeHandler())
                                                               .tag(((CloudServiceObject)item.getModel()).getPath()));

    }

    /**
     * Read by the parent to build the subtitle; the parent replaces the literal / with its
     * start-folder label.
     */
    @Override
    public String getFolderTitle()
    {
        if(folder != null)
            return folder.getName();

        return "/";
    }

    @Override
    public void removeItem(CloudArchiveItem items)
    {
        // Shows the new entry at the top and opens it
        files.add(0, items);
        this.archiveAdapter.notifyItemInserted(0);
        // Once a row has been inserted, the alert text view is hidden.
        tvMessageAlert.setVisibility(View.GONE);
        onFolderClick(items, 0);

    }

    /**
     * Left empty, so the single-column grid set up in setupListViews stays as it is.
     */
    @Override
    protected void syncDisplayMode()
    {

    }

    @Override
    public void showDialog(ArchiveSection section, String items)
    {
        super.showDialog(section, items);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.archive_select_folder_controller_layout;
    }

    public void setSelectionEnabled(boolean selectionEnabled)
    {
        this.selectionEnabled = selectionEnabled;
    }

    /**
     * Needs context and rootView to be set already; onCreateView sets both just before calling it.
     */
    protected void setupListViews()
    {
        // 150 dp converted to pixels for the screen density, although the list itself uses a
        // one-column grid.
        columnWidth = TransferUtils.dpToPx(150.0F, context);

        // The returned unbinder is what later releases btnAction, tvMessageAlert and the inherited
        // views.
        unbinder = ButterKnife.bind(this, rootView);
        if(progressOperation != null)
            progressOperation.setBarColor(context.getResources().getColor(R.color.archive_primary));

        rvArchiveFiles.setLayoutManager(new GridLayoutManager(context, 1));

        // The adapter works on the same files list, so any later change to files must be followed
        // by an adapter notify call, as removeItem does.
        archiveAdapter = new ArchiveFilesGridPlainAdapter(context, files, cloudManager.getHttpClient(), this, selectionEnabled);
        archiveAdapter.setViewType(2);
        rvArchiveFiles.setAdapter(archiveAdapter);
        rvArchiveFiles.setItemAnimator(new OvershootItemAnimator(new OvershootInterpolator()));
        rvArchiveFiles.getItemAnimator().setChangeDuration(250);
        rvArchiveFiles.getItemAnimator().setMoveDuration(350);

        rvArchiveFiles.addOnLayoutChangeListener(this);

        archiveAdapter.notifyDataSetChanged();

        // Button label depends on the requested action type
        switch(actionType)
        {
        // An action type not listed keeps the label from the layout; 2 and 8 both read move, and
        // 5, 11 and 12 all read upload.
        case 3:
            btnAction.setText(R.string.paste);
            break;
        case 2:
            btnAction.setText(R.string.move);
            break;
        case 9:
            btnAction.setText(R.string.copy);
            break;
        case 8:
            btnAction.setText(R.string.move);
            break;
        case 5:
            btnAction.setText(R.string.action_upload);
            break;
        case 11:
            btnAction.setText(R.string.action_upload);
            break;
        case 12:
            btnAction.setText(R.string.action_upload);
            break;
        }

        btnAction.setOnClickListener(new Button.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {

                // The target must implement CloudItemCallback or the cast throws
                // ClassCastException; it receives the folder shown at this level, not a row tapped
                // in the list.
                if(getTargetController() != null)
                    ((CloudItemCallback)getTargetController()).onCloudObjectAction(folder, actionType, item);

                // Pops the hosting parent from its own router, which closes the whole picker
                // rather than just this level.
                if(getParentController().getRouter() != null)
                    getParentController().getRouter().popCurrentController();
            }
        });

    }

    @Override
    protected void onAttach(View view)
    {
        Logger.d("onattach: " + ArchiveSelectCloudSingleFolderViewController.class.getName());
        // Loads only when the list is empty, so going back to an earlier level reuses the rows
        // still held in files; this first request starts with no page token.
        if(files.size() == 0)
            this.getPresenter().loadFolder(path, 50, null, true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.select_folder, menu);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        themeContext = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
        context = getActivity();

        initialize();

        // The layout is inflated with the archive theme, while context stays the plain activity
        // used for sizes and colours.
        rootView = inflater.cloneInContext(themeContext).inflate(getLayoutId(), container, false);

        // With the options menu turned off, this class's onCreateOptionsMenu is not used; the
        // parent inflates the same select_folder menu.
        setHasOptionsMenu(false);
        setOptionsMenuHidden(false);

        setupListViews();

        return rootView;
    }

    /**
     * Registered as a layout listener in setupListViews, but every change is ignored.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Called from the parent's create-folder dialog with the entered name; hands it to the
     * presenter together with the folder shown at this level.
     */
    @Override
    public void createFolder(String folderName)
    {
        this.getPresenter().showInfo(folder, folderName);

    }
}
