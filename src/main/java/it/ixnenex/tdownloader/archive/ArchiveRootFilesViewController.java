/*
 * Shows the root of the local file archive as a list or a grid and turns user actions into calls
 * on ArchivePresenter3. Folder contents arrive through showItemsList and showSelectedItems into
 * the shared items list. listAdapter renders that list, and the ad-inserting ArchiveUploadTask
 * wraps it; spanSizeLookup and onLayoutChange size ad rows and columns from the measured width.
 * Item menus, multi-selection and the folder or cloud-account pickers push controllers on the
 * parent's router, and results come back through onNamedItemAction and onObjectSelected, keyed by
 * the codes given when pushing. The view is built in onCreateView, every onAttach schedules a
 * reload and resubscribes the connection and ad streams, and onDestroyView and onDestroy release
 * them.
 */
package it.ixnenex.tdownloader.archive;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.ControllerChangeType;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;
import com.github.clans.fab.FloatingActionButton;

import androidx.appcompat.view.ContextThemeWrapper;

import com.orhanobut.logger.Logger;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CrashReporter;
import it.ixnenex.LocalFileContentProvider;
import it.ixnenex.PurchaseManager;
import it.ixnenex.RemoteConfigManager;
import it.ixnenex.amerigo.R;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.InterstitialAdManager;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.SimpleCallback;
import it.ixnenex.tdownloader.StringCallback;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.archive.cloudaccount.LocalArchiveListTask;
import it.ixnenex.tdownloader.archive.files.ArchiveFilesAdapter;
import it.ixnenex.tdownloader.archive.files.ArchiveFilesThumbnailAdapter;
import it.ixnenex.tdownloader.archive.files.ArchiveUploadTask;
import it.ixnenex.tdownloader.download2.FileExtensionUtils;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.nativeads.NativeAdConfig;
import it.ixnenex.tdownloader.nativeads.NativeAdWrapper;
import it.ixnenex.tdownloader.settings.SettingsViewController;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenu;
import it.ixnenex.tdownloader.view.widget.BottomSheetsMenuItem;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;
import it.ixnenex.tdownloader.view.widget.SmoothScrollLinearManager;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.session.CloudServiceSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ArchiveRootFilesViewController extends BaseController implements ArchiveView2, View.OnLayoutChangeListener,
    ArchiveFilesAdapter.ItemActionListener, ArchiveCloudAccountsUploadFilesInfoViewController.ObjectSelectionListener,
    NamedItemCallback, ArchiveItemActions.OpenCallback {

  @BindView(R.id.fab)
  protected FloatingActionButton fab;

  @BindView(R.id.rv_archive_files)
  RecyclerView rvArchiveFiles;

  @BindView(R.id.sw_archive_files_local)
  SwipeRefreshLayout swArchiveFilesLocal;
  /**
   * Folder id sent together with the path to loadList and createFolder; setFolderName stores it
   * and getFolderName returns it.
   */
  protected String currentFolderId;
  private boolean showNativeAds;
  /**
   * Read only by the swipe-refresh listener: while it is true, a pull is cancelled at once instead
   * of reloading.
   */
  protected boolean isBusy;
  /**
   * Set to FileMetadataArchiveDao.getInstance() in setupRecyclerView and wrapped by archiveMapper
   * there.
   */
  protected FileMetadataArchiveDao archiveSource;
  protected ArchiveParentCallbacks parentCallbacks;
  /**
   * Built in setupRecyclerView and handed, together with adHelper, to the presenter by
   * createPresenter.
   */
  protected LocalArchiveListTask archiveMapper;
  /**
   * Ad-inserting adapter that wraps listAdapter and is the adapter actually attached to the
   * RecyclerView; its negative view types mark the ad rows that spanSizeLookup widens.
   */
  protected ArchiveUploadTask adapter;
  /**
   * Renders the shared items list; throughout this controller view type 2 means list mode and view
   * type 1 means grid mode.
   */
  protected ArchiveFilesThumbnailAdapter listAdapter;
  private CloudAccountManager adHelper;
  /**
   * Target width of one grid column in pixels (150 dp converted in setupRecyclerView);
   * computeColumnCount divides the available width by it.
   */
  protected float columnWidth;
  /**
   * Column count from the last grid-mode layout change; it stays 0 until onLayoutChange runs,
   * which the span lookup guards against.
   */
  private int columnCount;
  protected ContextThemeWrapper themeContext;
  protected Unbinder unbinder;
  private GridLayoutManager.SpanSizeLookup spanSizeLookup;
  /**
   * When true, the next showSelectedItems replaces the whole list, clears this flag and scrolls to
   * targetFile; while it is true, subscribeAdRefresh leaves ads untouched.
   */
  protected boolean scrollPending;
  private static final Integer ZERO = 0;
  /**
   * Built by initOptionsMenuObserver and subscribed to the parent's page-selected stream in
   * onCreateView.
   */
  private io.reactivex.functions.Consumer<? super Integer> optionsMenuObserver;
  protected PreferenceStore preferences;
  /**
   * Holds the page-selected subscription made in onCreateView; onDestroyView disposes it.
   */
  private io.reactivex.disposables.Disposable adSubscription;
  private final ArchiveItemActions actionHandler = new ArchiveItemActions(this);
  /**
   * Replaced by a fresh composite on every onAttach, then disposed and nulled in onDestroy, so
   * each subscriber below checks it for null and for disposal first.
   */
  private CompositeDisposable disposables = new CompositeDisposable();

  @Override
  public void showDeleteResults(List<Boolean> success) {
    // Redraws the current rows, then reloads the folder so the list matches storage after the
    // delete.
    listAdapter.notifyDataSetChanged();
    getPresenter().loadList(currentPath, currentFolderId);
  }

  protected void uploadItem(ArchiveEntry item) {
    // Appends the current epoch milliseconds to "/_local", so a clock value of 1234 ms gives
    // "/_local1234" and each call gets a different path.
    String archeolocalPath = "/".concat("_").concat("local").concat(String.valueOf(new Date().getTime()));

    if (adapter != null) {

      adapter.clearAds();
    }

    // Ads are cleared first, then the item goes to actionHandler.playFromArchive together with the
    // whole items list, the hosting activity (which must be a MainRouterActivity) and the root
    // folder name.
    actionHandler.playFromArchive(item, items, archeolocalPath, (MainRouterActivity) getActivity(), context4.getString(R.string.root_folder_name), this);
  }

  /**
   * The hosting activity, assigned in onCreateView before setupRecyclerView reads it.
   */
  protected Context context4;
  protected View rootView;
  /**
   * Boxed display mode: set from preferences in setupRecyclerView, resynced in
   * onPrepareOptionsMenu and flipped by toggleDisplayMode.
   */
  protected Boolean isListMode;
  /**
   * Action codes handed to the folder picker and echoed back to onNamedItemAction, which
   * dispatches on them.
   */
  private final static int COPY_ALL = 9;
  private final static int MOVE_ALL = 8;
  private final static int MOVE = 2;
  private final static int COPY = 3;
  private final static int MOVE_FOLDER = 6;
  private final static int COPY_FOLDER = 7;
  /**
   * publishSearchQuery feeds this subject, and the presenter reads it through getPathObservable.
   */
  protected PublishSubject<String> searchSubject = PublishSubject.create();
  /**
   * Row that scrollToTargetFile looks for by file UUID when scrollPending is set.
   */
  protected FileMetadataArchive targetFile;
  protected String currentPath = "/";
  /**
   * The same list object is given to listAdapter, so it is only changed in place (clear, addAll,
   * remove) and every change is followed by a notify call.
   */
  protected List<FileArchiveItem> items = new ArrayList<>();
  /**
   * Snapshot of the adapter's selection, refilled in onSelectionUpdated and read by every
   * multi-item action.
   */
  protected HashMap selectedItems = new HashMap();
  /**
   * Targets of MOVE_ALL, COPY_ALL and upload code 11; it is filled just before the matching picker
   * is pushed and read when that picker's result comes back.
   */
  protected ArrayList<ArchiveEntry> selectedList = new ArrayList<>();

  public ArchiveRootFilesViewController() {
  }

  public ArchiveRootFilesViewController(Bundle args) {
    super(args);
  }

  @Override
  public ArchivePresenter3 createPresenter() {
    // Uses archiveMapper and adHelper, which setupRecyclerView assigns; before that method runs,
    // both are null.
    return new ArchivePresenter3(archiveMapper, adHelper);
  }

  @Override
  public ArchivePresenter3 getPresenter() {
    return (ArchivePresenter3) super.getPresenter();
  }

  @Override
  public void hideRefreshing() {

    if (progressOperation != null) {
      progressOperation.setVisibility(View.GONE);
    }
  }

  @Override
  public void showAddedToPlaylist(Boolean allSelected) {

    // A false flag shows the generic operation error; a true flag shows the added-to-playlist
    // toast.
    if (!allSelected) {
      es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_operation), null, context4.getResources().getColor(R.color.white),
          context4.getResources().getColor(R.color.archive_primary_dark), 0,
          false, true).show();
    } else {
      es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.track_added_in_playlist), null, context4.getResources().getColor(R.color.white),
          context4.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
    }
  }

  @Override
  public void showPlaylistPartialError() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_operation), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showCopyMenu() {

    // Stops the pull-to-refresh spinner before the load error toast, so a failed load does not
    // leave the spinner running.
    if (swArchiveFilesLocal != null) {
      swArchiveFilesLocal.setRefreshing(false);
    }

    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_load_data), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showConfirmation(String copyUrls, String destinationType) {

    if (getActivity() != null) {
      // Registers request code 7000 with the controller so the document picker's result is
      // delivered to onActivityResult here, which checks for the same code.
      registerForActivityResult(7000);
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      // The suggested name is destinationType + "." + copyUrls with every "mpv" turned into "ts":
      // ("mpv", "clip") gives "clip.ts". The replace runs over the whole name, so an "mpv" inside
      // destinationType changes too.
      intent.putExtra(Intent.EXTRA_TITLE, destinationType.concat(".").concat(copyUrls).replace("mpv", "ts"));
      startActivityForResult(intent, 7000);
    }
  }

  @Override
  public void navigateBack() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_move_file), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  protected void setFolderName(String name) {
    currentFolderId = name;
  }

  @Override
  public String getFolderName() {
    return currentFolderId;
  }

  @Override
  public String getCurrentPath() {
    // Returns "/" in every case; the current folder is carried separately by getFolderName.
    return "/";
  }

  @Override
  public PublishSubject<String> getPathObservable() {
    return searchSubject;
  }

  @Override
  public void onNamedItemAction(String newEntity, int action, ArchiveEntry target, String folderUuid) {
    // action is the code this controller passed when it pushed the folder picker. Single-item
    // codes act on target, while the *_ALL codes act on selectedList as it was filled just before
    // the push; unknown codes do nothing.
    switch (action) {

      case MOVE:
        getPresenter().moveItemTo(newEntity, target, folderUuid);
        break;
      case COPY:
        getPresenter().copyFile(newEntity, target, folderUuid);
        break;
      case MOVE_FOLDER:
        getPresenter().moveFolder(newEntity, target, folderUuid);
        break;
      case COPY_FOLDER:
        getPresenter().copyFolder(newEntity, target, folderUuid);
        break;
      case MOVE_ALL:
        getPresenter().moveItems(newEntity, selectedList, folderUuid);
        break;
      case COPY_ALL:
        getPresenter().copyItems(newEntity, selectedList, folderUuid);
        break;
    }
  }

  protected void scrollToTargetFile() {
    // Linear scan for the first row whose model has the same file UUID as targetFile, ignoring
    // case; rows without a model are skipped, and targetFile must be set because its UUID is read
    // for every model row.
    if (items.size() > 0) {
      int itemIndex = -1;
      boolean match = false;

      for (int i = 0; i < items.size() && !match; i++) {

        if (items.get(i).getModel() != null) {

          if (items.get(i).getModel().getUuidFile().equalsIgnoreCase(targetFile.getUuidFile())) {
            match = true;
            itemIndex = i;
          }
        }
      }

      // The selection highlight is applied even when nothing matched; the selected position is
      // then -1 and no scroll is posted.
      listAdapter.setSelectionVisible(true);
      listAdapter.setSelectedPosition(itemIndex);

      if (itemIndex > -1) {
        final int delayedPosition = itemIndex;
        // The 500 ms delay gives the list time to lay out the rows just notified; the view may
        // have been unbound by then, hence the null check inside.
        rvArchiveFiles.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (rvArchiveFiles != null) {
              // Aims three positions past the match so the matched row is carried further into
              // view; a match at index 10 scrolls toward 13.
              rvArchiveFiles.smoothScrollToPosition(delayedPosition + 3);
            }
          }
        }, 500);
      }
    }
  }

  @Override
  public void onSelectionChanged() {
    parentCallbacks.startActionMode();
  }

  @Override
  public void onSelectionUpdated(int count, HashMap selected) {
    // Clearing before copying drops entries the adapter no longer reports as selected, and bulk
    // actions then read this controller's own copy of the map.
    selectedItems.clear();
    selectedItems.putAll(selected);
    parentCallbacks.onSelectionCountChanged(count, selected);
  }

  @Override
  public void onObjectSelected(CloudServiceObject selectedEntity, int returnCode, ArchiveEntry itemSelected, CloudServiceSession session) {
    // Unwinds the parent's router to the transaction tagged select_account_upload, then dispatches
    // on the return code that picker was created with.
    getParentController().getRouter().popToTag("select_account_upload");
    handleCloudUploadResult(selectedEntity, returnCode, (FileArchiveItem) itemSelected, session);
  }

  @Override
  public void onMenuClick(ArchiveEntry originalEntry, int position) {
    showItemMenu(originalEntry, position);
  }

  @Override
  public void onFileClick(ArchiveEntry originalEntry, int position) {
    // Opening is delegated to actionHandler, with "/" as the path, the parent's router and
    // currentFolderId.
    actionHandler.openItem(this, context4, originalEntry, position, "/", getParentController().getRouter(), currentFolderId);
  }

  @Override
  public void showHelp() {

  }

  protected int getLayoutResId() {
    // onCreateView inflates this layout, and setupRecyclerView binds fab, rv_archive_files and
    // sw_archive_files_local from it.
    return R.layout.archive_root_local_files_layout;
  }

  protected void setupRecyclerView() {

    // Without an activity nothing is bound or created, so the views, both adapters and
    // archiveMapper stay null.
    if (getActivity() == null) {
      return;
    }

    columnWidth = TransferUtils.dpToPx(150.0F, context4);

    // Binding has to come before any use of the annotated views below; the unbinder is released in
    // onDestroyView.
    unbinder = ButterKnife.bind(this, rootView);

    if (progressOperation != null) {
      progressOperation.setBarColor(context4.getResources().getColor(R.color.archive_primary));
    }

    // The mode is stored under user.archive.display.mode.list and defaults to grid (false);
    // toggleDisplayMode writes the same key.
    isListMode = (Boolean) preferences.get("user.archive.display.mode.list", Boolean.class, false);

    // The manager chosen here is replaced at the end of this method; what carries forward from
    // this step is the mode read into isListMode.
    if (isListMode) {
      rvArchiveFiles.setLayoutManager(new SmoothScrollLinearManager(getActivity(), 1));
    } else {
      rvArchiveFiles.setLayoutManager(new SmoothScrollLinearManager(getActivity(), computeColumnCount(0)));
    }

    archiveSource = FileMetadataArchiveDao.getInstance();
    archiveMapper = new LocalArchiveListTask(archiveSource);
    adHelper = CloudAccountManager.getInstance(context4);
    // listAdapter receives the items field itself, which is why later changes to items happen in
    // place.
    listAdapter = new ArchiveFilesThumbnailAdapter(getActivity(), items, this, true);

    if (isListMode) {
      listAdapter.setViewType(2);
    } else {
      listAdapter.setViewType(1);
    }

    if (fab != null) {

      fab.setOnClickListener(v -> showCreateFolderDialog());
    }

    rvArchiveFiles.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Scrolling down hides the button; any other movement, including dy of 0, shows it again.
        if (dy > 0) {
          fab.hide(true);
        } else {
          fab.show(true);
        }
      }
    });

    spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

      @Override
      public int getSpanSize(int position) {

        int type;

        // The view type comes from the ad-wrapping adapter; before that adapter exists, every
        // position counts as type 0, a normal cell.
        if (adapter != null) {
          type = adapter.getItemViewType(position);
        } else {
          type = 0;
        }

        Logger.d("type " + type);

        // ad rows span the whole row
        if (type < 0) {

          // columnCount is 0 until the first onLayoutChange in grid mode, so the fallback keeps
          // the span at least 1. Otherwise the span is capped at the value getSpanCount() returns on the
          // current manager.
          if (((SmoothScrollLinearManager) rvArchiveFiles.getLayoutManager()).getSpanCount() < columnCount) {
            // With a span count of 2 and columnCount 3 an ad row takes 2 spans; with both at 3 it
            // takes 3.
            return ((SmoothScrollLinearManager) rvArchiveFiles.getLayoutManager()).getSpanCount();
          } else {
            return columnCount > 0 ? columnCount : 1;
          }
        } else {
          // Every content cell occupies a single span.
          return 1;
        }
      }
    };

    // This wrapper, not listAdapter, becomes the RecyclerView's adapter below.
    adapter = new ArchiveUploadTask(getActivity(), listAdapter);

    // Maps the view ids of the native-ad layout so the renderer can fill the title, text, main
    // image, icon, call-to-action and privacy icon.
    NativeAdConfig.Builder b = new NativeAdConfig.Builder(R.layout.native_ad_list_item);

    b.setTitleId(R.id.native_title);
    b.setTextId(R.id.native_text);
    b.setMainImageId(R.id.native_main_image);
    b.setIconImageId(R.id.native_icon_image);
    b.setCtaId(R.id.native_cta);
    b.setPrivacyIconId(R.id.native_privacy_information_icon_image);

    NativeAdConfig config = b.build();

    NativeAdWrapper wrapper = new NativeAdWrapper(config);
    adapter.registerAdRenderer(wrapper);

    rvArchiveFiles.setAdapter(adapter);
    // Replaces the manager set earlier in this method; in grid mode, onLayoutChange (registered
    // below) later sets the span count from the measured width.
    rvArchiveFiles.setLayoutManager(new SmoothScrollLinearManager(getActivity(), RecyclerView.VERTICAL));
    rvArchiveFiles.getItemAnimator().setChangeDuration(250);
    rvArchiveFiles.getItemAnimator().setMoveDuration(350);

    rvArchiveFiles.addOnLayoutChangeListener(this);
    SmoothScrollLinearManager layoutManager = (SmoothScrollLinearManager) rvArchiveFiles.getLayoutManager();

    if (layoutManager != null) {
      // The span lookup has to be attached to this final manager, because one set on the replaced
      // manager would be lost with it.
      layoutManager.setSpanSizeLookup(spanSizeLookup);
    }
  }

  protected void openMoveSelect(ArchiveEntry item) {
    Bundle b = new Bundle();
    b.putString("path", "/");

    // Pushes the folder picker with code MOVE for this one item; the chosen folder comes back
    // through onNamedItemAction.
    getParentController().getRouter()
        .pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, item, MOVE, 1))
            .pushChangeHandler(new VerticalChangeHandler())
            .popChangeHandler(new VerticalChangeHandler())
            .tag("select-folder-move"));
  }

  protected void openCopySelect(ArchiveEntry item) {
    Bundle b = new Bundle();
    b.putString("path", "/");

    // Same flow as openMoveSelect, with code COPY and its own tag.
    getParentController().getRouter()
        .pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, item, COPY, 1))
            .pushChangeHandler(new VerticalChangeHandler())
            .popChangeHandler(new VerticalChangeHandler())
            .tag("select-folder-copy"));
  }

  protected void openUploadSelect(ArchiveEntry item) {

    // Return code 5 is echoed back through onObjectSelected and selects uploadEntry in
    // handleCloudUploadResult.
    getParentController().getRouter()
        .pushController(RouterTransaction.with(new ArchiveCloudAccountsUploadFilesInfoViewController(this, (FileArchiveItem) item, 5))
            .pushChangeHandler(new SlideChangeHandler())
            .popChangeHandler(new SlideChangeHandler())
            .tag("select_account_upload"));
  }

  protected void openUploadSelectAlt(ArchiveEntry item) {

    // Code 12 routes the picked account to uploadFolderToCloud.
    getParentController().getRouter()
        .pushController(RouterTransaction.with(new ArchiveCloudAccountsUploadFilesInfoViewController(this, (FileArchiveItem) item, 12))
            .pushChangeHandler(new SlideChangeHandler())
            .popChangeHandler(new SlideChangeHandler())
            .tag("select_account_upload"));
  }

  protected void openUploadAccountSelect() {

    if (parentCallbacks != null) {

      parentCallbacks.finishActionMode();
    }

    // Snapshot of the current selection; selectedList is refilled from it because
    // handleCloudUploadResult reads selectedList for code 11 once an account is chosen.
    ArrayList<ArchiveEntry> entries = new ArrayList<>(selectedItems.values());

    if (selectedList == null) {
      selectedList = new ArrayList<>();
    }

    selectedList.clear();
    selectedList.addAll(entries);

    // With nothing selected, no picker is pushed, but action mode has already been finished above.
    if (entries.size() > 0) {
      Bundle b = new Bundle();
      b.putString("path", "/");

      getParentController().getRouter()
          .pushController(RouterTransaction.with(new ArchiveCloudAccountsUploadFilesInfoViewController(this, entries, 11))
              .pushChangeHandler(new VerticalChangeHandler())
              .popChangeHandler(new VerticalChangeHandler())
              .tag("select_account_upload"));
    }
  }

  protected void handleCloudUploadResult(CloudServiceObject targetDirectory, int returnCode, FileArchiveItem entry, CloudServiceSession session) {

    // These codes match the ones given when the account picker was pushed: 5 by openUploadSelect,
    // 11 by openUploadAccountSelect and 12 by openUploadSelectAlt. Any other code does nothing.
    switch (returnCode) {

      case 12:
        getPresenter().uploadFolderToCloud(targetDirectory, session, entry);
        break;
      case 11:
        getPresenter().uploadAll(targetDirectory, session, selectedList);
        break;
      case 5:
        getPresenter().uploadEntry(targetDirectory, entry, session);
        break;
    }
  }

  private void addItemToFavorites(ArchiveEntry item) {
    // Favorites go through the presenter's requestAccess with the item.
    getPresenter().requestAccess(item);
  }

  protected void showItemMenu(ArchiveEntry item, int itemPosition) {
    // The parent shows the options sheet, and the chosen entry comes back through the listener
    // with item captured, so handleMenuItem acts on the row that was tapped.
    parentCallbacks.onItemOptionsClick(item, itemPosition, m -> handleMenuItem(m, item));
  }

  protected void handleMenuItem(BottomSheetsMenuItem bottomSheetsMenuItem, ArchiveEntry entry) {
    // Ids 2 and 12 both rename, and ids 5 and 13 both delete. Ids 14 to 16 are the folder variants
    // of move, copy and upload, and unlisted ids are ignored.
    switch (bottomSheetsMenuItem.getIdItem()) {
      case 2:
      case 12:
        showRenameDialog(entry);
        break;
      case 3:
        openMoveSelect(entry);
        break;
      case 4:
        openCopySelect(entry);
        break;
      case 13:
      case 5:
        confirmDeleteItem(entry);
        break;
      case 1:
        openUploadSelect(entry);
        break;
      case 10:
        convertVideoToAudio(entry);
        break;
      case 14:
        openMoveFolderSelect(entry);
        break;
      case 15:
        openCopyFolderSelect(entry);
        break;
      case 16:
        openUploadSelectAlt(entry);
        break;
      case 6:
        sendSingleFile(entry);
        break;
      case 25:
        showAddToPlaylistDialog(entry);
        break;
      case 26:
        addItemToFavorites(entry);
        break;
    }
  }

  protected void sendSingleFile(ArchiveEntry item) {
    // The item's model must be a FileMetadataArchive; its content Uri is built by
    // LocalFileContentProvider.
    FileMetadataArchive model = ((FileMetadataArchive) item.getModel());

    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_STREAM, LocalFileContentProvider.buildUri(model));
    String type;

    if (TransferUtils.isImageExtension(model.getExtensionFile())) {
      type = "image/*";
      shareIntent.setType(type);
    } else if (TransferUtils.isVideoExtension(model.getExtensionFile())) {
      type = "video/*";
      shareIntent.setType(type);
    } else if (TransferUtils.isAudioExtension(model.getExtensionFile())) {
      type = "audio/*";
      shareIntent.setType(type);
    } else {
      type = "*/*";
      shareIntent.setType(type);
    }

    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
  }

  protected void sendMultipleFiles() {
    // Action mode ends before the empty check, so it closes even when nothing is shared.
    parentCallbacks.finishActionMode();

    if (selectedItems.size() == 0) {
      return;
    }

    ArrayList<ArchiveEntry> entries = new ArrayList<>(selectedItems.values());

    // folders cannot be shared
    for (ArchiveEntry entry : entries) {
      if (entry.getKind() == ArchiveEntry.TYPE_FILE) {
        es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.cant_send_folder), null, context4.getResources().getColor(R.color.white),
            context4.getResources().getColor(R.color.archive_primary_dark), 0,
            false, true).show();
        return;
      }
    }

    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
    ArrayList uris = new ArrayList<>();

    for (ArchiveEntry entry : entries) {
      uris.add(LocalFileContentProvider.buildUri((FileMetadataArchive) entry.getModel()));
    }

    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    shareIntent.setType("*/*");
    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
  }

  private void showAddToPlaylistDialog(ArchiveEntry item) {
    showPlaylistPicker(new PlaylistGroupsListener() {

      // Two buttons open the new-playlist dialog for this item: the create button shown next to
      // existing playlists (onStart), and the create button shown when there are none (onEnd).
      @Override
      public void onStart() {
        showCreatePlaylistForItem(item);
      }

      @Override
      public void onEnd() {
        showCreatePlaylistForItem(item);
      }

      @Override
      public void onGroupsLoaded(int which, List<PlayListGroupEntry> existingGroups) {
        // which is the position picked in showPlaylistPicker, whose list shows the groups in this
        // same order.
        PlayListGroupEntry selectedGroup = existingGroups.get(which);
        getPresenter().addToPlaylist(item, selectedGroup);
      }
    });
  }

  protected void confirmDeleteSelected(SimpleCallback onConfirm) {
    // Three selected items give "<confirm_deletion> 3  <items> ?", with the count taken from
    // selectedItems when this method is called.
    String message =
        String.format(Locale.getDefault(), "%s %d  %s ?", context4.getResources().getString(R.string.confirm_deletion), selectedItems.size(), context4.getResources().getString(R.string.items));
    showAlertDialog(context4, R.string.delete_item_menu, message, onConfirm, R.color.archive_primary, R.string.delete);
  }

  protected void openMoveFolderSelect(ArchiveEntry item) {
    Bundle b = new Bundle();
    b.putString("path", "/");

    // Code MOVE_FOLDER makes onNamedItemAction call presenter.moveFolder.
    getParentController().getRouter()
        .pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, item, MOVE_FOLDER, 1))
            .pushChangeHandler(new VerticalChangeHandler())
            .popChangeHandler(new VerticalChangeHandler())
            .tag("select-folder-move-folder"));
  }

  protected void openCopyFolderSelect(ArchiveEntry item) {
    Bundle b = new Bundle();
    b.putString("path", "/");

    // Code COPY_FOLDER makes onNamedItemAction call presenter.copyFolder.
    getParentController().getRouter()
        .pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, item, COPY_FOLDER, 1))
            .pushChangeHandler(new VerticalChangeHandler())
            .popChangeHandler(new VerticalChangeHandler())
            .tag("select-folder-copy-folder"));
  }

  protected void openCopyMultipleSelect() {
    // Ends action mode, copies the selection into selectedList for the COPY_ALL result, and pushes
    // the picker only when something is selected.
    parentCallbacks.finishActionMode();

    ArrayList<ArchiveEntry> entries = new ArrayList<>(selectedItems.values());
    selectedList.clear();
    selectedList.addAll(entries);

    if (entries.size() > 0) {
      Bundle b = new Bundle();
      b.putString("path", "/");

      getParentController().getRouter()
          .pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, entries, COPY_ALL, 1))
              .pushChangeHandler(new VerticalChangeHandler())
              .popChangeHandler(new VerticalChangeHandler())
              .tag("select-folder-copy-multiple"));
    }
  }

  protected void openMoveMultipleSelect() {
    // Same as openCopyMultipleSelect, with MOVE_ALL so the result goes to presenter.moveItems.
    parentCallbacks.finishActionMode();

    ArrayList<ArchiveEntry> entries = new ArrayList<>(selectedItems.values());
    selectedList.clear();
    selectedList.addAll(entries);

    if (entries.size() > 0) {
      Bundle b = new Bundle();
      b.putString("path", "/");

      getParentController().getRouter()
          .pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, entries, MOVE_ALL, 1))
              .pushChangeHandler(new VerticalChangeHandler())
              .popChangeHandler(new VerticalChangeHandler())
              .tag("select-folder-move-multiple"));
    }
  }

  protected void confirmDeleteItem(ArchiveEntry item) {
    // Asks using the entry's title; on confirmation the entry, which must be a FileArchiveItem, is
    // deleted through the presenter.
    String askContent = String.format(Locale.getDefault(), "%s %s ?", context4.getResources().getString(R.string.confirm_deletion), item.getTitle());
    showAlertDialog(context4, R.string.delete_item_menu, askContent, new SimpleCallback() {

      @Override
      public void onComplete() {
        getPresenter().deleteItem((FileArchiveItem) item);
      }
    }, R.color.archive_primary, R.string.delete);
  }

  protected void showCreateFolderDialog() {

    showInputDialog(getActivity(), R.string.create_new_folder, context4.getString(R.string.name_folder), "", content -> {
      // New folders are created with path "/" and currentFolderId.
      getPresenter().createFolder("/", content, currentFolderId);
    }, R.color.archive_primary, R.string.create);
  }


  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // v is the RecyclerView registered in setupRecyclerView, and its manager is read as a
    // GridLayoutManager for the span count.
    GridLayoutManager layoutManager = (GridLayoutManager) ((RecyclerView) v).getLayoutManager();

    if (!isListMode) {
      // The right edge passed in serves as the width: right 1080 with a 450 px column width gives
      // 2 columns.
      columnCount = computeColumnCount(right);
      Logger.d("right: " + right + " , column: " + columnCount);

      // Only a changed count is applied, so the relayout this triggers does not repeat endlessly;
      // requestLayout is posted because a request made during the current layout pass may be
      // dropped.
      if (layoutManager.getSpanCount() != columnCount) {
        layoutManager.setSpanCount(columnCount);

        v.post(layoutManager::requestLayout);
      }
    }
  }

  protected int computeColumnCount(int reference) {
    Display display;

    // The display width is used when reference is 0 or less, as when the first grid manager is
    // chosen.
    display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int width = size.x;

    if (reference > 0) {
      width = reference;
    }

    // Dividing by the float column width and casting truncates, so 1080 / 450 = 2.4 becomes 2.
    return (int) (width / columnWidth);
  }

  public ArrayList<ArchiveEntry> getSelectedItemsList() {
    // Returns a new list on each call, so callers can keep or change it without affecting
    // selectedItems.
    return new ArrayList(selectedItems.values());
  }

  protected void copySelectedFiles() {
    // Ends action mode, then offers the selected entries to the playlist picker; with nothing
    // selected it returns after closing action mode.
    parentCallbacks.finishActionMode();

    if (selectedItems.size() == 0) {
      return;
    }

    showCreatePlaylistPicker(getSelectedItemsList());
  }

  @Override
  public void showRefreshing() {
    // The progress view appears only while the list is empty, so reloading over existing rows does
    // not cover them.
    if (items.size() == 0) {
      if (progressOperation != null) {
        progressOperation.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    // Adds the archive_local menu; onPrepareOptionsMenu then sets the display-mode icon in it.
    inflater.inflate(R.menu.archive_local, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  protected void restoreDisplayMode() {
    // onDestroy nulls preferences, so the store is fetched again when needed.
    if (preferences == null) {
      preferences = PreferenceStore.getInstance(getApplicationContext(), "tdownloader_preference");
    }

    Boolean isListModeNew = (Boolean) preferences.get("user.archive.display.mode.list", Boolean.class, false);

    // Only a mismatch between the stored and current mode acts: stored true while isListMode is
    // false sets view type 2, switches to the list layout and refreshes the menu icon.
    if (isListModeNew != isListMode) {
      int mode = isListModeNew ? 2 : 1;

      listAdapter.setViewType(mode);
      toggleDisplayMode();

      if (getActivity() != null) {
        getActivity().invalidateOptionsMenu();
      }
    }
  }

  protected void showCreatePlaylistPicker(ArrayList<ArchiveEntry> items) {
    showPlaylistPicker(new PlaylistGroupsListener() {

      @Override
      public void onStart() {
        showCreatePlaylistDialog(items);
      }

      @Override
      public void onEnd() {

        showCreatePlaylistDialog(items);
      }

      @Override
      public void onGroupsLoaded(int which, List<PlayListGroupEntry> existingGroups) {
        PlayListGroupEntry selectedGroup = existingGroups.get(which);
        getPresenter().addAllToPlaylist(items, selectedGroup);
      }
    });
  }

  protected void convertVideoToAudio(ArchiveEntry item) {
    // Skipped once onDestroy has disposed and nulled the composite.
    if (disposables != null && !disposables.isDisposed()) {
      disposables.add(premiumOrAdsObservable()
          .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
          .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
          .subscribe((isPremium, throwable) -> {
            // premiumOrAdsObservable maps errors to false, so a failed check takes the dialog
            // branch. On true, cancelTask is called with the analytics tracker and the item's
            // model is passed to presenter.moveArchive.
            if (isPremium) {
              getPresenter().cancelTask(AnalyticsTracker.getInstance(context4));
              getPresenter().moveArchive(((FileArchiveItem) item).getModel());
            } else {
              showAlertDialog(context4, R.string.title_convert_video_premium,
                  context4.getString(R.string.content_convert_video_premium),
                  () -> {
                    // On confirmation the wait dialog is shown and the activity, which must
                    // implement ControllerHost, receives an ArchiveItemCallback for this item.
                    hideKeyboard();
                    if (getActivity() != null) {
                      ((ControllerHost) getActivity()).setActionCallback(new ArchiveItemCallback(this, item));
                    }
                  }, R.color.archive_primary, R.string.show_video);
            }
          }));
    }
  }


  /**
   * Files are offered their name without extension: the name is cut at the index from
   * extensionIndex, so index 4 in "song.mp3" leaves "song". Folders use the title. The callback
   * casts to FileArchiveItem in both cases.
   */
  protected void showRenameDialog(ArchiveEntry item) {
    String original;

    if (item.getKind() == ArchiveEntry.TYPE_FOLDER) {
      original = ((FileArchiveItem) item).getModel().getNameFile();


      if (FileExtensionUtils.hasExtension(original)) {
        int index = FileExtensionUtils.extensionIndex(original);

        if (index > -1) {
          original = original.substring(0, index);
        }
      }

    } else {
      original = item.getTitle();
    }

    // The input starts filled with original, and the entry must be a FileArchiveItem for the
    // rename call.
    showInputDialog(context4, R.string.rename_item, context4.getString(R.string.new_name), original, new StringCallback() {
      @Override
      public void onResult(String value) {
        getPresenter().renameEntry((FileArchiveItem) item, value);
      }
    }, R.color.archive_primary, R.string.rename);
  }

  protected void showCreatePlaylistForItem(ArchiveEntry item) {
    // The typed playlist name goes with this single item to presenter.addItemToNewPlaylist.
    showInputDialog(context4, R.string.title_new_playlist, context4.getResources().getString(R.string.new_playlist_hint), "", content -> getPresenter().addItemToNewPlaylist(content, item), R.color.playlist_primary, R.string.create);
  }

  private void showCreatePlaylistDialog(ArrayList<ArchiveEntry> items) {
    // The typed playlist name goes with all the given entries to presenter.addItemsToNewPlaylist.
    showInputDialog(context4, R.string.title_new_playlist, context4.getResources().getString(R.string.new_playlist_hint), "", content -> getPresenter().addItemsToNewPlaylist(content, items), R.color.playlist_primary, R.string.create);
  }

  protected void toggleDisplayMode() {
    // The order matters: the negated mode is stored first, updateLayoutManager then reads the old
    // isListMode to build the manager for the new mode, and only then is the field flipped.
    preferences.put("user.archive.display.mode.list", !isListMode);
    updateLayoutManager();
    isListMode = !isListMode;

    // Detaching and reattaching the adapter forces every row to be rebound with the view type the
    // caller just set.
    rvArchiveFiles.setAdapter(null);
    rvArchiveFiles.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    listAdapter.notifyDataSetChanged();

    // Clears the listener left by the fade-out in onOptionsItemSelected. ViewPropertyAnimator
    // keeps a listener across animations, so without this the fade-in's end would call
    // toggleDisplayMode again.
    swArchiveFilesLocal.animate().setListener(null);
    swArchiveFilesLocal.animate().alphaBy(0).alpha(1.0f).setDuration(300).start();
  }

  protected void updateLayoutManager() {

    // isListMode still holds the old mode here. False means switching to list, which gets a
    // one-column GridLayoutManager; true means switching to grid, with columns from the display
    // width and the ad span lookup.
    if (!isListMode) {
      rvArchiveFiles.setLayoutManager(new GridLayoutManager(getActivity(), 1));
      rvArchiveFiles.getLayoutManager().requestLayout();
      rvArchiveFiles.requestLayout();
    } else {
      int column = computeColumnCount(0);
      rvArchiveFiles.setLayoutManager(new SmoothScrollLinearManager(getActivity(), column));
      ((SmoothScrollLinearManager) rvArchiveFiles.getLayoutManager()).setSpanSizeLookup(spanSizeLookup);
      rvArchiveFiles.getLayoutManager().requestLayout();
      rvArchiveFiles.requestLayout();
    }
  }

  public void reloadFolder() {
    getPresenter().loadList("/", currentFolderId);
  }

  @Override
  protected View onCreateView(LayoutInflater inflater, ViewGroup container) {

    // Wraps the activity in the archive theme; cloning the inflater with it makes the inflated
    // layout use that theme.
    themeContext = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
    // RETAIN_DETACH keeps the view when the controller is detached, so the view and its bindings
    // outlive a detach.
    setRetainViewMode(Controller.RetainViewMode.RETAIN_DETACH);
    // context4 has to be set before setupRecyclerView, which reads it; the parent controller must
    // implement ArchiveParentCallbacks.
    context4 = getActivity();
    parentCallbacks = (ArchiveParentCallbacks) getParentController();
    inflater = inflater.cloneInContext(themeContext);
    rootView = inflater.inflate(getLayoutResId(), container, false);
    // preferences is assigned before setupRecyclerView, which reads the display mode from it.
    preferences = PreferenceStore.getInstance(getApplicationContext(), "tdownloader_preference");

    // The observer has to exist before the subscription below, which passes it to subscribe.
    initOptionsMenuObserver();

    // The parent must be an ArchiveViewController; each page index it emits shows or hides this
    // controller's menu.
    adSubscription = ((ArchiveViewController) getParentController()).getPageSelectedObservable().subscribe(optionsMenuObserver);
    setHasOptionsMenu(true);
    setOptionsMenuHidden(false);
    setupRecyclerView();

    if (swArchiveFilesLocal != null) {
      swArchiveFilesLocal.setColorSchemeResources(R.color.archive_primary, R.color.archive_primary_dark);

      swArchiveFilesLocal.setOnRefreshListener(() -> {
        // While isBusy is true, a pull stops at once; otherwise the listing for currentFolderId is
        // reloaded.
        if (isBusy) {
          swArchiveFilesLocal.setRefreshing(false);
        } else {
          getPresenter().loadList("/", currentFolderId);
        }
      });
    }

    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.mn_display_mode:
        // Grid to list fades out over 300 ms and list to grid over 250 ms; the switch happens in
        // onAnimationEnd, and toggleDisplayMode fades the list back in.
        if (!isListMode) {
          swArchiveFilesLocal.animate().alphaBy(1).alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

              // The view may have been unbound during the fade, in which case the end callback
              // does nothing.
              if (swArchiveFilesLocal == null) {
                return;
              }

              try {
                // View type 2 is list mode, and the icon becomes the grid icon for the next tap;
                // any exception is reported through CrashReporter and swallowed.
                listAdapter.setViewType(2);
                item.setIcon(R.drawable.ic_view_module_white_36dp);
                toggleDisplayMode();
              } catch (Exception e) {
                CrashReporter.logException(e);
              }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
          }).start();
        } else {
          swArchiveFilesLocal.animate().alphaBy(1).alpha(0.0f).setDuration(250).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

              if (swArchiveFilesLocal == null) {
                return;
              }

              try {
                // Mirror of the branch above: view type 1 for grid, and the list icon for the next
                // tap.
                listAdapter.setViewType(1);
                item.setIcon(R.drawable.ic_view_list_white_36dp);
                toggleDisplayMode();
              } catch (Exception e) {
                CrashReporter.logException(e);
              }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
          }).start();
        }
        break;
      case R.id.mn_search:
        parentCallbacks.expandSearch();
        break;
      case R.id.mn_order_by:
        parentCallbacks.showOrderDialog();
        break;
    }

    // The superclass result is returned for every item, including the ones handled here.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem modeMenuItem = menu.findItem(R.id.mn_display_mode);

    // isListMode is resynced from the preference each time the menu is prepared. The icon shows
    // the mode a tap switches to: the list icon in grid mode and the grid icon in list mode.
    Boolean isListModeNew = (Boolean) preferences.get("user.archive.display.mode.list", Boolean.class, false);
    this.isListMode = isListModeNew;

    if (modeMenuItem != null) {
      if (!isListModeNew) {
        modeMenuItem.setIcon(R.drawable.ic_view_list_white_36dp);
      } else {
        modeMenuItem.setIcon(R.drawable.ic_view_module_white_36dp);
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only code 7000, registered in showConfirmation, is handled. A result of -1 shows the wait
    // dialog and passes the data intent to exportToDocument; any other result shows the export
    // error.
    if (requestCode == 7000) {
      if (resultCode == -1) {
        hideKeyboard();
        getPresenter().exportToDocument(data);
      } else {
        es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_export_operation), null, context4.getResources().getColor(R.color.white),
            context4.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
      }
    }
  }

  @Override
  protected void onDetach(View view) {
    super.onDetach(view);
  }

  public void publishSearchQuery(String query) {
    searchSubject.onNext(query);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Afterwards restoreDisplayMode refetches preferences, and the ad and convert subscribers find
    // the composite null and do nothing.
    preferences = null;
    disposables.clear();
    disposables.dispose();
    disposables = null;
  }

  @Override
  protected void onDestroyView(View view) {
    super.onDestroyView(view);

    // Disposes the page-selected subscription made in onCreateView.
    if (adSubscription != null) {
      adSubscription.dispose();
    }

    if (adapter != null) {
      adapter.destroy();
    }

    // Releases the adapters and the ButterKnife bindings made in setupRecyclerView; the bound
    // views cannot be used afterwards.
    rvArchiveFiles.setAdapter(null);
    listAdapter = null;
    unbinder.unbind();
  }

  @Override
  protected void onAttach(View view) {
    super.onAttach(view);

    // Any composite left from an earlier attach is disposed so its subscriptions do not run twice.
    if (disposables != null) {
      disposables.clear();
      disposables.dispose();
      disposables = null;
    }

    // reload the folder shortly after attaching
    (disposables = new CompositeDisposable()).add(io.reactivex.Completable.timer(500L, TimeUnit.MILLISECONDS, SchedulerProvider.getInstance().mainThreadScheduler())
        .subscribe(() -> getPresenter().loadList(currentPath, currentFolderId)));
    // Runs right away, before the delayed reload, so the layout manager and view type already
    // match the stored mode when the rows arrive.
    restoreDisplayMode();
    // Connection state: true checks premium and may load ads, false hides ads; errors on this
    // stream are ignored.
    disposables.add(host.observeConnection().subscribe(isEnabled -> {
      if (isEnabled) {
        subscribeAdRefresh();
      } else {
        if (adapter != null) {
          adapter.hideAds();
        }
      }
    }, throwable -> {
    }));
  }

  private void subscribeAdRefresh() {
    if (disposables != null && !disposables.isDisposed()) {
      // Ads are touched only when premiumOrAdsObservable emits false, an ad adapter exists and no
      // scroll is pending; host.isConnected() then chooses between loading the rectangle unit and
      // clearing ads.
      disposables.add(premiumOrAdsObservable().subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
          .subscribe((isEnabled, throwable) -> {
            if (!isEnabled) {
              if (adapter != null) {

                if (!scrollPending) {
                  showNativeAds = host.isConnected();
                  if (!showNativeAds) {
                    adapter.loadAds(context4.getString(R.string.mopub_ad_unit_id_mrect));
                    adapter.notifyDataSetChanged();
                  } else {
                    adapter.clearAds();
                  }
                }
              }
            }
          }));
    }
  }

  @Override
  protected void onChangeEnded(ControllerChangeHandler changeHandler, ControllerChangeType changeType) {
    super.onChangeEnded(changeHandler, changeType);
    // The menu is hidden while a controller change runs and shown again once the change ends.
    setOptionsMenuHidden(false);
  }

  @Override
  protected void onChangeStarted(ControllerChangeHandler changeHandler, ControllerChangeType changeType) {
    super.onChangeStarted(changeHandler, changeType);
    setOptionsMenuHidden(true);
  }

  private void initOptionsMenuObserver() {
    optionsMenuObserver = new io.reactivex.functions.Consumer<Integer>() {
      @Override
      public void accept(Integer v) throws Exception {

        // Page 0 shows this controller's menu, and any other page hides it.
        if (v == ZERO) {
          setOptionsMenuHidden(false);
        } else {
          setOptionsMenuHidden(true);
        }
      }
    };
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void clearSelectionState() {
    if (listAdapter != null) {
      // listAdapter is nulled in onDestroyView, hence the check.
      listAdapter.setMultiSelectMode(false);
      listAdapter.notifyDataSetChanged();
    }
  }

  public void deleteSelectedItems() {
    // Deletes a copy of the current selection through the presenter.
    getPresenter().deleteItems(new ArrayList(selectedItems.values()));
  }

  protected void showPlaylistPicker(PlaylistGroupsListener groupsListener) {
    // Groups are read synchronously from the presenter, and their names go into groupItems in the
    // same order, so a picked position indexes groups directly.
    List<PlayListGroupEntry> groups = getPresenter().getPlaylistGroups();
    List<String> groupItems = new ArrayList<>();

    for (PlayListGroupEntry group : groups) {
      groupItems.add(group.getNamePlayList());
    }

    com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(context4);
    // With playlists present, the neutral button creates a new one through onStart, and the
    // content text differs for one playlist versus several.
    if (groupItems.size() > 0) {

      if (groupItems.size() == 1) {
        builder.content(R.string.select_playlist_to_add);
      } else {
        builder.content(R.string.select_playlist_to_add_multiple);
      }
      builder.neutralColor(context4.getResources().getColor(R.color.playlist_primary_dark));
      builder.neutralText(R.string.create_playlist);
      builder.positiveText(R.string.add);
      builder.onNeutral((dialog, which) -> groupsListener.onStart());
      builder.positiveColor(context4.getResources().getColor(R.color.playlist_primary));
    } else {
      // With no playlists, the positive button creates one through onEnd instead.
      builder.content(R.string.no_playlist_to_add);
      builder.positiveText(R.string.create_playlist);
      builder.positiveColor(context4.getResources().getColor(R.color.playlist_primary));
      builder.onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
          groupsListener.onEnd();
        }
      });
    }
    builder.negativeText(R.string.cancel);
    builder.negativeColor(context4.getResources().getColor(R.color.negative_dialog_color));
    builder.title(R.string.add_to_playlist);
    builder.items(groupItems);
    builder.titleColor(context4.getResources().getColor(R.color.playlist_primary));
    // Nothing is preselected (-1). A negative position reports nothing and returns false;
    // otherwise onGroupsLoaded gets the index and the full group list, so picking the second name
    // passes 1.
    builder.itemsCallbackSingleChoice(-1, (dialog, itemView, position, text) -> {
      if (position < 0) {
        return false;
      }
      groupsListener.onGroupsLoaded(position, groups);
      return true;
    });
    builder.show();
  }

  @Override
  public void showItems(ArrayList<FileArchiveItem> items) {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.operation_complete), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();

    // Each returned item is removed by equals match and unknown items are skipped; the folder is
    // then reloaded to pick up the final state.
    for (FileArchiveItem item : items) {
      int i = this.items.indexOf(item);
      if (i > -1) {
        this.items.remove(i);
        listAdapter.notifyDataSetChanged();
      }
    }

    getPresenter().loadList(currentPath, currentFolderId);
  }

  @Override
  public void showSelectionStates(List<Boolean> success) {
    listAdapter.notifyDataSetChanged();
  }

  @Override
  public void showRenameDialog(String newFileName, ArchiveEntry source) {
    listAdapter.notifyDataSetChanged();
  }

  @Override
  public void showCopyFolderError() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_copy_folder), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showPlaylistError() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_operation), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void requestStoragePermission() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_search_cloud), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showSortOptions() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_rename_file), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showExportError() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_export_operation), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void hideFab() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_create_some_upload), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showFolder(ArchiveEntry targetFolder) {
    // Removes the folder's row when it is listed, then reloads.
    int i = items.indexOf(targetFolder);
    if (i > -1) {
      items.remove(i);
      listAdapter.notifyItemRemoved(i);
    }

    getPresenter().loadList(currentPath, currentFolderId);
  }

  @Override
  public void showNoConnection() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_operation), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showError(Throwable throwable) {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_copy_file), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showBatchError(List<Boolean> results, Throwable throwable) {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_copy_files), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showDownloadButton() {

    // dialog is the inherited dialog that showConverting also opens; nothing happens when it is
    // null.
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  @Override
  public void showConvertError() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_conversion_video_to_audio), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void updateActionBar() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_operation), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showToast(String error) {
    // Ignores the message and reloads the listing for currentFolderId.
    getPresenter().loadList("/", currentFolderId);
  }

  @Override
  public void hideLoading() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.track_added_in_playlist), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showTracksAdded() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.tracks_added_in_playlist), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showLoading() {
  }

  @Override
  public void showFolderTitle(ArchiveEntry targetFile, String folderName) {
    // folderName is appended directly to the exported-message string.
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.file_exported_message) + folderName, null,
        context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showItemsList(List<FileArchiveItem> itemsList) {
    // The presenter's list result is handled by showSelectedItems.
    showSelectedItems(itemsList);
  }

  @Override
  public void showMessageFor(String path, ArchiveEntry item) {

    // An item whose folder path relative to the root no longer equals path, compared ignoring
    // case, is removed from this list.
    if (!((FileArchiveItem) item).getModel().getPathFolderRelativeToRoot().equalsIgnoreCase(path)) {
      int index = items.indexOf(item);
      items.remove(index);
      listAdapter.notifyItemRemoved(index);
    }
  }

  @Override
  public void showBatchFailure(List<Boolean> success, Throwable throwable) {

    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_move_files), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showDeleteError(List<FileArchiveItem> files, Throwable throwable) {
    // a failed delete arrives without a list of files
    for (FileArchiveItem file : files != null ? files : new ArrayList<FileArchiveItem>()) {
      // Files named in the failure report are still removed from the rows before the error toast.
      int i = this.items.indexOf(file);
      if (i > -1) {
        this.items.remove(i);
        listAdapter.notifyItemRemoved(i);
      }
    }

    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_deletes_files), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showConverting() {
    // The dialog's button only dismisses it while the conversion goes on; showDownloadButton also
    // dismisses the same dialog.
    showConfirmDialogWithDismiss(context4, context4.getString(R.string.conversion_video_to_audio_title),
        context4.getString(R.string.conversion_video_to_audio_content),
        new SimpleCallback() {
          @Override
          public void onComplete() {
            if (dialog != null) {
              dialog.dismiss();
            }
          }
        },
        R.color.archive_primary, R.string.continue_in_background, null, false);
  }

  @Override
  public void showDeleteFileError() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_delete_file), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showMoveFolderError() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_move_folder), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showItemDetails(FileArchiveItem item) {
    // Refreshes only the changed row, and only when the item is still listed.
    int index = items.indexOf(item);
    if (index > -1) {
      listAdapter.notifyItemChanged(index);
    }
  }

  @Override
  public void setItemChecked(Boolean isNotAllowed, ArchiveEntry item) {

    // true exports through the presenter; false offers the premium purchase, which opens settings
    // in the parent when confirmed.
    if (isNotAllowed) {
      getPresenter().exportItem(item);
    } else {
      showAlertDialog(context4, R.string.premium_content_title, context4.getResources().getString(R.string.export_feature_description_premium), new SimpleCallback() {
        @Override
        public void onComplete() {

          if (getParentController() != null) {
            ((ArchiveViewController) getParentController()).pushSectionController("settings_tag", new SettingsViewController());
          }
        }
      }, R.color.archive_primary, R.string.buy);
    }
  }

  /**
   * Shows the progress dialog, which showListEnd closes. It is called before
   * exportToDocument and from the convert callback.
   */
  @Override
  public void hideKeyboard() {
    showWaitDialog(context4, R.color.archive_primary);
  }

  @Override
  public void showListEnd() {
    // Closes the wait dialog opened by hideKeyboard.
    dismissWaitDialog();

  }

  @Override
  public void collapseSearch() {
    parentCallbacks.onSearchCollapsed();
  }

  @Override
  public void beforeOpen() {
    // Search collapses before an item opens.
    collapseSearch();
  }

  @Override
  public void showSelectedItems(List<FileArchiveItem> itemList) {

    if (swArchiveFilesLocal != null) {

      // Stops any running pull-to-refresh spinner first.
      if (swArchiveFilesLocal.isRefreshing()) {
        swArchiveFilesLocal.setRefreshing(false);
      }
    }

    // On the first fill of an empty list with no pending scroll, rows are appended with a range
    // insert (12 items notify positions 0 to 11), and both adapters get a full refresh 600 ms
    // later.
    if (items.size() <= 0 && !scrollPending) {
      items.addAll(itemList);
      if (adapter != null) {
        adapter.notifyItemRangeInserted(0, itemList.size());
      } else {
        listAdapter.notifyItemRangeInserted(0, itemList.size());
      }

      rvArchiveFiles.postDelayed(new Runnable() {

        @Override
        public void run() {

          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }, 600);

    } else {
      // Otherwise the list is replaced in place and fully refreshed; only this path calls
      // refreshAdsStatus.
      items.clear();
      items.addAll(itemList);
      listAdapter.notifyDataSetChanged();

      if (adapter != null) {
        adapter.notifyDataSetChanged();
        refreshAdsStatus();
      }
    }

    // The empty-folder message follows the final size of the list.
    if (items.size() == 0) {

      if (tvMessageAlert != null) {
        tvMessageAlert.setVisibility(View.VISIBLE);
        tvMessageAlert.setText(R.string.no_data_in_folder);
      }
    } else {

      if (tvMessageAlert != null) {
        tvMessageAlert.setVisibility(View.GONE);
      }
    }

    // A pending scroll runs once the rows are in place, and the flag is cleared before it starts.
    if (scrollPending) {
      scrollPending = false;

      scrollToTargetFile();
    }
  }

  private void refreshAdsStatus() {
    // Works like subscribeAdRefresh, but loads the native unit, needs a non-null host, never
    // clears ads and does not check scrollPending.
    if (disposables != null && !disposables.isDisposed()) {
      disposables.add(premiumOrAdsObservable().subscribeOn(SchedulerProvider.getInstance().computationScheduler())
          .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
          .subscribe((isEnabled, throwable) -> {
            if (!isEnabled) {
              if (adapter != null) {

                if (host != null) {
                  showNativeAds = host.isConnected();

                  Logger.d("BLOCKED ADS REFRESH " + showNativeAds);

                  if (!showNativeAds) {
                    adapter.loadAds(context4.getString(R.string.mopub_ad_unit_id_native));
                    adapter.notifyDataSetChanged();
                  }
                }
              }
            }
          }));
    }
  }

  private io.reactivex.Single<Boolean> premiumOrAdsObservable() {
    // Premium returns true without asking remote config; otherwise the remote flag decides, and
    // any error becomes false. For every caller here, true means no ads and no premium prompt.
    return PurchaseManager.getInstance().checkPremium().flatMap(isPremium -> {
      if (isPremium) {
        return io.reactivex.Single.just(Boolean.TRUE);
      }

      return RemoteConfigManager.getInstance().isRemoteFlagEnabled();
    }).onErrorReturnItem(false);
  }

  @Override
  public void hideProgress() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.error_create_upload), null, context4.getResources().getColor(R.color.white),
        context4.getResources().getColor(R.color.archive_primary_dark), 0,
        false, true).show();
  }

  @Override
  public void showRetryButton() {
    getPresenter().loadList("/", currentFolderId);
  }

  /**
   * Parent controller callbacks
   */
  public interface ArchiveParentCallbacks {

    /**
     * The parent controller implements this interface; onCreateView casts getParentController() to
     * it.
     */
    void startActionMode();

    void onSelectionCountChanged(int count, HashMap selected);

    void expandSearch();

    void finishActionMode();

    void onSearchCollapsed();

    void showOrderDialog();

    /**
     * The listener receives the chosen menu item, which showItemMenu routes to handleMenuItem.
     */
    void onItemOptionsClick(ArchiveEntry item, int position, BottomSheetsMenu.Listener listener);
  }

  @Override
  public void showItemOptions(FileArchiveItem entry) {
    // Removes the row for entry when it is listed.
    int index = items.indexOf(entry);
    if (index > -1) {
      this.items.remove(index);
      listAdapter.notifyItemRemoved(index);
    }
  }

  @Override
  public void onFolderClick(ArchiveEntry model, int position) {
    // Calls host.showError with the default interstitial placement, then collapses search and
    // clears inserted ads before navigating.
    host.showError(InterstitialAdManager.DEFAULT_PLACEMENT);
    parentCallbacks.onSearchCollapsed();
    if (adapter != null) {
      adapter.clearAds();
    }

    String folderName = model.getTitle();
    // A root entry is pushed as "/". The folder name also becomes the transaction tag, and
    // model.getExtra() goes to the inner folder controller.
    if (model.getKind() == ArchiveEntry.TYPE_ROOT) {
      folderName = "/";
    }

    ArchiveInnerFolderViewController router = new ArchiveInnerFolderViewController(folderName, model.getExtra());
    getParentController().getRouter()
        .pushController(RouterTransaction.with(router)
            .pushChangeHandler(new SlideChangeHandler())
            .popChangeHandler(new SlideChangeHandler())
            .tag(folderName));
  }

  @Override
  public void showFolderCopied(ArchiveEntry folder) {

    //Intentionally blank
  }

  @Override
  public void showUploadStarted() {
  }

  @Override
  public void showConverted() {
    es.dmoral.toasty.Toasty.custom(context4, context4.getString(R.string.conversion_video_to_audio_complete), null, context4.getResources().getColor(R.color.white), context4.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
    // Reloads so the converted file appears in the list.
    getPresenter().loadList(currentPath, currentFolderId);
  }

}
