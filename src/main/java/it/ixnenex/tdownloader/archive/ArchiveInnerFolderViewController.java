/*
 * Shows one folder of the local archive below the root screen and handles the actions on its
 * entries: opening, searching, ordering, multi-select, sharing, and handing entries to
 * folder-picker and cloud-upload screens. Each instance is bound to a currentPath and
 * currentFolderId, which are saved and restored with the controller state. onCreateView builds the
 * themed view, toolbar, search toolbar and pull-to-refresh. User actions either reload the list
 * through getPresenter().loadList or push another controller on the Conductor router, passing this
 * controller back as the callback. Selection state lives in selectedItems, kept in sync by
 * onSelectionUpdated and read by the action-mode menu and the bulk actions.
 */
package it.ixnenex.tdownloader.archive;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import butterknife.BindView;

import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.appbar.AppBarLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import es.dmoral.toasty.Toasty;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.LocalFileContentProvider;
import it.ixnenex.amerigo.R;
import it.ixnenex.auth.session.CloudServiceSession;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.SimpleCallback;
import it.ixnenex.tdownloader.advancedsearch.AdvancedSearchViewController;
import it.ixnenex.tdownloader.archive.files.ArchiveFilesAdapter;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.swipe.ActionModeCallback;
import it.ixnenex.tdownloader.download2.KeyboardUtils;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.ui.ToolbarHost;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ArchiveInnerFolderViewController extends ArchiveRootFilesViewController implements ArchiveFilesAdapter.ItemActionListener, ArchiveItemActions.OpenCallback {
    @BindView(R.id.abl_toolbar)
    AppBarLayout ablToolbar;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.searchtoolbar)
    Toolbar searchtoolbar;
    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomsheet;
    @BindView(R.id.tab_shadow)
    ImageView tabShadow;
    @BindView(R.id.ll_advanced_search)
    RelativeLayout llAdvancedSearch;

    @BindView(R.id.v_status_bar)
    View vStatusBar;

    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;

    /**
     * When true, showSelectedItems filters the incoming list by kind instead of delegating to the
     * superclass.
     */
    protected boolean foldersOnly;
    /**
     * Inflater cloned with the archive theme in onCreateView; reused for the bottom-sheet item
     * menu so it gets the same styling.
     */
    protected LayoutInflater layoutInflater;

    /**
     * Handles opening, playing and the per-item menu, with this controller as its open callback.
     */
    private final ArchiveItemActions fileActionHelper = new ArchiveItemActions(this);
    private SearchView searchView;
    /**
     * Starts true and is flipped by the expand/collapse listener so the collapse work runs only
     * once per search session.
     */
    private boolean searchCollapsed = true;
    /**
     * Set when the action mode is created and finished before any bulk action opens another
     * screen.
     */
    private ActionMode actionMode;
    private Menu searchMenu;
    private MenuItem searchMenuItem;

    /**
     * No-arg form lets the router recreate the controller; path and folder id then come back
     * through onRestoreInstanceState.
     */
    public ArchiveInnerFolderViewController() {

    }

    public ArchiveInnerFolderViewController(String currentPath) {
        super();
        this.currentPath = currentPath;
    }

    /**
     * currentFolderId is carried unchanged into every child folder opened from here, so the whole
     * chain shares the first path part.
     */
    public ArchiveInnerFolderViewController(String currentPath, String firstPartOfPath) {
        super();
        this.currentPath = currentPath;
        this.currentFolderId = firstPartOfPath;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onRestoreInstanceState, or a recreated controller
        // loses its folder.
        super.onSaveInstanceState(outState);
        outState.putString("path", this.currentPath);
        outState.putString("firstPartPath", this.currentFolderId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.currentPath = savedInstanceState.getString("path");
        this.currentFolderId = savedInstanceState.getString("firstPartPath");
    }

    /**
     * Returns the last path segment as the toolbar title. For "/Music/Rock", lastIndexOf gives 6
     * and the result is "Rock". For "/Music" the index is 0, which fails the check, so the whole
     * "/Music" is returned.
     */
    private String getCurrentFolderName() {
        int index = currentPath.lastIndexOf('/');
        if(index > 0){
            return currentPath.substring(index+1);
        }
        return currentPath;
    }

    /**
     * Needs searchMenu, so it may only run after setupSearchToolbar has inflated menu_search.
     */
    private void setupSearchView() {
        searchView = (SearchView) searchMenu.findItem(R.id.action_filter_search).getActionView();
        searchView.setSubmitButtonEnabled(false);
        ImageView close = searchView.findViewById(R.id.search_close_btn);
        close.setImageResource(R.drawable.btn_close);
        EditText txtSearch = ((EditText) searchView.findViewById(R.id.search_src_text));
        txtSearch.setHint(R.string.search_hint);
        txtSearch.setHintTextColor(Color.DKGRAY);
        txtSearch.setTextColor(getResources().getColor(R.color.archive_primary_dark));
        AutoCompleteTextView txt = searchView.findViewById(R.id.search_src_text);
        // Reflection on a private field can fail on some platform versions; the exception is
        // printed and the search view still works with the default cursor.
        try {
            // TextView keeps its cursor drawable in a private field
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(txt, R.drawable.search_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both typing and submitting push the text into searchSubject, so filtering is live;
        // submit also clears focus.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                submitQuery(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                submitQuery(query);
                return true;
            }

            // query + "" turns a null query into the string "null" for the log instead of failing
            // the concatenation.
            private void submitQuery(String query) {
                Log.i("query", query + "");
                searchSubject.onNext(query);
            }
        });
    }

    /**
     * Search is collapsed before pushing so the toolbar is back in its normal state when the user
     * pops back from advanced search.
     */
    private void openAdvancedSearch() {
        searchMenuItem.collapseActionView();
        collapseSearch();
        AdvancedSearchViewController advancedSearchViewController = new AdvancedSearchViewController(true);
        getRouter().pushController(RouterTransaction.with(advancedSearchViewController).pushChangeHandler(new SlideChangeHandler()).popChangeHandler(new SlideChangeHandler()).tag("advanced-search"));
    }

    /**
     * Wires the search toolbar menu, its back arrow, the expand/collapse listener and the
     * advanced-search row. If the toolbar is absent from the layout, it only logs.
     */
    private void setupSearchToolbar(){
        if(searchtoolbar != null) {

            searchtoolbar.inflateMenu(R.menu.menu_search);
            searchMenu = searchtoolbar.getMenu();
            searchtoolbar.setNavigationOnClickListener(v -> {
                // On API 21+ the toolbar is hidden through KeyboardUtils; older versions just set
                // it GONE.
                if (Build.VERSION.SDK_INT >= 21)
                    KeyboardUtils.toggleSearchToolbar(rootView, context4, R.id.searchtoolbar, 1, true, false);
                else
                    searchtoolbar.setVisibility(View.GONE);
                if (llAdvancedSearch != null)
                    llAdvancedSearch.setVisibility(View.GONE);
            });

            searchMenuItem = searchMenu.findItem(R.id.action_filter_search);
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Marks search as open so the next collapse will run collapseSearch.
                    if (searchCollapsed) {
                        searchCollapsed = false;
                    }
                    if (llAdvancedSearch != null)
                        llAdvancedSearch.setVisibility(View.VISIBLE);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // The flag is set before collapseSearch, which calls collapseActionView again;
                    // the re-entered callback then sees true and does nothing, avoiding a loop.
                    if (!searchCollapsed) {
                        searchCollapsed = true;
                        collapseSearch();
                    }
                    return true;
                }
            });
            setupSearchView();

            if (llAdvancedSearch != null)
                llAdvancedSearch.setOnClickListener(view -> openAdvancedSearch());
        } else {
            Log.d("toolbar", "setSearchtollbar: NULL");
        }
    }

    /**
     * Preselects the stored order index (0 when unset). Picking an entry saves it under the same
     * key and reloads the current folder listing.
     */
    private void showOrderByDialog() {
        Resources res = context4.getResources();
        String[] items = res.getStringArray(R.array.items_order_files);
        int orderByType = (int) PreferenceStore.getInstance(context4, "tdownloader_preference").get("user.archive.last.order.by.files", Integer.class, 0);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context4);
        builder.title(R.string.title_order);
        builder.items(items);
        builder.titleColor(context4.getResources().getColor(R.color.archive_primary));
        builder.itemsCallbackSingleChoice(orderByType, (dialog, itemView, which, text) -> {
            PreferenceStore.getInstance(context4, "tdownloader_preference").put("user.archive.last.order.by.files", which);
            getPresenter().loadList(currentPath, currentFolderId);
            return true;
        });
        builder.positiveColor(context4.getResources().getColor(R.color.archive_primary));
        builder.positiveText(R.string.order);
        builder.show();
    }

    /**
     * Shows the search toolbar, then expands the search item; expanding fires the listener that
     * reveals the advanced-search row.
     */
    private void showSearch() {
        if (Build.VERSION.SDK_INT >= 21)
            KeyboardUtils.toggleSearchToolbar(rootView, context4, R.id.searchtoolbar, 1, true, true);
        else if (searchtoolbar != null)
            searchtoolbar.setVisibility(View.VISIBLE);
        searchMenuItem.expandActionView();
    }

    /**
     * Each bulk action finishes the action mode first, copies the selection into selectedList, and
     * opens the next screen only when at least one item is selected.
     */
    @Override
    protected void openCopyMultipleSelect() {
        if (actionMode != null) {
            actionMode.finish();
        }
        ArrayList<ArchiveEntry> items = new ArrayList<>(selectedItems.values());
        selectedList.clear();
        selectedList.addAll(items);
        if (items.size() > 0) {
            Bundle args = new Bundle();
            args.putString("path", "/");
            // The numeric arguments are mode codes for the picker; each flow passes its own code
            // and router tag.
            getRouter().pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, items, 9, 1)).pushChangeHandler(new VerticalChangeHandler()).popChangeHandler(new VerticalChangeHandler()).tag("select-folder-copy-multiple"));
        }
    }

    @Override
    protected void openMoveSelect(ArchiveEntry item) {
        Bundle args = new Bundle();
        args.putString("path", "/");
        getRouter().pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, item, 2, 1)).pushChangeHandler(new VerticalChangeHandler()).popChangeHandler(new VerticalChangeHandler()).tag("select-folder-move"));
    }

    /**
     * Joins the child title onto the current path and collapses any "//". For currentPath "/" and
     * title "Docs": "/" + "/" + "Docs" gives "//Docs", which becomes "/Docs". The path is also the
     * router tag of the new controller.
     */
    @Override
    public void onFolderClick(ArchiveEntry item, int position) {
        collapseSearch();
        String newPath = currentPath.replace("//", "/");
        newPath = newPath.concat("/").concat(item.getTitle());
        newPath = newPath.replace("//", "/");
        getRouter().pushController(RouterTransaction.with(new ArchiveInnerFolderViewController(newPath, currentFolderId))
                .pushChangeHandler(new SlideChangeHandler())
                .popChangeHandler(new SlideChangeHandler())
                .tag(newPath));
    }

    @Override
    protected void openMoveFolderSelect(ArchiveEntry item) {
        Bundle args = new Bundle();
        args.putString("path", "/");
        getRouter().pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, item, 6, 1)).pushChangeHandler(new VerticalChangeHandler()).popChangeHandler(new VerticalChangeHandler()).tag("select-folder-move-folder"));
    }

    @Override
    public void onObjectSelected(CloudServiceObject object, int mode, ArchiveEntry item, CloudServiceSession s) {
        // Pops back to the upload account screen by its tag, then passes the chosen object and
        // session on to the upload handler.
        getRouter().popToTag("select_account_upload");
        handleCloudUploadResult(object, mode, (FileArchiveItem) item, s);
    }

    @Override
    protected void openMoveMultipleSelect() {
        if (actionMode != null) {
            actionMode.finish();
        }
        ArrayList<ArchiveEntry> items = new ArrayList<>(selectedItems.values());
        selectedList.clear();
        selectedList.addAll(items);
        if (items.size() > 0) {
            Bundle args = new Bundle();
            args.putString("path", "/");
            getRouter().pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, items, 8, 1)).pushChangeHandler(new VerticalChangeHandler()).popChangeHandler(new VerticalChangeHandler()).tag("select-folder-move-multiple"));
        }
    }

    @Override
    protected void openUploadAccountSelect() {
        if (actionMode != null) {
            actionMode.finish();
        }
        ArrayList<ArchiveEntry> items = new ArrayList<>(selectedItems.values());
        selectedList.clear();
        selectedList.addAll(items);
        if (items.size() > 0) {
            Bundle args = new Bundle();
            args.putString("path", "/");
            getRouter().pushController(RouterTransaction.with(new ArchiveCloudAccountsUploadFilesInfoViewController(this, items, 11)).pushChangeHandler(new VerticalChangeHandler()).popChangeHandler(new VerticalChangeHandler()).tag("select-folder-upload-multiple"));
        }
    }

    /**
     * Returns without action when nothing is selected; otherwise hands the selection to the
     * playlist picker.
     */
    @Override
    protected void copySelectedFiles() {
        if (actionMode != null) {
            actionMode.finish();
        }

        if (selectedItems.size() == 0) return;

        final ArrayList<ArchiveEntry> selection = getSelectedItemsList();
        showCreatePlaylistPicker(selection);
    }

    @Override
    protected void showCreateFolderDialog() {
        showInputDialog(context4, R.string.create_new_folder, context4.getString(R.string.name_folder), "", folderName -> getPresenter().createFolder(currentPath, folderName, currentFolderId), R.color.archive_primary, R.string.create);
    }


    /**
     * Compares the stored list/grid flag with isListMode and, only when they differ, sets the
     * adapter view type (2 for list, 1 otherwise), toggles the layout and refreshes the options
     * menu.
     */
    @Override
    protected void restoreDisplayMode() {
        // Falls back to loading preferences when this runs before onCreateView has set them.
        if (preferences == null) {
            preferences = PreferenceStore.getInstance(getApplicationContext(), "tdownloader_preference");
        }
        Boolean archiveMode = (Boolean) preferences.get("user.archive.display.mode.list", Boolean.class, false);
        if (archiveMode != isListMode) {
            int viewType = (archiveMode == true ? 2 : 1);
            listAdapter.setViewType(viewType);
            toggleDisplayMode();
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void sendMultipleFiles() {
        if (actionMode != null) {
            actionMode.finish();
        }

        if (selectedItems.size() == 0) return;

        // The check loop returns with a toast on the first entry of kind TYPE_FILE, so no intent
        // is sent for a mixed selection.
        ArrayList<ArchiveEntry> selection = new ArrayList<>(selectedItems.values());
        for (ArchiveEntry item : selection) {
            if (item.getKind() == ArchiveEntry.TYPE_FILE) {
                Toasty.custom(context4, context4.getString(R.string.cant_send_folder), null, context4.getResources().getColor(R.color.white), context4.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
                return;
            }
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

        ArrayList<Uri> fileUris = new ArrayList<>();
        for (ArchiveEntry item : selection) {
            // Each entry's model is cast to FileMetadataArchive and turned into a content URI, so
            // every selected item must carry that model type.
            fileUris.add(LocalFileContentProvider.buildUri((FileMetadataArchive) item.getModel()));
        }
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

        // A wildcard type lets the chooser offer any app that accepts multiple streams.
        sendIntent.setType("*/*");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.archive_inner_folder_files_layout;
    }

    @Override
    protected void uploadItem(ArchiveEntry item) {
        // The id is currentPath + "_local" + the current epoch milliseconds, so two uploads from
        // the same folder get different ids.
        String uploadId = currentPath.concat("_").concat("local").concat(String.valueOf(new Date().getTime()));
        fileActionHelper.playFromArchive(item, items, uploadId, (MainRouterActivity) getActivity(), currentPath, this);
        // Any running work on the adapter is cancelled after playback starts.
        if (adapter != null)
            adapter.cancel();
    }


    /**
     * Ignores its argument and reloads the folder this controller is bound to.
     */
    @Override
    public void showToast(String currentPath) {
        getPresenter().loadList(this.currentPath, currentFolderId);
    }

    @Override
    protected void openUploadSelect(ArchiveEntry item) {
        // Single-item upload selection uses mode 5 and the "select_account_upload" tag that
        // onObjectSelected later pops to.
        getRouter().pushController(RouterTransaction.with(new ArchiveCloudAccountsUploadFilesInfoViewController(this, (FileArchiveItem) item, 5)).pushChangeHandler(new SlideChangeHandler()).popChangeHandler(new SlideChangeHandler()).tag("select_account_upload"));
    }

    @Override
    protected void openUploadSelectAlt(ArchiveEntry item) {
        // Same flow as openUploadSelect with mode 12; it shares the tag, so onObjectSelected
        // returns here either way.
        getRouter().pushController(RouterTransaction.with(new ArchiveCloudAccountsUploadFilesInfoViewController(this, (FileArchiveItem) item, 12)).pushChangeHandler(new SlideChangeHandler()).popChangeHandler(new SlideChangeHandler()).tag("select_account_upload"));
    }

    /**
     * Can be called when search was never set up; each view is null-checked. Collapses the menu
     * item, hides the advanced-search row and the search toolbar, and drops focus.
     */
    public void collapseSearch() {

        if (searchMenuItem != null)
            searchMenuItem.collapseActionView();
        if (llAdvancedSearch != null)
            llAdvancedSearch.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= 21)
            KeyboardUtils.toggleSearchToolbar(rootView, context4, R.id.searchtoolbar, 1, true, false);
        else if (searchtoolbar != null)
            searchtoolbar.setVisibility(View.GONE);
        if (searchView != null)
            searchView.clearFocus();
    }

    /**
     * Stores a pending scroll target in inherited fields; it has no effect on its own.
     */
    public void setLastSelection(boolean scrollPending, FileMetadataArchive targetFile) {

        this.scrollPending = scrollPending;
        this.targetFile = targetFile;
    }

    /**
     * Starts an action mode on the main toolbar. Its title begins at a count of 1 and is updated
     * later by onSelectionUpdated.
     */
    @Override
    public void onSelectionChanged() {
        if (toolbar != null) {
            toolbar.startActionMode(new ActionModeCallback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Tints the status bar while the action mode is shown; onDestroyActionMode
                    // sets it back to transparent.
                    if (Build.VERSION.SDK_INT >= 21)
                        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.archive_primary_dark));
                    actionMode = mode;
                    mode.setTitle(
                            String.format(Locale.getDefault(), "%s %d", context4.getResources().getString(R.string.selected_items), 1)
                    );
                    mode.getMenuInflater().inflate(R.menu.menu_action_mode_local, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.archive_primary_dark));
                    }
                    // The menu is rebuilt on every prepare so items removed or shown for an
                    // earlier selection do not carry over.
                    menu.clear();
                    mode.getMenuInflater().inflate(R.menu.menu_action_mode_local, menu);
                    ArrayList<FileArchiveItem> selectedItemsArrayList = new ArrayList<>(selectedItems.values());
                    for (FileArchiveItem item : selectedItemsArrayList) {
                        // A single entry whose source is "mpv" is enough to remove the share
                        // action for the whole selection.
                        if (item.getSource() != null && item.getSource().equalsIgnoreCase("mpv")) {
                            menu.removeItem(R.id.mn_share);
                            break;
                        }
                    }
                    // Entries with a null source are not counted, so one such entry keeps the
                    // playlist action hidden. With three selected and two media sources, 2 != 3
                    // and it stays hidden.
                    int mediaCount = 0;
                    for (int i = 0; i < selectedItemsArrayList.size(); i++) {
                        if (selectedItemsArrayList.get(i).getSource() != null) {
                            if (TransferUtils.isVideoOrAudioExtension(selectedItemsArrayList.get(i).getSource()))
                                mediaCount++;
                        }
                    }

                    // playlist action only when every selected item is playable media
                    if (mediaCount == selectedItemsArrayList.size()) {
                        menu.findItem(R.id.mn_add_multiple_to_playlist).setVisible(true);
                    }
                    return super.onPrepareActionMode(mode, menu);
                }

                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.mn_delete:
                            // Deletion waits for confirmation; the action mode is finished, then
                            // the presenter gets a copy of the selected values.
                            confirmDeleteSelected(new SimpleCallback() {
                                @Override
                                public void onComplete() {
                                    mode.finish();

                                    getPresenter().deleteItems(new ArrayList<>(selectedItems.values()));
                                }
                            });
                            break;
                        case R.id.mn_share:
                            sendMultipleFiles();
                            break;
                        case R.id.mn_uploads:
                            openUploadAccountSelect();
                            break;
                        case R.id.mn_move:
                            openMoveMultipleSelect();
                            break;
                        case R.id.mn_copy:
                            openCopyMultipleSelect();
                            break;
                        case R.id.mn_add_multiple_to_playlist:
                            copySelectedFiles();
                            break;
                    }
                    return super.onActionItemClicked(mode, item);
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Guarded by getActivity() because the action mode can end after the
                    // controller has left its activity.
                    if (Build.VERSION.SDK_INT >= 21 && getActivity() != null)
                        getActivity().getWindow().setStatusBarColor(getActivity().getResources().getColor(R.color.transparent));
                    // Leaving the action mode also takes the adapter out of multi-select.
                    if (listAdapter != null)
                        listAdapter.setMultiSelectMode(false);
                    super.onDestroyActionMode(mode);
                }
            });
        }
    }

    /**
     * Replaces the whole selection map instead of merging, so this map always mirrors the
     * adapter's selection; the count in the title comes from it.
     */
    @Override
    public void onSelectionUpdated(int selectionCount, HashMap selectedItems) {

        this.selectedItems.clear();
        this.selectedItems.putAll(selectedItems);

        if (actionMode != null) {
            actionMode.setTitle(String.format(Locale.getDefault(), "%s %d", context4.getResources().getString(R.string.selected_items), this.selectedItems.size()));
        }
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * While search is open, back closes it and is consumed; otherwise the superclass decides.
     */
    @Override
    public boolean handleBack() {
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            collapseSearch();
            return true;
        }
        return super.handleBack();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.archive_local, menu);
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        if (getActivity() != null) {
            AnalyticsTracker.getInstance(getActivity().getApplicationContext()).logScreenView("archive_folder");
        }
    }

    /**
     * Shows the options menu again once each router transition has finished.
     */
    @Override
    protected void onChangeEnded(ControllerChangeHandler changeHandler, ControllerChangeType changeType) {
        setOptionsMenuHidden(false);
    }

    /**
     * Order matters: the theme wrapper and context4 are set before inflation and search setup,
     * which read them; setupRecyclerView runs after rootView exists.
     */
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        this.themeContext = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
        context4 = getActivity();
        preferences = PreferenceStore.getInstance(getApplicationContext(), "tdownloader_preference");
        layoutInflater = inflater.cloneInContext(this.themeContext);
        rootView = layoutInflater.inflate(getLayoutResId(), container, false);
        setHasOptionsMenu(true);
        setOptionsMenuHidden(false);
        setupRecyclerView();
        applyStatusBarColor(rootView, R.color.archive_primary_dark);

        if (getActivity() != null)
            ((ToolbarHost) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((ToolbarHost) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(getCurrentFolderName());

        if (searchtoolbar != null)
            setupSearchToolbar();

        // The toolbar's up arrow pops this controller off the router rather than going through the
        // activity.
        if (toolbar != null)
            toolbar.setNavigationOnClickListener(v -> getRouter().popCurrentController());

        applyNavigationBarColor(context4, R.color.archive_primary);

        if (swArchiveFilesLocal != null) {
            swArchiveFilesLocal.setColorSchemeResources(R.color.archive_primary, R.color.archive_primary_dark);
            // A pull while isBusy only stops the spinner; otherwise it reloads the current folder.
            swArchiveFilesLocal.setOnRefreshListener(() -> {
                if (isBusy) {
                    swArchiveFilesLocal.setRefreshing(false);
                } else {
                    getPresenter().loadList(currentPath, currentFolderId);
                }
            });
        }
        return rootView;
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mn_order_by:
                showOrderByDialog();
                return true;
            case R.id.mn_search:
                showSearch();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void showSelectedItems(List<FileArchiveItem> list) {
        // When foldersOnly is false the superclass shows the list unchanged.
        if (!foldersOnly) {
            super.showSelectedItems(list);
        } else {
            // If items already hold data, they are first replaced by the full list and the adapter
            // notified, before the filtering below clears them again.
            if (items.size() > 0) {
                items.clear();
                items.addAll(list);
                listAdapter.notifyDataSetChanged();
            }

            // only folders and roots are listed in this mode
            items.clear();
            int insertedItems = 0;
            for (FileArchiveItem item : list) {
                if (item.getKind() == ArchiveEntry.TYPE_FILE || item.getKind() == ArchiveEntry.TYPE_ROOT) {
                    insertedItems++;
                    items.add(item);
                }
            }

            // Reports the kept entries as inserted at position 0, matching the freshly cleared
            // list.
            listAdapter.notifyItemRangeInserted(0, insertedItems);
        }
    }

    @Override
    public void onFileClick(ArchiveEntry item, int position) {
        fileActionHelper.openItem(this, context4, item, position, currentPath, getRouter(), currentFolderId);
    }

    /**
     * Saves the negation of the current mode before flipping isListMode, so the stored flag is the
     * new mode. Reattaching the adapter forces the recycler view to rebuild its item views, and
     * the swipe layout fades back to full opacity over 300 ms.
     */
    @Override
    protected void toggleDisplayMode() {
        preferences.put("user.archive.display.mode.list", !isListMode);

        updateLayoutManager();

        isListMode = !isListMode;

        rvArchiveFiles.setAdapter(null);
        rvArchiveFiles.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
        swArchiveFilesLocal.animate().setListener(null);
        swArchiveFilesLocal.animate().alphaBy(0.0f).alpha(1.0f).setDuration(300).start();

    }

    @Override
    protected void showItemMenu(ArchiveEntry item, int position) {
        // The bottom sheet menu sends the chosen menu entry to handleMenuItem together with the
        // entry it was opened for.
        fileActionHelper.showItemMenu(rootView, bottomsheet, item, context4, layoutInflater, item1 -> handleMenuItem(item1, item));
    }

    @Override
    protected void openCopySelect(ArchiveEntry item) {
        Bundle arguments = new Bundle();
        arguments.putString("path", "/");
        getRouter().pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, item, 3, 1)).pushChangeHandler(new VerticalChangeHandler()).popChangeHandler(new VerticalChangeHandler()).tag("select-folder-copy"));
    }


    @Override
    protected void openCopyFolderSelect(ArchiveEntry item) {
        Bundle args = new Bundle();
        args.putString("path", "/");
        getRouter().pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, item, 7, 1)).pushChangeHandler(new VerticalChangeHandler()).popChangeHandler(new VerticalChangeHandler()).tag("select-folder-copy-folder"));
    }
}
