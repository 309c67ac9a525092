/*
 * Shows one folder of a cloud storage account as a paged grid or list, and routes the user's file
 * actions to an ArchivePresenter2 that reports back through the view callbacks below. onCreateView
 * calls initialize to get the account's client, then setupListViews binds the views and wraps the
 * file adapter in an ad-inserting adapter; onAttach asks for the first 50 entries, and showDialog
 * appends or replaces the shared `files` list that backs the grid. Single-item and multi-selection
 * actions push a folder-picker controller with a numeric action code. The picker calls back
 * onCloudObjectAction or onNamedItemAction, and that code picks the presenter call. Multi-item
 * actions first snapshot `selection` into `selectedList` so the callback still has the items after
 * the action mode ends.
 */
package it.ixnenex.tdownloader.archive;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.appbar.AppBarLayout;
import com.pnikosis.materialishprogress.ProgressWheel;

import androidx.core.view.MenuItemCompat;

import es.dmoral.toasty.Toasty;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.PurchaseManager;
import it.ixnenex.RemoteConfigManager;
import it.ixnenex.amerigo.R;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.FileTypeChecker;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.SimpleCallback;
import it.ixnenex.tdownloader.StringCallback;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.advancedsearch.AdvancedSearchViewController;
import it.ixnenex.tdownloader.archive.files.ArchiveFilesGridAdapter;
import it.ixnenex.tdownloader.archive.files.ArchiveUploadTask;
import it.ixnenex.tdownloader.download2.ActivityLauncher;
import it.ixnenex.tdownloader.download2.FileExtensionUtils;
import it.ixnenex.tdownloader.download2.KeyboardUtils;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.nativeads.NativeAdRenderer;
import it.ixnenex.tdownloader.nativeads.NativeAdViewBinder;
import it.ixnenex.tdownloader.playlists.CloudMediaSource;
import it.ixnenex.tdownloader.playlists.PlayableSource;
import it.ixnenex.tdownloader.swipe.ActionModeCallback;
import it.ixnenex.tdownloader.ui.ToolbarHost;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenu;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenuItem;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;
import it.ixnenex.tdownloader.view.widget.SmoothScrollLinearManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ArchiveCloudFolderViewController extends BaseController implements CloudArchiveView, View.OnLayoutChangeListener, ArchiveGridView, NamedItemCallback, CloudItemCallback {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.pw_load_more_elements)
    ProgressWheel pwLoadMoreElements;
    @BindView(R.id.sw_archive_files)
    SwipeRefreshLayout swArchiveFiles;
    @BindView(R.id.abl_toolbar)
    AppBarLayout ablToolbar;
    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;
    @BindView(R.id.v_status_bar)
    View vStatusBar;
    @BindView(R.id.tab_shadow)
    ImageView tabShadow;
    @BindView(R.id.fab)
    FloatingActionButton fab;
    @BindView(R.id.rv_archive_files)
    RecyclerView rvArchiveFiles;
    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomsheet;
    /**
     * Resolved from the system service in onCreateView and used only to inflate the bottom-sheet
     * header rows.
     */
    private LayoutInflater layoutInflater;
    String layoutInflaterService = Context.LAYOUT_INFLATER_SERVICE;
    private ActionMode actionMode;
    protected Unbinder unbinder;
    private SearchView searchView;
    private MenuItem filterSearchItem;
    protected ArchiveFilesGridAdapter archiveAdapter;
    private Menu searchMenu;
    protected View rootView;
    /**
     * True for the single-column list and false for the grid. It mirrors the
     * "user.archive.display.mode.list" preference, which is shared across instances and re-checked
     * by syncDisplayMode and onPrepareOptionsMenu.
     */
    private boolean listMode;
    /**
     * Target cell width in pixels (150dp), set in setupListViews; calculateColumnCount divides the
     * available width by it.
     */
    protected float columnWidth;
    /**
     * Last grid column count computed by onLayoutChange; it stays 0 until the first layout in grid
     * mode and is not updated in list mode.
     */
    private int columnCount;
    protected PreferenceStore preferences;
    // se uso advanced search
    @BindView(R.id.ll_advanced_search)
    RelativeLayout llAdvancedSearch;
    /**
     * The same list instance is handed to ArchiveFilesGridAdapter, so every add or remove here has
     * to be followed by a notify call on an adapter or the grid shows stale rows.
     */
    protected List<CloudArchiveItem> files;
    /**
     * Paging cursor sent to openFolder. Null means the next load starts from the beginning;
     * showDialog sets it from the returned section's title.
     */
    protected String nextPageToken;
    protected String path;
    @BindView(R.id.searchtoolbar)
    Toolbar searchtoolbar;
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;
    /**
     * Copy of the adapter's current multi-selection, replaced whole in onSelectionUpdated; its
     * values are read as CloudArchiveItem by every multi-item action.
     */
    protected HashMap selection;
    protected CloudService cloudManager;
    /**
     * Guards the collapse listener. Collapsing reloads the folder only once per search, even
     * though closeSearch collapses the item again from inside that listener.
     */
    private boolean searchInactive = true;
    /**
     * Receives every keystroke and submit of the search field; the presenter gets it through
     * getSearchObservable.
     */
    private PublishSubject<String> querySubject = PublishSubject.create();
    /**
     * Replaced on each onAttach and disposed and nulled in onDestroy; the ad methods skip their
     * work when it is null or disposed.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Snapshot of the selection taken just before a multi-item picker is pushed, read back by
     * action codes 8, 9 and 10 after the picker returns.
     */
    private ArrayList<CloudArchiveItem> selectedList;
    /**
     * Ad-inserting wrapper around archiveAdapter and the adapter actually attached to the
     * RecyclerView. Its view types decide span sizes, and several methods null-check it because it
     * may not exist yet.
     */
    private ArchiveUploadTask adAdapter;
    private boolean adsBlocked;
    protected CloudServiceSession account;
    protected CloudServiceObject folder;
    protected Context context;
    /**
     * Read only in onAttach: when set and no entries are loaded yet, the folder object is
     * refreshed before its contents are requested.
     */
    private boolean forceReload;
    /**
     * Themed wrapper with Archive_Files_Theme, used to clone the inflater for the controller
     * layout.
     */
    protected ContextThemeWrapper themeContext;

    /**
     * Used when the controller is recreated from saved state; account, path and folder stay null
     * until onRestoreInstanceState fills them from the keys written by onSaveInstanceState.
     */
    public ArchiveCloudFolderViewController() {
        files = new ArrayList<>();
        selectedList = new ArrayList<>();
        selection = new HashMap<>();
        com.orhanobut.logger.Logger.d("create from recreate");
    }

    /**
     * The folder may be null when the controller shows the account root; getTitleFor,
     * openMediaPlayer and onFileClick allow for that.
     */
    public ArchiveCloudFolderViewController(CloudServiceSession account, String path, CloudServiceObject folder) {
        this.account = account;
        this.path = path;
        files = new ArrayList<>();
        this.folder = folder;
        selection = new HashMap<>();
        selectedList = new ArrayList<>();
    }

    /**
     * Collapsing the filter item fires the collapse listener, which reloads the folder if a search
     * was active; the search toolbar is then hidden before the advanced search screen is pushed
     * with a slide transition.
     */
    private void openAdvancedSearch() {
        filterSearchItem.collapseActionView();
        closeSearch();
        getRouter().pushController((RouterTransaction. with(new AdvancedSearchViewController(true))
                .pushChangeHandler(new SlideChangeHandler())
                .popChangeHandler(new SlideChangeHandler())
                .tag("advanced-search")));
    }

    /**
     * Ends the action mode first, then does nothing if the selection is empty. The selected items
     * are copied so the dialog callbacks work on this fixed set even if the selection changes.
     */
    private void addSelectedToPlaylist() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (selection.size() == 0) {
            return;
        }
        final ArrayList x = new ArrayList<CloudArchiveItem>(selection.values());
        // onStart comes from the "create playlist" button shown when playlists exist and onEnd
        // from the one shown when none exist; both open the name dialog. onGroupsLoaded adds all
        // items to the chosen group.
        showPlaylistPicker(new PlaylistGroupsListener() {
                               @Override public void onStart() {
                                   showCreatePlaylistForItems(x);
                               }

                               @Override public void onEnd() {
                                   showCreatePlaylistForItems(x);
                               }

                               @Override public void onGroupsLoaded(int pos, List<PlayListGroupEntry> groups) {
                                   PlayListGroupEntry group = groups.get(pos);
                                   getPresenter().addAllToPlaylist(x, group, account);
                               }
                           }
        );
    }

    /**
     * Emits true when the user is premium, and otherwise emits the remote flag. Ads are set up
     * only when that result is false and an ad adapter exists.
     */
    private void observeAdBlocking() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.add(PurchaseManager.getInstance().checkPremium()
                    .flatMap(aBoolean -> {
                        if (aBoolean)
                            return io.reactivex.Single.just(Boolean.TRUE);
                        return RemoteConfigManager.getInstance().isRemoteFlagEnabled();
                    })
                    .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                    .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                    .subscribe((disabled, throwable) -> {
                        if (disabled || adAdapter == null)
                            return;
                        // The ad unit is assigned and the list refreshed only when
                        // host.isConnected() returns false; adsBlocked records that value.
                        adsBlocked = host.isConnected();
                        com.orhanobut.logger.Logger.d("BLOCKED ADS REFRESH " + adsBlocked);
                        if (!adsBlocked) {
                            adAdapter.setAdUnitId(context.getString(R.string.mopub_ad_unit_id_mrect));
                            adAdapter.notifyDataSetChanged();
                        }
                    }));
        }
    }

    /**
     * The preference is written with the inverted value before the field flips, so both end up
     * equal. The layout manager is rebuilt, both adapters redraw, ad eligibility is checked again,
     * and the list fades back in.
     */
    private void toggleDisplayMode() {
        preferences.put("user.archive.display.mode.list", !listMode);
        listMode = !listMode;
        updateLayoutManager();
        archiveAdapter.notifyDataSetChanged();
        if (adAdapter != null) {
            adAdapter.notifyDataSetChanged();
        }
        observeAdBlocking();
        // The fade-out in onOptionsItemSelected leaves its listener on this view's animator.
        // Clearing it here stops the fade-in's end from calling toggleDisplayMode a second time.
        swArchiveFiles.animate().setListener(null);
        swArchiveFiles.animate().alphaBy(0)
                .alpha(1)
                .setDuration(300)
                .start();
    }

    /**
     * Inflates the search menu into the second toolbar and wires three things: back navigation
     * hides that toolbar, expanding the filter item shows the advanced-search row, and collapsing
     * it restores the folder.
     */
    private void setupSearchToolbar() {
        if (searchtoolbar != null) {
            searchtoolbar.inflateMenu(R.menu.menu_search);
            searchMenu = searchtoolbar.getMenu();
            // On API 21 and above the toolbar is hidden through the KeyboardUtils animation; older
            // versions simply set it to GONE.
            searchtoolbar.setNavigationOnClickListener(v -> {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    KeyboardUtils.toggleSearchToolbar(rootView, context, R.id.searchtoolbar, 1, true, false);
                } else {
                    searchtoolbar.setVisibility(View.GONE);
                }
                if (llAdvancedSearch != null)
                    llAdvancedSearch.setVisibility(View.GONE);
            });
            filterSearchItem = searchMenu.findItem(R.id.action_filter_search);
            // Both callbacks return true so the action view actually expands and collapses.
            MenuItemCompat.setOnActionExpandListener(filterSearchItem, new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(@NonNull MenuItem item) {
                    if (searchInactive) {
                        searchInactive = false;
                    }
                    if (llAdvancedSearch != null) {
                        llAdvancedSearch.setVisibility(View.VISIBLE);
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(@NonNull MenuItem item) {
                    // Only the first collapse after an expand does the work. Because the flag is
                    // set before closeSearch collapses the item again, that second callback does
                    // nothing.
                    if (!searchInactive) {
                        searchInactive = true;
                        if (progressOperation != null) {
                            progressOperation.setVisibility(View.GONE);
                        }
                        // Reloads the first 50 entries with a null page token, so the unfiltered
                        // folder contents replace the search results.
                        getPresenter().openFolder(path, 50, null);
                        closeSearch();
                    }
                    return true; // Return true to collapse action view
                }
            });
            setupSearchView();
            if (llAdvancedSearch != null)
                llAdvancedSearch.setOnClickListener(v -> {
                    openAdvancedSearch();
                });
        } else {
            Log.d("toolbar", "setSearchtollbar: NULL");
        }
    }

    /**
     * Builds a bottom sheet for one entry. Each menu item's numeric id is what the listener's
     * switch matches, so an id must stay unique within the sheet and agree with its case. An entry
     * that is neither a folder nor a file gets an empty sheet with no header.
     */
    private void showItemMenu(ArchiveEntry entry, int position){
        final BottomSheetsMenu sheetsMenu = new BottomSheetsMenu(context, bottomsheet);
        if(entry.getKind() == ArchiveEntry.TYPE_FOLDER) {
            View headerLayout = layoutInflater.inflate(R.layout.bottom_sheets_menu__header_layout, null, false);
            TextView tvHeader = headerLayout.findViewById(R.id.tv_header);
            tvHeader.setText(entry.getTitle());
            BottomSheetsMenuItem downloadItem = new BottomSheetsMenuItem(context, R.drawable.ic_cloud_download_white_24dp, R.string.download_item_menu, 7, R.color.archive_primary);
            BottomSheetsMenuItem renameItem = new BottomSheetsMenuItem(context, R.drawable.ic_edit_pink_24dp, R.string.rename_item_menu, 2, R.color.archive_primary);
            BottomSheetsMenuItem moveItem = new BottomSheetsMenuItem(context, R.drawable.ic_file_send_white_24dp, R.string.move_item_menu, 3, R.color.archive_primary);
            BottomSheetsMenuItem copyItem = new BottomSheetsMenuItem(context, R.drawable.ic_content_copy_24, R.string.copy_item_menu, 4);
            BottomSheetsMenuItem deleteItem = new BottomSheetsMenuItem(context, R.drawable.ic_delete_24, R.string.delete_item_menu, 5);
            BottomSheetsMenuItem shareItem = new BottomSheetsMenuItem(context, R.drawable.ic_share_24px, R.string.share_item_menu, 6);
            BottomSheetsMenuItem playItem = new BottomSheetsMenuItem(context, R.drawable.ic_playlist_add_24px, R.string.add_to_playlist, 25);
            sheetsMenu.addMenuItem(downloadItem);
            sheetsMenu.addMenuItem(renameItem);
            sheetsMenu.addMenuItem(moveItem);
            sheetsMenu.addMenuItem(copyItem);
            sheetsMenu.addMenuItem(deleteItem);
            sheetsMenu.addMenuItem(shareItem);
            // The playlist row is offered only when the entry's source is an audio or video
            // extension and is neither FLAC nor QuickTime, the same exclusions openMediaPlayer
            // applies.
            if((TransferUtils.isAudioExtension(entry.getSource()) ||
                    TransferUtils.isVideoExtension(entry.getSource())) &&
                    !TransferUtils.isFlacExtension(entry.getSource()) &&
                    !TransferUtils.isQuickTimeExtension(entry.getSource())) {
                sheetsMenu.addMenuItem(playItem);
            }
            sheetsMenu.addHeaderView(headerLayout);
            // 7 opens the local-folder picker with action 1, 5 asks for confirmation, and 6 hands
            // the entry's model to the presenter through shareItem.
            sheetsMenu.setBottomSheetsMenuListener(item -> {
                switch (item.getIdItem()) {
                    case 2:
                        showRenameDialog(entry);
                        break;
                    case 3:
                        openMoveFolderPicker(entry);
                        break;
                    case 4:
                        openCopyFolderPicker(entry);
                        break;
                    case 5:
                        confirmDelete(entry, position);
                        break;
                    case 6:
                        shareItem(entry);
                        break;
                    case 7:
                        openDownloadFolderPicker(entry);
                        break;
                    case 25:
                        showAddToPlaylistDialog(entry);
                        break;
                }
            });
        }
        else if(entry.getKind() == ArchiveEntry.TYPE_FILE) {
            // For file entries the download row uses id 8, which pushes the local-folder picker
            // with action 4; onNamedItemAction maps that code to startRecursiveDownload.
            View headerLayout = layoutInflater.inflate(R.layout.bottom_sheets_menu__header_layout, null, false);
            TextView tvHeader = headerLayout.findViewById(R.id.tv_header);
            tvHeader.setText(entry.getTitle());
            BottomSheetsMenuItem downloadItem = new BottomSheetsMenuItem(context, R.drawable.ic_cloud_download_white_24dp, R.string.download_item_menu, 8, R.color.archive_primary);
            BottomSheetsMenuItem renameItem = new BottomSheetsMenuItem(context, R.drawable.ic_edit_pink_24dp, R.string.rename_item_menu, 2, R.color.archive_primary);
            BottomSheetsMenuItem deleteItem = new BottomSheetsMenuItem(context, R.drawable.ic_delete_24, R.string.delete_item_menu, 5);
            BottomSheetsMenuItem moveItem = new BottomSheetsMenuItem(context, R.drawable.ic_file_send_white_24dp, R.string.move_item_menu, 3, R.color.archive_primary);
            BottomSheetsMenuItem copyItem = new BottomSheetsMenuItem(context, R.drawable.ic_content_copy_24, R.string.copy_item_menu, 4);
            sheetsMenu.addMenuItem(deleteItem);
            sheetsMenu.addMenuItem(renameItem);
            sheetsMenu.addMenuItem(moveItem);
            sheetsMenu.addMenuItem(copyItem);
            sheetsMenu.addMenuItem(downloadItem);
            sheetsMenu.addHeaderView(headerLayout);
            sheetsMenu.setBottomSheetsMenuListener(new BottomSheetsMenu.Listener() {
                @Override
                public void onMenuItemClick(BottomSheetsMenuItem item) {

                    switch (item.getIdItem()) {
                        case 2:
                            showRenameDialog(entry);
                            break;
                        case 3:
                            openMoveFolderPicker(entry);
                            break;
                        case 4:
                            openCopyFolderPicker(entry);
                            break;
                        case 5:
                            confirmDelete(entry, position);
                            break;
                        case 8:
                            openDownloadFolderPickerForFolder(entry);
                            break;
                    }
                }
            });
        }
        // Whatever branch ran, the sheet is shown through the bound BottomSheetLayout.
        bottomsheet.showWithSheetView(sheetsMenu);
    }

    /**
     * Pushes the cloud folder picker starting at the account's root path with action 3. When a
     * destination is chosen, onCloudObjectAction maps 3 to copyItem for this entry.
     */
    private void openCopyFolderPicker(ArchiveEntry entry) {
        Bundle args = new Bundle();
        args.putString("path", "/");
        getRouter().pushController((RouterTransaction. with(new ArchiveSelectFolderCloudForActionViewController(this, entry, account,
                TransferUtils.getCloudRootPath(account.getStatus()), null, 3))
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler())
                .tag("select-folder-copy")));
    }

    /**
     * Same flow as the single copy but with action 9. The selection is copied into selectedList
     * before the picker opens, because onCloudObjectAction reads the items from there.
     */
    private void openMultipleCopy(){
        if (actionMode != null) {
            actionMode.finish();
        }
        final ArrayList x = new ArrayList<CloudArchiveItem>(selection.values());
        selectedList.clear();
        selectedList.addAll(x);
        Bundle args = new Bundle();
        args.putString("path", "/");
        getRouter().pushController((RouterTransaction. with(new ArchiveSelectFolderCloudForActionViewController(this, x, account,
                TransferUtils.getCloudRootPath(account.getStatus()), null, 9))
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler())
                .tag("select-multiple-copy")));
    }

    /**
     * Pushes the local folder picker with action 1. Its result comes back through
     * onNamedItemAction, which calls downloadFile with the chosen name and path.
     */
    private void openDownloadFolderPicker(ArchiveEntry entry){
        Bundle args = new Bundle();
        args.putString("path", "/");
        getRouter().pushController((RouterTransaction. with(new ArchiveSelectFolderForActionViewController(this, entry, 1, 1))
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler())
                .tag("select-folder-download")));
    }

    /**
     * Same picker with action 4, which onNamedItemAction turns into startRecursiveDownload.
     */
    private void openDownloadFolderPickerForFolder(ArchiveEntry entry){
        Bundle args = new Bundle();
        args.putString("path", "/");
        getRouter().pushController((RouterTransaction. with(new ArchiveSelectFolderForActionViewController(this, entry, 4, 1))
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler())
                .tag("select-folder-download-folder")));
    }

    /**
     * Action 10 makes onNamedItemAction download every item in selectedList, which is filled just
     * before the push.
     */
    private void openMultipleDownloadPicker(){
        if (actionMode != null) {
            actionMode.finish();
        }
        final ArrayList x = new ArrayList<CloudArchiveItem>(selection.values());
        selectedList.clear();
        selectedList.addAll(x);
        Bundle args = new Bundle();
        args.putString("path", "/");
        getRouter().pushController((RouterTransaction. with(new ArchiveSelectFolderForActionViewController(this, x, 10, 1))
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler())
                .tag("select-folder-download")));
    }

    /**
     * Action 2 makes onCloudObjectAction call moveItem with the destination folder the picker
     * returns.
     */
    private void openMoveFolderPicker(ArchiveEntry entry) {
        Bundle args = new Bundle();
        args.putString("path", "/");
        getRouter().pushController((RouterTransaction. with(new ArchiveSelectFolderCloudForActionViewController(this, entry, account,
                TransferUtils.getCloudRootPath(account.getStatus()), null, 2))
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler())
                .tag("select-folder-move")));
    }

    /**
     * Action 8 moves everything in selectedList to the chosen destination.
     */
    private void openMultipleMovePicker(){
        if (actionMode != null) {
            actionMode.finish();
        }
        final ArrayList x = new ArrayList<CloudArchiveItem>(selection.values());
        selectedList.clear();
        selectedList.addAll(x);
        Bundle args = new Bundle();
        args.putString("path", "/");
        getRouter().pushController((RouterTransaction. with(new ArchiveSelectFolderCloudForActionViewController(this, x, account,
                TransferUtils.getCloudRootPath(account.getStatus()), null, 8))
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler())
                .tag("select-multiple-move")));
    }

    /**
     * Pre-fills the dialog with the current name cut at FileExtensionUtils.extensionIndex when an
     * extension is detected, and the whole name otherwise. The text the user enters goes to
     * renameItem as typed.
     */
    private void showRenameDialog(ArchiveEntry entry) {
        String content = ((CloudArchiveItem)entry).getModel().getName();
        String title;
        if (FileExtensionUtils.hasExtension(content))
            title = content.substring(0, FileExtensionUtils.extensionIndex(content));
        else {
            title = content;
        }
        showInputDialog(context, R.string.rename_item, context.getString(R.string.new_name), title, new StringCallback() {
            @Override
            public void onResult(String text) {
                getPresenter().renameItem((CloudArchiveItem) entry, text);
            }
        }, R.color.archive_primary, R.string.rename);
    }

    /**
     * The prompt reads as the confirmation string, the entry title and a question mark. On
     * confirmation the entry and its list position go to the presenter's openItem.
     */
    private void confirmDelete(ArchiveEntry entry, int position) {
        String content = String.format(Locale.getDefault(), "%s %s ?", context.getResources().getString(R.string.confirm_deletion), entry.getTitle());

        showAlertDialog(context, R.string.delete_item_menu, content, new SimpleCallback() {
            @Override
            public void onComplete() {
                getPresenter().openItem(entry, position);
            }
        }, R.color.archive_primary, R.string.delete);

    }

    /**
     * The typed playlist name, the entry and the account go to verifyItem.
     */
    private void showCreatePlaylistDialog(ArchiveEntry entry) {
        showInputDialog(context, R.string.title_new_playlist, context.getResources().getString(R.string.new_playlist_hint), "", (value) -> {
                    getPresenter().verifyItem(value, entry, account);
        }, R.color.playlist_primary, R.string.create);
    }

    /**
     * Multi-item form of the dialog above; the name and the whole item list go to verifyItems.
     */
    private void showCreatePlaylistForItems(ArrayList<CloudArchiveItem> entry) {
        showInputDialog(context, R.string.title_new_playlist, context.getResources().getString(R.string.new_playlist_hint), "", (value) -> {
                    getPresenter().verifyItems(value, entry, account);
                }, R.color.playlist_primary, R.string.create);
    }

    /**
     * Sends the entry's model, cast to CloudServiceObject, to the presenter's deleteItem.
     */
    private void shareItem(ArchiveEntry entry){
        getPresenter().deleteItem((CloudServiceObject) entry.getModel());
    }

    /**
     * The dialog rows are built in the same order as the presenter's group list, so the index
     * returned by the dialog indexes that list directly.
     */
    private void showAddToPlaylistDialog(ArchiveEntry entry) {
        List<PlayListGroupEntry> groups = getPresenter().getPlayListGroups();
        List<String> groupNames = new ArrayList<>();
        for (PlayListGroupEntry group : groups) {
            groupNames.add(group.getNamePlayList());
        }
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
        // With at least one playlist, the neutral button creates a new one and the positive button
        // adds the item to the selected row. With none, the positive button is the only way to
        // create one.
        if (groupNames.size() > 0) {

            builder.content(R.string.select_playlist_to_add)
                    .neutralColor(context.getResources().getColor(R.color.playlist_primary_dark))
                    .neutralText(R.string.create_playlist)
                    .positiveText(R.string.add)
                    .onNeutral((dialog, which) -> {
                        showCreatePlaylistDialog(entry);
                    })
                    .positiveColor(context.getResources().getColor(R.color.playlist_primary));
        } else {
            builder.content(R.string.no_playlist_to_add)
                    .positiveText(R.string.create_playlist)
                    .positiveColor(context.getResources().getColor(R.color.playlist_primary))
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                            showCreatePlaylistDialog(entry);
                        }
                    });

        }
        builder.negativeText(R.string.cancel)
                .negativeColor(context.getResources().getColor(R.color.negative_dialog_color))

                .title(R.string.add_to_playlist)
                .items(groupNames)
                .titleColor(context.getResources().getColor(R.color.playlist_primary))
                .itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
                    // -1 was passed as the preselection, so a negative index means no row was
                    // chosen and nothing is added.
                    if (which < 0)
                        return false;
                    PlayListGroupEntry group = groups.get(which);
                    getPresenter().addToPlaylist(entry, account, group);
                    return true;
                });

        builder.show();
    }

    /**
     * Collapsing the item first lets the collapse listener reload the folder if a search was
     * active. The advanced row and the search toolbar are then hidden and focus is cleared from
     * the field.
     */
    private void closeSearch() {
        filterSearchItem.collapseActionView();
        llAdvancedSearch.setVisibility(View.GONE);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            KeyboardUtils.toggleSearchToolbar(rootView, context, R.id.searchtoolbar, 1, true, false);
        } else {
            searchtoolbar.setVisibility(View.GONE);
        }
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    /**
     * Offered for entries FileTypeChecker does not treat as downloadable. 7 goes through the local
     * folder picker (action 1); 23 hands the item and account straight to the presenter's
     * downloadItem with no picker.
     */
    private void showDownloadOptions(ArchiveEntry entry){
        final BottomSheetsMenu sheetsMenu = new BottomSheetsMenu(context, bottomsheet);
        View headerLayout = layoutInflater.inflate(R.layout.bottom_sheets_menu__header_layout, null, false);
        TextView tvHeader = headerLayout.findViewById(R.id.tv_header);
        tvHeader.setText(entry.getTitle());
        BottomSheetsMenuItem downloadItem = new BottomSheetsMenuItem(context, R.drawable.ic_cloud_download_white_24dp, R.string.download_asynk, 7, R.color.archive_primary);
        BottomSheetsMenuItem downloadOpenItem = new BottomSheetsMenuItem(context, R.drawable.ic_cloud_download_white_24dp, R.string.download_and_open, 23, R.color.archive_primary);
        sheetsMenu.addMenuItem(downloadItem);
        sheetsMenu.addMenuItem(downloadOpenItem);
        sheetsMenu.addHeaderView(headerLayout);
        sheetsMenu.setBottomSheetsMenuListener(item -> {
            switch (item.getIdItem()) {
                case 7:
                    openDownloadFolderPicker(entry);
                    break;
                case 23:
                    getPresenter().downloadItem((CloudArchiveItem) entry, account);
                    break;
            }
        });
        bottomsheet.showWithSheetView(sheetsMenu);
    }

    /**
     * The stored index preselects the current choice, 0 when nothing is stored. Picking a row
     * stores the new index and reloads the first page of the folder.
     */
    private void showOrderDialog() {
        String[] items = context.getResources().getStringArray(R.array.items_order_files);
        int lastIndex = (int) PreferenceStore.getInstance(context, "tdownloader_preference").get("user.archive.last.order.by.files", Integer.class, 0);
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
        builder.title(R.string.title_order)
                .items(items)
                .titleColor(context.getResources().getColor(R.color.archive_primary))
                .itemsCallbackSingleChoice(lastIndex, (dialog, view, which, text) -> {
                    PreferenceStore.getInstance(context, "tdownloader_preference").put("user.archive.last.order.by.files", which);
                    getPresenter().openFolder(path, 50, null);
                    return true;
                })
                .positiveColor(context.getResources().getColor(R.color.archive_primary))
                .positiveText(R.string.order);
        builder.show();
    }

    /**
     * Account status 1, 2 and 3 each map to their own drawable; any other status returns 0.
     */
    private int getCloudIconRes(){
        switch (account.getStatus()){
            case 1:
                return R.drawable.dropbox_24dp;
            case 2:
                return R.drawable.onedrive_24dp;
            case 3:
                return R.drawable.googledrive_24dp;
        }
        return 0;
    }

    /**
     * Expanding the filter item fires the expand listener, which marks search active and shows the
     * advanced-search row.
     */
    private void openSearch() {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            KeyboardUtils.toggleSearchToolbar(rootView, context, R.id.searchtoolbar, 1, true, true);
        } else {
            searchtoolbar.setVisibility(View.VISIBLE);
        }
        filterSearchItem.expandActionView();
    }

    /**
     * At the account's root path (compared ignoring case) the title comes from the account status
     * and object is not touched, so a null folder is fine there. Below the root the object's name
     * is used.
     */
    private String getTitleFor(String path, CloudServiceObject object){
        if(path.equalsIgnoreCase(TransferUtils.getCloudRootPath(account.getStatus()))){
            switch (account.getStatus()){
                case 1:
                    return context.getString(R.string.dropbox_label);
                case 2:
                    return context.getString(R.string.onedrive_label);
                case 3:
                    return context.getString(R.string.google_drive_label);
                default:
                    return "";
            }
        }
        return object.getName();
    }

    /**
     * Unlike observeAdBlocking, the source maps errors to false, so a failed premium or flag check
     * still reaches the ad branch.
     */
    private void refreshAds() {
        if (disposables == null || disposables.isDisposed()) {
            return;
        }
        disposables.add(createAdsObservable()
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((blocked, t1) -> {
                    if (blocked || adAdapter == null)
                        return;
                    // When host.isConnected() is false the ad unit is assigned and the list
                    // refreshed; when it is true any ads already inserted are cleared.
                    adsBlocked = host.isConnected();
                    com.orhanobut.logger.Logger.d("BLOCK ADV " + adsBlocked);
                    if (!adsBlocked) {
                        adAdapter.setAdUnitId(context.getString(R.string.mopub_ad_unit_id_mrect));
                        adAdapter.notifyDataSetChanged();
                    }
                    else
                        adAdapter.clear();
                }));
    }

    /**
     * Needs archiveAdapter to exist, since the wrapper is built around it; setupListViews calls
     * this right after creating it. The binder maps the native ad layout's view ids so the
     * renderer can fill them.
     */
    private void setupAdAdapter() {
        adAdapter = null;
        adAdapter = new ArchiveUploadTask(getActivity(), archiveAdapter);
        final NativeAdViewBinder.Builder builder = new NativeAdViewBinder.Builder(R.layout.native_ad_list_item);
        builder.titleId(R.id.native_title);
        builder.textId(R.id.native_text);
        builder.mainImageId(R.id.native_main_image);
        builder.iconImageId(R.id.native_icon_image);
        builder.callToActionId(R.id.native_cta);
        builder.privacyIconId(R.id.native_privacy_information_icon_image);
        final NativeAdViewBinder binder = builder.build();
        final NativeAdRenderer renderer = new NativeAdRenderer(binder);
        adAdapter.addRenderer(renderer);
    }

    /**
     * The search view belongs to the filter item inflated in setupSearchToolbar, so it must be set
     * up after that menu exists. The close button, hint and text colours are restyled through the
     * AppCompat view ids.
     */
    private void setupSearchView() {
        MenuItem searchItem = searchMenu.findItem(R.id.action_filter_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSubmitButtonEnabled(false);
        ImageView close = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        close.setImageResource(R.drawable.btn_close);
        EditText mSearchTextView = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        mSearchTextView.setHint(R.string.search_hint);
        mSearchTextView.setHintTextColor(Color.DKGRAY);
        mSearchTextView.setTextColor(getResources().getColor(R.color.archive_primary_dark));

        // Set the cursor color
        AutoCompleteTextView searchTextView = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Points TextView's private cursor-drawable field at the app's cursor through reflection.
        // Any failure is caught and printed, and the default cursor remains.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.search_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both callbacks return true so the SearchView takes no default action. A submit also
        // clears focus to dismiss the keyboard.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                submitQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                submitQuery(newText);
                searchView.clearFocus();
                return true;
            }

            public void submitQuery(String query) {
                Log.i("query", "" + query);
                // Every change, including an empty string after clearing, is emitted to
                // querySubject for the presenter to handle.
                querySubject.onNext(query);
            }
        });
    }

    /**
     * Sets up the RecyclerView with a grid or list adapter, wraps it in the ad adapter and
     * installs the layout manager whose span count onLayoutChange keeps in step with the width.
     */
    private void setupListViews() {
        // Without a client nothing can be listed, so the controller is popped before any view is
        // bound. That is why the callers that follow null-check bound views.
        if (cloudManager == null || cloudManager.getHttpClient() == null) {
            getRouter().popCurrentController();
            return;
        }
        columnWidth = TransferUtils.dpToPx(150, context);
        // Views are bound here rather than in onCreateView, so the @BindView fields are null until
        // this line has run.
        unbinder = ButterKnife.bind(this, rootView);
        if (progressOperation != null)
            progressOperation.setBarColor(context.getResources().getColor(R.color.archive_primary));
        // View type 2 is the list row and 1 the grid cell, matching listMode.
        listMode = (boolean) preferences.get("user.archive.display.mode.list", Boolean.class, false);
        if (listMode) {
            rvArchiveFiles.setLayoutManager(new GridLayoutManager(context, 1));
        } else {
            rvArchiveFiles.setLayoutManager(new GridLayoutManager(context, calculateColumnCount(0)));
        }
        archiveAdapter = new ArchiveFilesGridAdapter(context, files, cloudManager.getHttpClient(), this, true);
        if (listMode)
            archiveAdapter.setViewType(2);
        else
            archiveAdapter.setViewType(1);
        spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Worked example for the span size below: with span count 3 and columnCount 3 an
                // ad row takes 3 cells; in list mode with span count 1 and a leftover columnCount
                // of 3 it takes 1; with columnCount 0 it falls back to 1. Non-ad rows always take
                // one cell.
                int type = 0;
                if (adAdapter != null)
                    type = adAdapter.getItemViewType(position);
                com.orhanobut.logger.Logger.d("type " + type);
                // ad rows span the whole row
                return type < 0 ? (((SmoothScrollLinearManager)rvArchiveFiles.getLayoutManager()).getSpanCount() < columnCount ? (((SmoothScrollLinearManager)rvArchiveFiles.getLayoutManager()).getSpanCount()) : (columnCount > 0 ? columnCount : 1)) : 1;
            }
        };
        // Must come after archiveAdapter is created, since the ad wrapper is built around it.
        setupAdAdapter();

        // The ad wrapper, not archiveAdapter, is the RecyclerView's adapter, so its positions
        // include ad rows.
        rvArchiveFiles.setAdapter(adAdapter);
        // Replaces the grid manager set above with a SmoothScrollLinearManager starting at one
        // span. onLayoutChange then raises the span count in grid mode once the view has a width.
        rvArchiveFiles.setLayoutManager(new SmoothScrollLinearManager(getActivity(), 1));
        rvArchiveFiles.addOnLayoutChangeListener(this);
        ((SmoothScrollLinearManager)rvArchiveFiles.getLayoutManager()).setSpanSizeLookup(spanSizeLookup);
    }

    /**
     * Emits true when the user is premium, otherwise the remote flag value; any error becomes
     * false.
     */
    private io.reactivex.Single<Boolean> createAdsObservable() {
        return PurchaseManager.getInstance().checkPremium()
                .flatMap(aBoolean -> {
                    if (aBoolean)
                        return io.reactivex.Single.just(Boolean.TRUE);
                    return RemoteConfigManager.getInstance().isRemoteFlagEnabled();
                }).onErrorReturnItem(Boolean.FALSE);
    }

    /**
     * Dismisses the wait dialog opened by showNoNetwork.
     */
    @Override
    public void showEmpty() {
        hideDialog();

    }

    /**
     * Shows a completion toast only; the list is not changed here.
     */
    @Override
    public void showItems(ArrayList<CloudArchiveItem> fileEntryArrayList) {
        Toasty.custom(context,
                context.getString(R.string.operation_complete), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    @Override
    public void hideLoading() {
        Toasty.custom(context,
                context.getString(R.string.error_operation), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    /**
     * Requests the next 50 entries with the stored token so showDialog's token branch appends
     * them; with a null token it loads from the start.
     */
    @Override
    public void onItemsChanged() {
        getPresenter().openFolder(path, 50, nextPageToken);
    }

    /**
     * Hides the central progress indicator from the base controller.
     */
    @Override
    public void clearSelection() {
        progressOperation.setVisibility(View.GONE);
    }


    /**
     * Each subfolder gets its own instance of this controller, tagged with the folder path. Search
     * is closed and ads cleared first so they don't carry over to the pushed screen.
     */
    @Override
    public void onFolderClick(ArchiveEntry e, int position) {
        KeyboardUtils.hideKeyboard(rootView);
        closeSearch();
        if (adAdapter != null)
            adAdapter.clear();
        getRouter().pushController((RouterTransaction. with(new ArchiveCloudFolderViewController(account,
                ((CloudServiceObject) e.getModel()).getPath(), (CloudServiceObject) e.getModel()
                ))
                .pushChangeHandler(new SlideChangeHandler())
                .popChangeHandler(new SlideChangeHandler())
                .tag(((CloudServiceObject) e.getModel()).getPath())));
    }

    /**
     * Removes from the list every given item found there, matched with equals, notifying one
     * position at a time. The empty-folder message appears when nothing remains.
     */
    @Override
    public void addItems(ArrayList<CloudArchiveItem> fileEntryArrayList) {
        Toasty.custom(context,
                context.getString(R.string.operation_complete), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
        for (CloudArchiveItem item: fileEntryArrayList){
            int position = files.indexOf(item);
            if(position > -1) {
                files.remove(item);
                archiveAdapter.notifyItemRemoved(position);
            }
        }
        if(files.size() == 0)
            tvMessageAlert.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the downloaded file to ActivityLauncher to open.
     */
    @Override
    public void onFileDownloaded(File file, String filename) {
        ActivityLauncher.openFile(context, file, filename);
    }

    /**
     * Both display modes install a fresh SmoothScrollLinearManager with one span. The span-size
     * lookup is attached to the manager itself, so it has to be set again on each new instance.
     * Grid columns return through onLayoutChange after the requested layout.
     */
    protected void updateLayoutManager() {
        if (!listMode) {
            rvArchiveFiles.setLayoutManager(new SmoothScrollLinearManager(getActivity(), 1));

            ((SmoothScrollLinearManager) rvArchiveFiles.getLayoutManager()).requestLayout();
            rvArchiveFiles.requestLayout();
        } else {
            rvArchiveFiles.setLayoutManager(new SmoothScrollLinearManager(getActivity(), 1));
            ((SmoothScrollLinearManager) rvArchiveFiles.getLayoutManager()).requestLayout();
            rvArchiveFiles.requestLayout();
        }
        ((SmoothScrollLinearManager)rvArchiveFiles.getLayoutManager()).setSpanSizeLookup(spanSizeLookup);
        ((SmoothScrollLinearManager) rvArchiveFiles.getLayoutManager()).requestLayout();
        rvArchiveFiles.requestLayout();
    }

    /**
     * Set before this controller attaches so that onAttach refreshes the folder object when it
     * loads an empty list.
     */
    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    /**
     * Confirms that several tracks were added to a playlist.
     */
    @Override
    public void showPlaylistUpdated() {
        Toasty.custom(context,
                context.getString(R.string.tracks_added_in_playlist), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    /**
     * Treated as a first-page result: a null token makes showDialog replace the list.
     */
    @Override
    public void showDetails(ArchiveSection section) {
        showDialog(section, null);
    }

    /**
     * Toasts that a new download has started.
     */
    @Override
    public void closeDialog() {
        Toasty.custom(context,
                context
                        .getString(R.string.new_download_started), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    /**
     * Hides the keyboard so the bottom sheet is not covered.
     */
    @Override
    public void onMenuClick(ArchiveEntry e, int position) {
        KeyboardUtils.hideKeyboard(rootView);
        showItemMenu(e, position);
    }

    /**
     * An UnsupportedOperationException gets its own message; any other error shows the generic
     * one.
     */
    @Override
    public void showFailure(Throwable th) {
        if (th instanceof UnsupportedOperationException)
            Toasty.custom(context,
                    context.getString(R.string.error_unsupported_operation), null,
                    context.getResources().getColor(R.color.white), context.getResources()
                            .getColor(R.color.archive_primary_dark), 0, false, true)
                    .show();
        else
            Toasty.custom(context,
                    context.getString(R.string.error_operation), null,
                    context.getResources().getColor(R.color.white), context.getResources()
                            .getColor(R.color.archive_primary_dark), 0, false, true)
                    .show();
    }

    /**
     * Shows the blocking wait dialog that hideDialog and showEmpty dismiss.
     */
    @Override
    public void showNoNetwork() {
        showWaitDialog(context, R.color.archive_primary);
    }

    /**
     * Returns the account's root path, not any text typed in the search field.
     */
    @Override
    public String getFilterText() {
        return TransferUtils.getCloudRootPath(account.getStatus());
    }

    /**
     * After the toast, the entry is removed from the list if it is still there, matched with
     * equals.
     */
    @Override
    public void showSelected(ArchiveEntry entry) {
        Toasty.custom(context,
                context.getString(R.string.operation_taken), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
        int position = files.indexOf(entry);
        if(position >= 0) {
            files.remove(position);
            archiveAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Same removal as addItems: each given item found in the list is taken out and the empty
     * message shown if none are left.
     */
    @Override
    public void replaceItems(ArrayList<CloudArchiveItem> fileEntryArrayList) {
        Toasty.custom(context,
                context.getString(R.string.operation_complete), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
        for (CloudArchiveItem item: fileEntryArrayList){
            int position = files.indexOf(item);
            if(position > -1) {
                files.remove(item);
                archiveAdapter.notifyItemRemoved(position);
            }
        }
        if(files.size() == 0)
            tvMessageAlert.setVisibility(View.VISIBLE);
    }

    /**
     * The item is not inserted; the adapter only redraws the current list.
     */
    @Override
    public void addItem(CloudArchiveItem item) {
        archiveAdapter.notifyDataSetChanged();
    }

    /**
     * The typed name goes to the presenter's showInfo together with the current folder, which is
     * null at the root.
     */
    protected void showCreateFolderDialog(){
        showInputDialog(context, R.string.create_new_folder, context.getString(R.string.name_folder), "", value -> getPresenter().showInfo(folder, value), R.color.archive_primary, R.string.create);
    }

    /**
     * The item is inserted at the top, the list scrolls to it, and the empty-folder message is
     * hidden since the list now has at least one row.
     */
    @Override
    public void removeItem(CloudArchiveItem item) {
        Toasty.custom(context,
                context.getString(R.string.operation_complete), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
        this.files.add(0, item);
        archiveAdapter.notifyItemInserted(0);
        rvArchiveFiles.scrollToPosition(0);
        tvMessageAlert.setVisibility(View.GONE);
    }

    /**
     * Catches a display-mode change made by another instance while this one was detached.
     */
    protected void syncDisplayMode() {
        Boolean localDisplayMode = (boolean) preferences.get("user.archive.display.mode.list", Boolean.class, false);
        if (localDisplayMode != listMode) {
            // Example: the preference says list (true) while listMode is false. The adapter
            // switches to view type 2, and toggleDisplayMode writes !false = true, leaving the
            // preference unchanged and listMode true.
            int mode = localDisplayMode ? 2 : 1;
            archiveAdapter.setViewType(mode);
            toggleDisplayMode();
            if (getActivity() != null) getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Result handler for openFolder. A null token means a first page or reload, and the list is
     * filled or replaced. A non-null token means a following page, appended to the list.
     */
    @Override
    public void showDialog(ArchiveSection section, String token) {
        nextPageToken = token;
        // Example: the first load returns a section whose isExpanded() is true. nextPageToken
        // becomes that section's title, onItemsChanged passes it back to openFolder, and the next
        // result arrives here with that token and takes the append branch.
        if (token == null) {
            if (section.getItems().size() == 0) {
                if (tvMessageAlert != null) {
                    tvMessageAlert.setVisibility(View.VISIBLE);
                    tvMessageAlert.setText(R.string.no_data_in_folder);
                }
            } else {
                if (tvMessageAlert != null) {
                    tvMessageAlert.setVisibility(View.GONE);
                }
            }
            // For a first fill the insert range uses positions 0 to size on whichever adapter
            // drives the view. After 600 ms both adapters redraw fully and ad eligibility is
            // checked again.
            if (files.size() == 0) {
                files.addAll(section.getItems());
                if (adAdapter != null)
                    adAdapter.notifyItemRangeInserted(0, files.size());
                else
                    archiveAdapter.notifyItemRangeInserted(0, files.size());
                rvArchiveFiles.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        archiveAdapter.notifyDataSetChanged();
                        if (adAdapter != null)
                            adAdapter.notifyDataSetChanged();
                        refreshAds();
                    }
                }, 600);
            } else {
                // On a reload the same list instance is cleared and refilled, since the adapter
                // holds a reference to it.
                files.clear();
                files.addAll(section.getItems());
                if (adAdapter != null)
                    adAdapter.notifyDataSetChanged();
                archiveAdapter.notifyDataSetChanged();
            }
            // Resetting the load-more trigger lets the adapter request another page once more
            // items are available.
            archiveAdapter.setHasMoreItems(section.isExpanded());
            archiveAdapter.setLoadMoreTriggered(false);
            // If the section says more entries exist, its title becomes the token for the next
            // request; otherwise the token stays null.
            if (section.isExpanded())
                nextPageToken = section.getTitle();
        } else {
            // In the append branch the token is taken from the section's title even when
            // isExpanded() is false.
            nextPageToken = section.getTitle();
            archiveAdapter.setHasMoreItems(section.isExpanded());
            archiveAdapter.setLoadMoreTriggered(false);
            files.addAll(section.getItems());
            if (adAdapter != null)
                adAdapter.notifyDataSetChanged();
            else
                archiveAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pairs the per-account client from initialize with the application-wide cloud manager.
     */
    @Override
    public ArchivePresenter2 createPresenter() {
        return new ArchivePresenter2(cloudManager, TDownloadedApplication.getInstance().getCloudManager());
    }

    @Override
    public ArchivePresenter2 getPresenter() {
        return (ArchivePresenter2) super.getPresenter();
    }

    /**
     * Builds the playlist from every playable entry in the current folder, not only the clicked
     * one, and starts playback at the clicked entry.
     */
    protected void openMediaPlayer(ArchiveEntry entry){
        ArrayList<PlayableSource> sources = new ArrayList<>();
        int startIndex = 0;
        for(CloudArchiveItem item: files){
            CloudServiceObject object = (CloudServiceObject) item.getModel();
            String ext = TransferUtils.getFileExtension(object.getName(), object.getMimeType());
            // FLAC and QuickTime are judged by the extension from the name and MIME type, and
            // entries without one are skipped. Audio and video are judged by the item's source.
            if(TransferUtils.isFlacExtension(ext) ||
                    TransferUtils.isQuickTimeExtension(ext)) continue;
            if(ext == null) continue;
            if(TransferUtils.isVideoExtension(item.getSource()) ||
                    TransferUtils.isAudioExtension(item.getSource())) {
                CloudMediaSource source = new CloudMediaSource(object, cloudManager);
                // Accounts with status 1 get sources marked as needing resolution before playback.
                if (account.getStatus() == 1)
                    source.setNeedsResolve(true);
                sources.add(source);
                // The start index counts only entries added to sources. Example: in a folder of an
                // image, an mp3 and an mp4, clicking the mp4 gives sources [mp3, mp4] and
                // startIndex 1. If the clicked entry is filtered out, playback starts at 0.
                if(object.getId().equalsIgnoreCase(((CloudServiceObject) entry.getModel()).getId())) {
                    startIndex = sources.size() - 1;
                }
            }
        }
        // The name joins the path, "_cloud_", the current time in milliseconds and the account id,
        // so each launch gets a distinct playlist name.
        String name = path.concat("_").concat("cloud").concat("_" + new Date().getTime()).concat(account.getAccountId());
        String titleFolder = folder != null ? folder.getName() : context.getResources().getString(R.string.root_folder_name);
        if(adAdapter != null)
            adAdapter.clear();
        ((MainRouterActivity)getActivity()).showPlayList(sources, startIndex, name, cloudManager.getHttpClient(), titleFolder, "archive_folder", "");
    }

    /**
     * Starts an action mode for multi-selection once the toolbar is bound. Its menu handlers map
     * to the multi-item copy, move, delete, download and playlist flows.
     */
    @Override
    public void onSelectionChanged() {
        if (toolbar != null) {
                getActivity().startActionMode(new ActionModeCallback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.mn_add_multiple_to_playlist:
                                addSelectedToPlaylist();
                                break;
                            case R.id.mn_copy:
                                openMultipleCopy();
                                break;
                            case R.id.mn_move:
                                openMultipleMovePicker();
                                break;
                            case R.id.mn_delete:
                                // Deletion waits for confirmation. The mode is then finished and a
                                // copy of the selection values goes to deleteItems.
                                confirmDeleteSelected(() -> {
                                    mode.finish();
                                    getPresenter().deleteItems(new ArrayList<>(selection.values()));
                                });
                                break;
                            case R.id.mn_downloads:
                                openMultipleDownloadPicker();
                                break;
                        }
                        return super.onActionItemClicked(mode, item);
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        if(android.os.Build.VERSION.SDK_INT >= 21) {
                            Window window = getActivity().getWindow();
                            window.getStatusBarColor();
                            window.setStatusBarColor(getResources().getColor(R.color.archive_primary_dark));
                        }
                        // Stored so the multi-item methods can end the mode and onSelectionUpdated
                        // can update its title.
                        actionMode = mode;
                        // Pull-to-refresh is disabled while selecting, so a reload cannot replace
                        // the list under the selection.
                        if (swArchiveFiles != null)
                            swArchiveFiles.setEnabled(false);
                        // The title starts at 1; onSelectionUpdated rewrites it with the real
                        // count as the selection changes.
                        int size = 1;

                            mode.setTitle(String.format(Locale.getDefault(), "%s %d", context.getResources().getString(R.string.selected_items), size));
                            mode.getMenuInflater().inflate(R.menu.menu_action_mode_cloud, menu);
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        if(android.os.Build.VERSION.SDK_INT >= 21) {
                            Window window = getActivity().getWindow();
                            window.setStatusBarColor(getResources().getColor(R.color.transparent));
                        }
                        // Turns off multi-select in the adapter and re-enables pull-to-refresh,
                        // undoing onCreateActionMode.
                        archiveAdapter.setMultiSelectMode(false);
                        swArchiveFiles.setEnabled(true);
                        super.onDestroyActionMode(mode);
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        if(android.os.Build.VERSION.SDK_INT >= 21) {
                            Window window = getActivity().getWindow();
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            window.setStatusBarColor(getResources().getColor(R.color.archive_primary_dark));
                        }

                        // Counts the selected items whose source is a video or audio extension.
                        List<CloudArchiveItem> itemToCheck = new ArrayList<>(selection.values());
                        int countparsable = 0;
                        for (int x = 0; x < itemToCheck.size(); x++) {
                            if (itemToCheck.get(x).getSource() != null) {
                                if(TransferUtils.isVideoOrAudioExtension(itemToCheck.get(x).getSource()))
                                    countparsable++;
                            }
                        }
                        MenuItem playlistItem = menu.findItem(R.id.mn_add_multiple_to_playlist);
                        // The playlist action shows only when every selected item is playable.
                        // Example: three selected and two playable hides it, and an empty
                        // selection (0 of 0) shows it.
                        if (countparsable == itemToCheck.size()) {
                            playlistItem.setVisible(true);
                        } else {
                            playlistItem.setVisible(false);
                        }
                        return false;
                    }
                });
        }
    }

    /**
     * Closes the wait dialog opened by showNoNetwork.
     */
    @Override
    public void hideDialog() {
        dismissWaitDialog();
    }

    /**
     * Must run before any use of context, preferences or cloudManager; onCreateView calls it
     * first. On failure cloudManager stays null, and setupListViews then returns without binding
     * views.
     */
    protected void initialize() {
        this.context = getActivity();
        preferences = PreferenceStore.getInstance(context, "tdownloader_preference");
        try {
            // Asks the application's cloud manager for the client bound to this account.
            cloudManager = TDownloadedApplication.getInstance().getCloudManager().getClient(account);
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.logException(ex);
            Toasty.custom(context,
                    context.getString(R.string.error_operation), null,
                    context.getResources().getColor(R.color.white), context.getResources()
                            .getColor(R.color.archive_primary_dark), 0, false, true)
                    .show();
            // The controller is popped after the error toast, since a folder cannot be listed
            // without a client.
            getRouter().popCurrentController();
            return;
        }
        // Obtains the Glide singleton for this context before the adapter starts loading images.
        com.bumptech.glide.Glide.get(context);
    }

    /**
     * The adapter's map replaces the local copy wholesale; the title uses the size of that copy
     * rather than the count argument.
     */
    @Override
    public void onSelectionUpdated(int count, HashMap newSelection) {
        selection.clear();
        selection.putAll(newSelection);
        if (actionMode != null) {
            actionMode.setTitle(String.format(Locale.getDefault(), "%s %d", context.getResources().getString(R.string.selected_items), selection.size()));
        }
    }

    @Override
    public void showNotification() {
        showNoNetwork();
    }

    /**
     * Back first closes an open search and consumes the event; only then is it passed on.
     */
    @Override
    public boolean handleBack() {
        if (filterSearchItem != null && filterSearchItem.isActionViewExpanded()) {
            closeSearch();
            return true;
        }
        return super.handleBack();
    }

    @Override
    public void updateItem(ArchiveEntry entry, int position) {
        // Positions past the end are ignored. Removing the last entry shows the empty-folder
        // message.
        if(position <= files.size() - 1) {
            files.remove(position);
            archiveAdapter.notifyItemRemoved(position);
        }
        if(files.size() == 0 && tvMessageAlert != null)
            tvMessageAlert.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyView() {
        showLoading();
    }

    /**
     * Copy and move failures both fall through to the generic error toast in handleError.
     */
    @Override
    public void onItemsCopyFailed(List<CloudServiceObject> objects, Throwable error) {
        handleError(error);
    }

    @Override
    public void onItemsMoveFailed(List<CloudServiceObject> objects, Throwable error) {
        handleError(error);
    }

    @Override
    public void handleError(Throwable e) {
        Toasty.custom(context,
                context.getString(R.string.error_operation), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    /**
     * Shows a cancellable wait dialog while downloads are prepared; cancelling stops the batch
     * through the presenter.
     */
    @Override
    public void showToast() {
        showCancellableWaitDialog(context, R.string.prepare_downloads, R.color.archive_primary, new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                getPresenter().cancelBatch();
            }
        });
    }

    @Override
    public void updateTitle() {
        Toasty.custom(context,
                context.getString(R.string.error_load_data), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    @Override
    public CloudServiceObject getCurrentObject() {
        return folder;
    }

    /**
     * Shares the object's web URL as plain text with its name as the subject, through the system
     * chooser.
     */
    @Override
    public void onObjectSelected(CloudServiceObject object) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, object.getName());
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, object.getUrlWebFile());
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
    }

    /**
     * Called by the cloud folder picker with the chosen destination. Codes 3 and 2 copy or move
     * the single entry, and 9 and 8 copy or move selectedList. Any other code is ignored.
     */
    @Override
    public void onCloudObjectAction(CloudServiceObject object, int action, ArchiveEntry entry) {
        switch (action) {
            case 3:
                getPresenter().copyItem(account, object, entry);
                break;

            case 2:
                getPresenter().moveItem(account, object, entry);
                break;

            case 9:
                getPresenter().copyItems(account, object, selectedList);
                break;

            case 8:
                getPresenter().moveItems(account, object, selectedList);
                break;
        }
    }

    /**
     * The message includes the number of selected items; the callback runs only after the user
     * confirms.
     */
    protected void confirmDeleteSelected(SimpleCallback simpleCallback) {

        String content = String.format(Locale.getDefault(), "%s %d  %s ?", context.getResources().getString(R.string.confirm_deletion), selection.size(), context.getResources().getString(R.string.items));
        showAlertDialog(context, R.string.delete_item_menu, content, simpleCallback, R.color.archive_primary, R.string.delete);
    }

    @Override
    public void hideContent() {
        Toasty.custom(context,
                context.getString(R.string.track_added_in_playlist), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    /**
     * onCreateView inflates whatever layout this returns, so an override must still contain every
     * bound view id.
     */
    protected int getLayoutId() {
        return R.layout.cloud_folder_controller_layout;
    }

    @Override
    public void showContent() {
        Toasty.custom(context,
                context.getString(R.string.error_operation), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    @Override
    public void showOptions(ArchiveEntry e) {
        Toasty.custom(context,
                context.getString(R.string.operation_taken), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    @Override
    public void notifyDataChanged() {
        // Same wait dialog as showToast, but its cancel button calls cancelDownloads.
        showCancellableWaitDialog(context, R.string.prepare_downloads, R.color.archive_primary, new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                getPresenter().cancelDownloads();
            }
        });
    }

    /**
     * Hides every loading indicator: the central one, the load-more wheel and the swipe spinner.
     */
    @Override
    public void showRetry() {
        if (progressOperation != null) progressOperation.setVisibility(View.GONE);
        pwLoadMoreElements.setVisibility(View.GONE);
        if(swArchiveFiles != null)
            swArchiveFiles.setRefreshing(false);
    }

    @Override
    public void showLoading() {
        // While the user's own pull-to-refresh spinner is showing, no second indicator is added.
        if (swArchiveFiles != null && swArchiveFiles.isRefreshing()) {
            return;
        }
        // se non ho tokenpage allora è il caricamento iniziale
        if (nextPageToken == null) {
            // The central indicator appears only for an initial load into an empty list.
            if (progressOperation != null && files.size() == 0 && swArchiveFiles != null && !swArchiveFiles.isRefreshing()) {
                progressOperation.setVisibility(View.VISIBLE);
            }
        } else {
            // A non-null token means a following page is loading, so the wheel at the bottom is
            // shown instead.
            if (pwLoadMoreElements != null) pwLoadMoreElements.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Divides a width in pixels by columnWidth and truncates.
     */
    protected int calculateColumnCount(int recyclerViewSpace) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // A positive argument overrides the display width. Example: a 1080 px width with
        // columnWidth 450 px (150dp at density 3) gives 2 columns; anything narrower than one
        // column gives 0.
        if (recyclerViewSpace > 0) width = recyclerViewSpace;
        return (int) (width / columnWidth);
    }

    @Override
    public void setRefreshing(Boolean play) {
        if (play)
            Toasty.custom(context,
                    context.getString(R.string.track_added_in_playlist), null,
                    context.getResources().getColor(R.color.white), context.getResources()
                            .getColor(R.color.archive_primary_dark), 0, false, true)
                    .show();
        else
            Toasty.custom(context,
                    context.getString(R.string.error_operation), null,
                    context.getResources().getColor(R.color.white), context.getResources()
                            .getColor(R.color.archive_primary_dark), 0, false, true)
                    .show();
    }

    /**
     * Shared playlist dialog for multi-item adds. The listener's onStart, onEnd and onGroupsLoaded
     * stand for "create" with existing playlists, "create" with none, and a chosen group index.
     */
    protected void showPlaylistPicker(PlaylistGroupsListener listener) {
        List<PlayListGroupEntry> groups = getPresenter().getPlayListGroups();
        List<String> groupNames = new ArrayList<>();
        for (PlayListGroupEntry group : groups) {
            groupNames.add(group.getNamePlayList());
        }
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
        if (groupNames.size() > 0) {
            // The message is chosen by the number of existing playlists: exactly one uses the
            // singular string, more use the plural.
            if (groupNames.size() == 1)
                builder.content(R.string.select_playlist_to_add);
            else
                builder.content(R.string.select_playlist_to_add_multiple);
            builder.neutralColor(context.getResources().getColor(R.color.playlist_primary_dark))
                    .neutralText(R.string.create_playlist)
                    .positiveText(R.string.add)
                    .onNeutral((dialog, which) -> {
                        listener.onStart();
                    })
                    .positiveColor(context.getResources().getColor(R.color.playlist_primary));
        } else {
            builder.content(R.string.no_playlist_to_add)
                    .positiveText(R.string.create_playlist)
                    .positiveColor(context.getResources().getColor(R.color.playlist_primary))
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                            listener.onEnd();
                        }
                    });

        }
        builder.negativeText(R.string.cancel)
                .negativeColor(context.getResources().getColor(R.color.negative_dialog_color))

                .title(R.string.add_to_playlist)
                .items(groupNames)
                .titleColor(context.getResources().getColor(R.color.playlist_primary))
                .itemsCallbackSingleChoice(-1, (dialog, itemView, which, text) -> {
                    // -1 was the preselection, so a negative index means no playlist was picked
                    // and the listener is not called.
                    if (which < 0)
                        return false;
                    listener.onGroupsLoaded(which, groups);
                    return true;
                });

        builder.show();
    }


    /**
     * Recomputes grid columns whenever the RecyclerView's bounds change, for example on rotation.
     */
    @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        GridLayoutManager layoutManager = (GridLayoutManager) ((RecyclerView) v).getLayoutManager();
        // List mode keeps one column, so only grid mode recalculates.
        if (!listMode) {
            // The right edge is passed in as the available width.
            columnCount = calculateColumnCount(right);
            com.orhanobut.logger.Logger.d("right: " + right + " , column: " + columnCount);
            if (layoutManager.getSpanCount() != columnCount) {
                layoutManager.setSpanCount(columnCount);
                // The relayout is posted so it runs after the layout pass that triggered this
                // callback has finished.
                v.post(new Runnable() {
                    @Override public void run() {
                        layoutManager.requestLayout();
                    }
                });
            }
        }
    }

    /**
     * Depends on context from initialize, which runs during view creation before the first attach.
     */
    @Override
    protected void onAttach(@NonNull View view) {
        super.onAttach(view);
        com.orhanobut.logger.Logger.d("onattach: " + getClass().getName());
        // A new CompositeDisposable per attach drops subscriptions from an earlier attach. Because
        // the view is kept across detaches, onAttach can run many times on one instance.
        if(disposables != null) {
            disposables.clear();
            disposables.dispose();
            disposables = null;
        }
        disposables = new CompositeDisposable();
        applyNavigationBarColor(context, R.color.archive_primary);
        if (getActivity() != null)
            AnalyticsTracker.getInstance(getActivity().getApplicationContext()).logScreenView("archive_folder_cloud");
        // Run on every attach so a display-mode change made on another screen is applied before
        // drawing.
        syncDisplayMode();
        // Loads only when the list is empty. Since the view and list are kept across detaches,
        // returning to this screen does not reload.
        if (files.size() == 0) {
            if(forceReload)
                getPresenter().refreshObject(folder);
            getPresenter().openFolder(path, 50, null);
        }
        // A true value refreshes ads and a false one removes any already shown; errors are
        // ignored.
        disposables.add(host.observeConnection()
                .subscribe(blocked -> {
                    if (blocked)
                        refreshAds();
                    else {
                        if (adAdapter != null)
                            adAdapter.clear();
                    }
                }, e -> {
                    // Do nothing
                }));
    }


    /**
     * Options are hidden while a transition runs and shown again when it ends.
     */
    @Override
    protected void onChangeEnded(@NonNull ControllerChangeHandler changeHandler, @NonNull ControllerChangeType changeType) {
        super.onChangeEnded(changeHandler, changeType);
        setOptionsMenuHidden(false);
    }

    @Override
    protected void onChangeStarted(@NonNull ControllerChangeHandler changeHandler, @NonNull ControllerChangeType changeType) {
        super.onChangeStarted(changeHandler, changeType);
        setOptionsMenuHidden(true);
    }

    @Override public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.archive_local, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The order matters. initialize sets context before the inflater service is looked up, the
     * layout is inflated with the themed inflater, and setupListViews binds the views the rest of
     * this method uses.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        themeContext = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
        // Keeping the view across detaches preserves the list and scroll position when a child
        // controller is pushed on top.
        this.setRetainViewMode(RetainViewMode.RETAIN_DETACH);
        initialize();
        layoutInflater = (LayoutInflater) context.getSystemService(layoutInflaterService);
        setHasOptionsMenu(true);
        setOptionsMenuHidden(false);
        rootView = inflater.cloneInContext(themeContext).inflate(getLayoutId(), container, false);
        setupListViews();
        applyStatusBarColor(rootView, R.color.archive_primary_dark);
        if (getActivity() != null) ((ToolbarHost) getActivity()).setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = ((ToolbarHost) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title is the service name at the root and the folder name below it; the subtitle
            // is the account's display name.
            actionBar.setTitle(getTitleFor(path, folder));
            actionBar.setSubtitle(account.getUserInfo().getDispayName());
            actionBar.setIcon(getCloudIconRes());
        }
        if (toolbar != null)
            toolbar.setNavigationOnClickListener(view -> getRouter().popCurrentController());
        // The floating button creates a folder inside the current one.
        if (fab != null) fab.setOnClickListener(view -> {
            showCreateFolderDialog();
        });
        if (rvArchiveFiles != null){
            // Scrolling down hides the floating button; scrolling up or not moving vertically
            // shows it.
            rvArchiveFiles.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (dy > 0)
                            fab.hide(true);
                        else {
                            fab.show(true);
                        }

                    }
                    }
            );
        }
        if (swArchiveFiles != null) {
            swArchiveFiles.setColorSchemeResources(R.color.archive_primary,
                    R.color.archive_primary_dark);
            // Pull-to-refresh always restarts from the first page of 50 with a null token.
            swArchiveFiles.setOnRefreshListener(() -> getPresenter().openFolder(path, 50, null));
        }
        if (searchtoolbar != null) {
            setupSearchToolbar();
        }
        return rootView;
    }

    /**
     * After this the ad methods see a null set of disposables and do nothing.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
        disposables.dispose();
        disposables = null;
    }

    /**
     * Unbinding nulls the bound views, and the ad adapter releases its ad resources.
     */
    @Override protected void onDestroyView(@NonNull View view) {
        super.onDestroyView(view);
        if (unbinder != null)
            unbinder.unbind();
        unbinder = null;
        if (adAdapter != null)
            adAdapter.destroy();
    }


    @Override
    protected void onDetach(@NonNull View view) {
        super.onDetach(view);
    }

    /**
     * Handles the display-mode toggle, search and sort menu items; only search returns directly
     * without calling the superclass.
     */
    @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mn_display_mode:
                if (swArchiveFiles != null) {
                    // Grid to list: the list fades out over 300 ms, and when the fade ends view
                    // type 2 is set and the icon switched to the grid icon before
                    // toggleDisplayMode fades it back in.
                    if (!listMode) {
                        swArchiveFiles.animate().alphaBy(1)
                                .alpha(0)
                                .setDuration(300)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        // The view may be unbound by the time the fade ends, so
                                        // the switch is skipped if the swipe layout is gone.
                                        if (swArchiveFiles == null) return;
                                        try {
                                            archiveAdapter.setViewType(2);
                                            item.setIcon(R.drawable.ic_view_module_white_36dp);
                                            // Any failure in the switch is reported rather than
                                            // allowed to crash.
                                            toggleDisplayMode();
                                        } catch (Exception e) {
                                            CrashReporter.logException(e);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {
                                    }
                                })
                                .start();
                    } else {
                        swArchiveFiles.animate().alphaBy(1)
                                .alpha(0)
                                .setDuration(250)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        if (swArchiveFiles == null) return;
                                        try {
                                            archiveAdapter.setViewType(1);
                                            item.setIcon(R.drawable.ic_view_list_white_36dp);
                                            toggleDisplayMode();
                                        } catch (Exception e) {
                                            CrashReporter.logException(e);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {
                                    }
                                })
                                .start();
                    }
                }
                break;
            // Returns immediately after opening the search toolbar, unlike the other cases, which
            // fall through to the superclass.
            case R.id.mn_search:
                openSearch();
                return true;
            case R.id.mn_order_by:
                showOrderDialog();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-reads the display-mode preference so the icon always shows the mode the user can switch
     * to: the list icon while in grid mode, the grid icon while in list mode.
     */
    @Override public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.mn_display_mode);
        MenuItem orderby = menu.findItem(R.id.mn_order_by);
        listMode = (boolean) preferences.get("user.archive.display.mode.list", Boolean.class, false);
        if (!listMode) {
            item.setIcon(R.drawable.ic_view_list_white_36dp);
        } else {
            item.setIcon(R.drawable.ic_view_module_white_36dp);
        }
        // Sorting is hidden when the client reports its connection is not secure.
        if (!cloudManager.isSecureConnection()) {
            orderby.setVisible(false);
        }
    }

    /**
     * Restores what the no-argument constructor leaves unset, using the keys written by
     * onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        account = (CloudServiceSession) savedInstanceState.getSerializable("account");
        path = savedInstanceState.getString("path");
        folder = (CloudServiceObject) savedInstanceState.getSerializable("folder");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
        outState.putSerializable("account", account);
        outState.putSerializable("folder", folder);
    }

    /**
     * The object becomes the current folder and the toolbar title is recomputed from it.
     */
    @Override
    public void onObjectDeleted(CloudServiceObject object) {
        folder = object;
        if(toolbar != null) {
            toolbar.setTitle(getTitleFor(path, object));
            toolbar.setSubtitle(account.getUserInfo().getDispayName());
        }
    }

    @Override
    public void closeView() {
        Toasty.custom(context,
                context.getString(R.string.error_operation), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    /**
     * The presenter subscribes to this subject to receive search text as it is typed.
     */
    @Override
    public PublishSubject<String> getSearchObservable() {
        return querySubject;
    }

    @Override
    public void onObjectsLoaded(List<CloudServiceObject> objects, Throwable th) {
        Toasty.custom(context,
                context.getString(R.string.error_not_completed), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    /**
     * Called by the local folder picker with a name and local path. 1 downloads one file, 4
     * downloads recursively, and 10 downloads selectedList; other codes are ignored.
     */
    @Override
    public void onNamedItemAction(String name, int action, ArchiveEntry entry, String localPath) {
        switch (action) {
            case 1:
                getPresenter().downloadFile(name, (CloudArchiveItem) entry, account, localPath);
                break;
            case 4:
                getPresenter().startRecursiveDownload(name, (CloudArchiveItem) entry, account, localPath);
                break;
            case 10:
                getPresenter().downloadItems(name, selectedList, account, localPath);
                break;
        }
    }

    @Override
    public void showWelcome() {
        Toasty.custom(context,
                context.getString(R.string.error_operation), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }

    @Override
    public void onFileClick(ArchiveEntry entry, int position) {
        KeyboardUtils.hideKeyboard(rootView);
        // Entries FileTypeChecker accepts are opened in the app; all others get the
        // download-options sheet.
        if(FileTypeChecker.getInstance().isDownloadable(entry, account)){
            closeSearch();
            // Images open in the gallery controller with the current folder's path, which is null
            // at the root.
            if(entry.getSource() != null && TransferUtils.isImageExtension(entry.getSource())){
                String path = null;
                if(folder != null)
                    path = folder.getPath();
                getRouter().pushController((RouterTransaction. with(new GalleryImagesViewController(account, entry, path, 2, null))
                        .pushChangeHandler(new SlideChangeHandler())
                        .popChangeHandler(new SlideChangeHandler())
                        .tag("gallery_images")));
            } else {
                // Every other accepted entry opens in the media player along with the folder's
                // other playable files.
                openMediaPlayer(entry);
            }
        } else {
            showDownloadOptions(entry);
        }
    }

    /**
     * Shows the central progress indicator.
     */
    @Override
    public void refreshAll() {
        progressOperation.setVisibility(View.VISIBLE);
    }

    /**
     * An UnsupportedOperationException gets its own message; any other failure shows the generic
     * one.
     */
    @Override
    public void onSearchResults(List<CloudServiceObject> objects, Throwable th) {
        if (th instanceof UnsupportedOperationException)
            Toasty.custom(context,
                    context.getString(R.string.error_unsupported_operation), null,
                    context.getResources().getColor(R.color.white), context.getResources()
                            .getColor(R.color.archive_primary_dark), 0, false, true)
                    .show();
        else
            Toasty.custom(context,
                    context.getString(R.string.error_operation), null,
                    context.getResources().getColor(R.color.white), context.getResources()
                            .getColor(R.color.archive_primary_dark), 0, false, true)
                    .show();
    }

    /**
     * Always shows the "not completed" message.
     */
    @Override
    public void onRefreshed(List<CloudServiceObject> objects, Throwable th) {
        Toasty.custom(context,
                context.getString(R.string.error_not_completed), null,
                context.getResources().getColor(R.color.white), context.getResources()
                        .getColor(R.color.archive_primary_dark), 0, false, true)
                .show();
    }
}
