/*
 * A folder picker that lists one local archive folder and hands the folder the user settles on
 * back to the target controller. Opening a subfolder, or a folder just created, pushes another
 * instance of this controller onto the same router, tagged with its path. Each new instance
 * carries forward the target, the action type and either the single entry or the list of entries.
 * onCreateView inflates the layout and calls setupRecyclerView, which binds views, builds the list
 * source and adapter, and labels the action button. onChangeEnded then asks the presenter for the
 * listing, which comes back through showSelectedItems.
 */
package it.ixnenex.tdownloader.archive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.bluelinelabs.conductor.RouterTransaction;

import es.dmoral.toasty.Toasty;

import it.ixnenex.CrashReporter;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.archive.cloudaccount.LocalArchiveListTask;
import it.ixnenex.tdownloader.archive.files.ArchiveFilesThumbnailCompactAdapter;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class ArchiveSelectLocalSingleFolderViewController extends ArchiveInnerFolderViewController implements ArchiveSelectFolderForActionViewController.FolderBrowser {

    /**
     * Picks the action button's label in setupRecyclerView and is passed back unchanged to the
     * target; values without a case, such as 0 or 5, leave the button with its layout text and no
     * click listener.
     */
    private int actionType;
    /**
     * Set only by the no-argument constructor; read in onRestoreInstanceState.
     */
    private boolean popOnRestore;
    /**
     * Set once a listing has reached showSelectedItems.
     */
    private boolean loaded;
    /**
     * The constructor that was used sets either this or selectedItems2; onFolderClick and
     * showToast forward whichever one is non-null to the child controller.
     */
    private ArchiveEntry selectedItem;
    private ArrayList<ArchiveEntry> selectedItems2;
    /**
     * When false, the listing reloads at the end of every change; when true, it reloads only on
     * entering, after a delay. Child controllers are always created with false.
     */
    private boolean refreshAfterChange;
    /**
     * Assigned by the matching _ViewBinding class when ButterKnife.bind runs in setupRecyclerView.
     */
    @BindView(R.id.tv_message_alert)
    TextView tvMessageAlert;
    @BindView(R.id.btn_action)
    Button btnAction;

    public ArchiveSelectLocalSingleFolderViewController() {
        // Every field except popOnRestore keeps its default here: actionType is 0 and both
        // selections are null.
        super();
        // only instances recreated from saved state use this constructor; they leave the stack on restore
        popOnRestore = true;
    }

    /**
     * currentPath is a slash-separated path, with "/" meaning the root; the target must implement
     * NamedItemCallback, because the action button casts it.
     */
    public ArchiveSelectLocalSingleFolderViewController(Controller target, String currentPath, boolean refresh, int actionType, ArchiveEntry selectedItem) {
        this.setTargetController(target);
        this.currentPath = currentPath;
        this.refreshAfterChange = refresh;
        this.actionType = actionType;
        this.selectedItem = selectedItem;
    }

    public ArchiveSelectLocalSingleFolderViewController(Controller target, String currentPath, boolean refresh, int actionType, ArrayList<ArchiveEntry> selectedItems2) {
        this.setTargetController(target);
        this.currentPath = currentPath;
        this.refreshAfterChange = refresh;
        this.actionType = actionType;
        this.selectedItems2 = selectedItems2;
    }

    /**
     * A tap on a folder row opens that folder as a new page that keeps the same target, action and
     * selection.
     */
    @Override
    public void onFolderClick(ArchiveEntry item, int position) {

        // At the root, "/" plus "Docs" gives "/Docs"; deeper, "/Docs" plus "/" plus "Sub" gives
        // "/Docs/Sub".
        String path = currentPath.equalsIgnoreCase("/")
                ? currentPath.concat(item.getTitle())
                : currentPath.concat("/").concat(item.getTitle());

        // A root entry sends the user back to "/" whatever its title is.
        if (item.getKind() == ArchiveEntry.TYPE_ROOT)
            path = "/";

        ArchiveSelectLocalSingleFolderViewController folderController;

        if (selectedItem != null)
            folderController = new ArchiveSelectLocalSingleFolderViewController(getTargetController(), path, false, actionType, selectedItem);
        else
            folderController = new ArchiveSelectLocalSingleFolderViewController(getTargetController(), path, false, actionType, selectedItems2);

        // The child's folder name is the entry's extra, falling back to this controller's
        // currentFolderId; when both are null it is left unset.
        if (item.getExtra() != null)
            folderController.setFolderName(item.getExtra());
        else
            if (currentFolderId != null)
                folderController.setFolderName(currentFolderId);

        // Slide animations run both ways, and the path tag lets the router find this page by its
        // path.
        getRouter().pushController(
                RouterTransaction.with(folderController)
                        .pushChangeHandler(new SlideChangeHandler())
                        .popChangeHandler(new SlideChangeHandler())
                        .tag(path));

    }

    @Override
    protected void restoreDisplayMode() {
    }

    @Override
    public String getFolderTitle() {
        // The title shown is the raw path, for example "/Docs/Sub".
        return currentPath;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.archive_select_folder_controller_layout;
    }

    @Override
    public void showToast(String folderName) {

        // The message is the folder name followed by the localized created text, for example "New
        // " plus that text.
        String message = String.format("%s " + context.getString(R.string.folder_created), folderName);
        Toasty.custom(context, message, null, context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();

        // open the newly created folder
        String path = currentPath.equalsIgnoreCase("/")
                ? currentPath
                : currentPath.concat("/");
        // With currentPath "/" and name "New" the result is "/New"; with "/Docs" it is
        // "/Docs/New".
        path = path.concat(folderName);

        ArchiveSelectLocalSingleFolderViewController folderController;

        if (selectedItem != null)
            folderController = new ArchiveSelectLocalSingleFolderViewController(getTargetController(), path, false, actionType, selectedItem);
        else
            folderController = new ArchiveSelectLocalSingleFolderViewController(getTargetController(), path, false, actionType, selectedItems2);

        // Unlike onFolderClick, there is no entry extra here, so only this controller's
        // currentFolderId can name the child.
        if (currentFolderId != null)
            folderController.setFolderName(currentFolderId);

        getRouter().pushController(
                RouterTransaction.with(folderController)
                        .pushChangeHandler(new SlideChangeHandler())
                        .popChangeHandler(new SlideChangeHandler())
                        .tag(path));
    }

    @Override
    protected void setupRecyclerView() {

        this.unbinder = ButterKnife.bind(this, rootView);

        rvArchiveFiles.setLayoutManager(new LinearLayoutManager(context));
        // The listing comes from the shared DAO instance, read through LocalArchiveListTask.
        archiveSource = FileMetadataArchiveDao.getInstance();
        archiveMapper = new LocalArchiveListTask(archiveSource);

        // The adapter shows the inherited items list and sends row clicks back to this controller,
        // which is how onFolderClick is reached.
        listAdapter = new ArchiveFilesThumbnailCompactAdapter(context, items, this, false);
        ((ArchiveFilesThumbnailCompactAdapter) listAdapter).setViewType(2);
        rvArchiveFiles.setAdapter(listAdapter);
        // New rows fade in with an overshoot; changes animate for 250 ms and moves for 350 ms.
        rvArchiveFiles.setItemAnimator(new FadeInAnimator(new OvershootInterpolator()));
        rvArchiveFiles.getItemAnimator().setChangeDuration(250);
        rvArchiveFiles.getItemAnimator().setMoveDuration(350);
        // This controller is registered as the layout listener, but its onLayoutChange does
        // nothing.
        rvArchiveFiles.addOnLayoutChangeListener(this);
        listAdapter.notifyDataSetChanged();

        // the button label depends on the requested action; every action reports the chosen folder back to the target
        switch (actionType) {

            // Cases 1, 4 and 10 read "download", 2, 6 and 8 "move", 3, 7 and 9 "copy" and 11
            // "upload"; apart from the label, the click handlers are the same.
            case 1:
                btnAction.setText(R.string.download);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The target gets the folder the user is viewing now (currentPath and
                        // currentFolderId), together with the action type and selectedItem.
                        if (getTargetController() != null) {
                            ((NamedItemCallback) getTargetController()).onNamedItemAction(currentPath, actionType, selectedItem, currentFolderId);
                        }

                        // Popping the current controller of the parent's router closes the whole
                        // picker that contains this page, not just one folder level.
                        if (getParentController().getRouter() != null) {
                            getParentController().getRouter().popCurrentController();
                        }

                    }
                });
                break;
            case 2:
                btnAction.setText(R.string.move);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getTargetController() != null) {
                            ((NamedItemCallback) getTargetController()).onNamedItemAction(currentPath, actionType, selectedItem, currentFolderId);
                        }

                        if (getParentController().getRouter() != null) {
                            getParentController().getRouter().popCurrentController();
                        }

                    }
                });
                break;
            case 3:
                btnAction.setText(R.string.copy);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getTargetController() != null) {
                            ((NamedItemCallback) getTargetController()).onNamedItemAction(currentPath, actionType, selectedItem, currentFolderId);
                        }

                        if (getParentController().getRouter() != null) {
                            getParentController().getRouter().popCurrentController();
                        }

                    }
                });
                break;
            case 4:
                btnAction.setText(R.string.download);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getTargetController() != null) {
                            ((NamedItemCallback) getTargetController()).onNamedItemAction(currentPath, actionType, selectedItem, currentFolderId);
                        }

                        if (getParentController().getRouter() != null) {
                            getParentController().getRouter().popCurrentController();
                        }

                    }
                });
                break;

            case 6:
                btnAction.setText(R.string.move);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getTargetController() != null) {
                            ((NamedItemCallback) getTargetController()).onNamedItemAction(currentPath, actionType, selectedItem, currentFolderId);
                        }

                        if (getParentController().getRouter() != null) {
                            getParentController().getRouter().popCurrentController();
                        }

                    }
                });
                break;
            case 7:
                btnAction.setText(R.string.copy);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getTargetController() != null) {
                            ((NamedItemCallback) getTargetController()).onNamedItemAction(currentPath, actionType, selectedItem, currentFolderId);
                        }

                        if (getParentController().getRouter() != null) {
                            getParentController().getRouter().popCurrentController();
                        }

                    }
                });
                break;
            case 8:
                btnAction.setText(R.string.move);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getTargetController() != null) {
                            ((NamedItemCallback) getTargetController()).onNamedItemAction(currentPath, actionType, selectedItem, currentFolderId);
                        }

                        if (getParentController().getRouter() != null) {
                            getParentController().getRouter().popCurrentController();
                        }

                    }
                });
                break;
            case 9:
                btnAction.setText(R.string.copy);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getTargetController() != null) {
                            ((NamedItemCallback) getTargetController()).onNamedItemAction(currentPath, actionType, selectedItem, currentFolderId);
                        }

                        if (getParentController().getRouter() != null) {
                            getParentController().getRouter().popCurrentController();
                        }

                    }
                });
                break;

            case 10:
                btnAction.setText(R.string.download);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getTargetController() != null) {
                            ((NamedItemCallback) getTargetController()).onNamedItemAction(currentPath, actionType, selectedItem, currentFolderId);
                        }

                        if (getParentController().getRouter() != null) {
                            getParentController().getRouter().popCurrentController();
                        }

                    }
                });
                break;
            case 11:
                btnAction.setText(R.string.action_upload);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getTargetController() != null) {
                            ((NamedItemCallback) getTargetController()).onNamedItemAction(currentPath, actionType, selectedItem, currentFolderId);
                        }

                        if (getParentController().getRouter() != null) {
                            getParentController().getRouter().popCurrentController();
                        }

                    }
                });
                break;
        }

    }

    @Override
    protected void onChangeEnded(@NonNull ControllerChangeHandler changeHandler, @NonNull ControllerChangeType changeType) {

        // Shows the options menu again; onCreateView has already turned it off with
        // setHasOptionsMenu(false).
        setOptionsMenuHidden(false);

        if (!refreshAfterChange) {
            // Without refreshAfterChange, the listing reloads even when this page is leaving.
            getPresenter().loadListFiltered(currentPath, currentFolderId, true);
        } else {

            // With refreshAfterChange, only PUSH_ENTER or POP_ENTER reloads, 450 ms after the
            // change ends; leaving never reloads.
            if (changeType == ControllerChangeType.POP_ENTER || changeType == ControllerChangeType.PUSH_ENTER) {

                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getPresenter().loadListFiltered(currentPath, currentFolderId, true);
                    }
                }, 450);

            }

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {

        // RETAIN_DETACH keeps this view when the controller is detached, so coming back with a pop
        // reuses it instead of inflating it again.
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);
        context = getActivity();
        preferences = PreferenceStore.getInstance(getApplicationContext(), "tdownloader_preference");

        // here rootView will hold the inflated layout
        rootView = inflater.inflate(getLayoutResId(), container, false);

        // The menu callbacks below are empty, so this screen adds no menu items.
        setHasOptionsMenu(false);
        setOptionsMenuHidden(false);

        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        try {

            if (popOnRestore) {
                getRouter().popCurrentController();
            }

        } catch (Exception e) {
            CrashReporter.logException(e);
        }

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void showSelectedItems(List<FileArchiveItem> items) {

        loaded = true;
        super.showSelectedItems(items);

        if (items.size() == 0) {
            tvMessageAlert.setVisibility(View.VISIBLE);
            tvMessageAlert.setText(R.string.no_folder_here);
        } else {
            tvMessageAlert.setVisibility(View.GONE);
        }
    }

    @Override
    public void createFolder(String folderName) {

        getPresenter().createFolder(currentPath, folderName, currentFolderId);

    }

}
