/*
 * Shows cloud search results for the user's accounts as one scrolling list, and turns taps on its
 * rows into gallery, playback, download, delete, folder and playlist actions. search() clears the
 * list and asks the presenter to search all accounts. The presenter hands back one SearchResult
 * per account through addSearchResult, which builds a block of rows off the main thread and
 * appends it on the main thread. Full results are kept per account id, so showAllElements can open
 * a second instance of this controller in show-all mode with every file. A generation counter
 * drops blocks from superseded searches, and the parent's page subject triggers a one-shot reload
 * when pendingReload is set.
 */
package it.ixnenex.tdownloader.advancedsearch;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;
import com.pnikosis.materialishprogress.ProgressWheel;

import com.afollestad.materialdialogs.MaterialDialog;

import es.dmoral.toasty.Toasty;

import it.ixnenex.amerigo.R;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.callback.SessionListener;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.auth.session.ProgressState;
import it.ixnenex.auth.session.SessionHolder;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.FileTypeChecker;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.advancedsearch.results.AdvancedSearchResultsAdapter;
import it.ixnenex.tdownloader.animation.OvershootItemAnimator;
import it.ixnenex.tdownloader.archive.ArchiveCloudFolderViewController;
import it.ixnenex.tdownloader.archive.ArchiveEntry;
import it.ixnenex.tdownloader.archive.ArchiveGridView;
import it.ixnenex.tdownloader.archive.ArchiveSelectFolderForActionViewController;
import it.ixnenex.tdownloader.archive.CloudArchiveItem;
import it.ixnenex.tdownloader.archive.GalleryImagesViewController;
import it.ixnenex.tdownloader.archive.NamedItemCallback;
import it.ixnenex.tdownloader.download2.ActivityLauncher;
import it.ixnenex.tdownloader.download2.DateFormatter;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.playlists.CloudMediaSource;
import it.ixnenex.tdownloader.playlists.PlayableSource;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CloudArchivesSearchAdvancedViewController extends BaseController implements ArchiveGridView, CloudAdvancedSearchView, NamedItemCallback, ShowAllElementsListener {

    @BindView(R.id.rv_search_local_files)
    RecyclerView rvSearchLocalFiles;
    @BindView(R.id.hint_search)
    TextView hintSearch;
    @BindView(R.id.tv_no_items_search)
    TextView tvNoItemsSearch;
    @BindView(R.id.pw_load_clouds_elements)
    ProgressWheel pwLoadCloudsElements;
    @BindView(R.id.btn_add_clout)
    AppCompatButton btnAddClout;
    private AdvancedSearchResultsAdapter adapter;
    /**
     * Last SearchResult per account id, holding the full object list; the on-screen list keeps at
     * most two file rows per account, so showAllElements reads the rest from here.
     */
    private HashMap<String, SearchResult> accountResults = new HashMap<>();
    /**
     * Listens to the parent's page subject; it is built in onCreateView before it is subscribed.
     */
    private io.reactivex.functions.Consumer<Integer> reloadObserver;
    private static final Integer ONE_VALUE = 1;
    /**
     * Query of the latest search() or setQuery(), reused by reloadResults.
     */
    private String query;
    /**
     * Set from outside through setPendingReload; the reload observer clears it when it reloads, so
     * one request gives at most one reload.
     */
    private boolean pendingReload;

    protected int getLayoutId() {
        return R.layout.cloud_advanced_search_layout;
    }

    private Activity activity;
    private View rootView;
    private ContextThemeWrapper themeWrapper;
    /**
     * Token stream subscription opened in onAttach and disposed in onDetach, so account changes
     * refresh the empty state only while the view is attached.
     */
    private io.reactivex.disposables.Disposable subscription;

    private final Object lock = new Object();
    /**
     * Counts calls to search(), so that a block built for an earlier query is not appended to the
     * list. reloadResults keeps it, because a search still running for the same query goes on.
     */
    private int searchGeneration;
    /**
     * Backing list for the adapter; it is only cleared and refilled in place, never reassigned, so
     * each change must be followed by notifyDataSetChanged.
     */
    private List<SearchResultItem> items = new ArrayList<>();
    /**
     * Set on a controller made by showAllElements before its view exists; such an instance shows a
     * fixed list and does not subscribe to page reloads.
     */
    private boolean showAllMode;

    /**
     * Picks the hint from the account count: with no accounts it prompts to add one and shows the
     * button, otherwise it shows the search hint. Called on attach, on each token stream emission
     * and from showNoAccounts.
     */
    private void updateEmptyState() {
        CloudAccountManager manager = CloudAccountManager.getInstance(activity);
        int cloudCount = manager.getAccountCount();

        if (cloudCount == 0) {
            // Mostra messaggio di configurazione
            hintSearch.setText(R.string.no_cloud_account_configured);

            // Mostra e configura il pulsante
            btnAddClout.setVisibility(View.VISIBLE);
            // The button opens the service picker, whose chosen index goes to connectCloudAccount.
            btnAddClout.setOnClickListener(v -> {
                showAddAccountDialog();
            });
        } else {
            // Mostra messaggio normale di ricerca
            hintSearch.setText(R.string.search_in_cloud_files);
            btnAddClout.setVisibility(View.GONE);
        }
    }

    /**
     * Reruns the current query without bumping searchGeneration. It passes false where search()
     * passes true.
     */
    private void reloadResults() {
        accountResults.clear();
        items.clear();
        adapter.notifyDataSetChanged();
        getPresenter().searchAll(query, false);
    }

    private void createReloadObserver() {
        reloadObserver = new io.reactivex.functions.Consumer<Integer>() {
            @Override
            public void accept(Integer reload) throws Exception {
                // Reloads only when the parent emits the boxed ONE_VALUE and a reload was
                // requested; clearing the flag first stops later emissions from reloading again.
                if (reload == ONE_VALUE && pendingReload) {
                    pendingReload = false;
                    reloadResults();
                }
            }
        };
    }

    /**
     * Must run before the adapter is built in onCreateView, since the adapter, dialogs and toasts
     * all use activity.
     */
    private void initActivity() {
        activity = getActivity();
    }

    @Override
    public CloudAdvancedSearchPresenter getPresenter() {
        return (CloudAdvancedSearchPresenter) super.getPresenter();
    }

    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        return new CloudAdvancedSearchPresenter();
    }

    @Override
    public void showDownloadedFile(File file, String mimeType) {
        ActivityLauncher.openFile(activity, file, mimeType);
    }

    /**
     * Builds one account's block of rows on the computation scheduler and appends it on the main
     * thread. The generation is captured now, so if search() runs before the block is ready, the
     * block is dropped instead of being mixed into the new query's list.
     */
    @Override
    public void addSearchResult(SearchResult result) {
        final int generation = searchGeneration;
        io.reactivex.Single.fromCallable(() -> {
            synchronized (lock) {
                List<SearchResultItem> itemsToAdd = new ArrayList<>();
                int resultItems = 0;
                // row kinds: 1 header, 2 element, 3 show all, 4 empty or error
                if (!result.isSuccess() || result.getListModel().getCloudObjects().size() == 0) {
                    SearchResultItem item = new SearchResultItem();
                    if (!result.isSuccess()) {
                        item.setPosition(4);
                        item.setErrorMessage(activity.getString(R.string.error_search_cloud));
                        itemsToAdd.add(item);
                    } else {
                        SearchResultItem noResults = new SearchResultItem();
                        noResults.setPosition(4);
                        itemsToAdd.add(noResults);
                    }
                } else {
                    // Objects of type 2 are skipped and not counted. Every other object is
                    // counted, but only the first two become rows: with four countable objects
                    // resultItems ends at 4, rows one and two are added, and the check below adds
                    // a show-all row.
                    for (CloudServiceObject item : result.getListModel().getCloudObjects()) {
                        SearchResultItem searchItem = new SearchResultItem();
                        if (item.getType() == 2) {
                            continue;
                        }
                        searchItem.setObject(item);
                        searchItem.setServiceAccount(result.getService());
                        searchItem.setAccountInfo(result.getAccount());
                        searchItem.setPosition(2);
                        bindCloudObject(searchItem.getModel(), searchItem);
                        resultItems++;
                        if (resultItems < 3) {
                            itemsToAdd.add(searchItem);
                        }
                    }

                    // More than two counted objects adds a show-all row carrying the service and
                    // session, which showAllElements uses to find the account. None counted, for
                    // instance when every object was type 2, adds an empty row.
                    if (resultItems > 2) {
                        SearchResultItem item = new SearchResultItem();
                        item.setPosition(3);
                        item.setServiceAccount(result.getService());
                        item.setAccountInfo(result.getAccount());
                        itemsToAdd.add(item);
                    } else if (resultItems == 0) {
                        SearchResultItem noResults = new SearchResultItem();
                        noResults.setPosition(4);
                        itemsToAdd.add(noResults);
                    }

                }
                // The header goes first and records the counted total as its result type, which is
                // 0 for failed or empty results. For four countable objects the block is header,
                // two files, show-all.
                final SearchResultItem header = new SearchResultItem();
                header.setResultType(resultItems);
                header.setAccountInfo(result.getAccount());
                header.setPosition(1);
                itemsToAdd.add(0, header);
                return itemsToAdd;
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe(itemsToAdd -> {
            // A newer search() has cleared the list, so this block belongs to an old query.
            if (generation != searchGeneration) {
                return;
            }
            // Stored before the rows appear, so any show-all row on screen has a matching entry
            // for showAllElements.
            accountResults.put(result.getAccount().getUserInfo().getAccount_id(), result);
            items.addAll(itemsToAdd);

            // The hint is hidden once any row exists; clearing the list does not show it again.
            if (items.size() > 0) {
                hintSearch.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();

        });
    }

    @Override
    public void showSearchStarted() {
        pwLoadCloudsElements.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSearchProgress() {
        pwLoadCloudsElements.setVisibility(View.GONE);
    }


    @Override
    public void showDownloadStarted() {
        // Paired with onDownloadQueued, which dismisses the wait dialog.
        showWaitDialog(activity, R.color.archive_primary);
    }



    @Override
    public void showNoAccounts() {
        // Only refreshes the empty state, which rechecks the account count itself.
        updateEmptyState();
    }

    @Override
    public void onDownloadQueued() {
        dismissWaitDialog();
    }

    @Override
    public void showDownloadError() {
        Toasty.custom(activity, activity.getString(R.string.error_operation), null, activity.getResources().getColor(R.color.white), activity.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
    }

    @Override
    public void showLoading() {
        // Same wait dialog as showDownloadStarted; hideLoading dismisses it.
        showWaitDialog(activity, R.color.archive_primary);
    }

    @Override
    public void hideLoading() {
        dismissWaitDialog();
    }

    /**
     * Pushes a folder picker on the parent router; its choice comes back through
     * onNamedItemAction, which casts the entry to SearchResultItem.
     */
    private void openFolderSelector(ArchiveEntry item) {
        Bundle bundle = new Bundle();
        bundle.putString("path", "/");
        getParentController().getRouter().pushController(RouterTransaction.with(new ArchiveSelectFolderForActionViewController(this, item, 1, 1)).pushChangeHandler(new VerticalChangeHandler()).popChangeHandler(new VerticalChangeHandler()).tag("select-folder-download"));
    }

    private void showCreatePlaylistDialog(SearchResultItem item) {
        // The typed name and the item are handed to the presenter's addFileToPlaylist.
        showInputDialog(activity, R.string.title_new_playlist, activity.getResources().getString(R.string.new_playlist_hint), "", name -> getPresenter().addFileToPlaylist(name, item), R.color.playlist_primary, R.string.create);
    }

    /**
     * Builds a one-entry playlist for an audio or video file and hands it to the activity's
     * player.
     */
    private void playCloudFile(SearchResultItem item) {
        ArrayList<PlayableSource> playList = new ArrayList<>();
        CloudServiceObject mSelectedItem = item.getModel();
        String extension = TransferUtils.getFileExtension(mSelectedItem.getName(), mSelectedItem.getMimeType());
        if (extension != null) {
            CloudService service = null;
            // Only audio or video sources add an entry; any other file leaves the list empty and
            // the method returns without playing.
            if (TransferUtils.isVideoExtension(item.getSource()) || TransferUtils.isAudioExtension(item.getSource())) {
                service = item.getServiceAccount();
                CloudMediaSource audioFile = new CloudMediaSource(mSelectedItem, service);
                // Sessions with status 1 mark the source as needing resolution.
                if (item.getAccountInfo().getStatus() == 1) {
                    audioFile.setNeedsResolve(true);
                }
                playList.add(audioFile);
            }

        }

        if (playList.isEmpty()) {
            return;
        }

        // Built from the first entry's title, for example a title "track" gives
        // "single_filetrack_cloud".
        String identifier = "single_file".concat(playList.get(0).getTitle()).concat("_").concat("cloud");
        ((MainRouterActivity) getActivity()).showPlayList(playList, 0, identifier, null, "", "archive_folder", "");


    }

    @Override
    protected View onCreateView(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup container) {

        // Inflating through this themed context applies the archive theme to this layout only.
        themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
        initActivity();
        rootView = layoutInflater.cloneInContext(themeWrapper).inflate(getLayoutId(), container, false);
        ButterKnife.bind(this, rootView);
        // The adapter gets the same items list this controller mutates; in show-all mode setItems
        // has already filled it.
        adapter = new AdvancedSearchResultsAdapter(activity, items, this);
        adapter.setViewType(2);
        // The observer must exist before the subscribe below; show-all instances skip the
        // subscription and so never reload.
        createReloadObserver();
        if (!showAllMode) {
            ((AdvancedSearchViewController) getParentController()).getPageSubject().subscribe(reloadObserver);
        }
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        rvSearchLocalFiles.setLayoutManager(llm);
        rvSearchLocalFiles.setAdapter(adapter);
        rvSearchLocalFiles.setItemAnimator(new OvershootItemAnimator(new OvershootInterpolator()));
        rvSearchLocalFiles.getItemAnimator().setChangeDuration(250);
        rvSearchLocalFiles.getItemAnimator().setMoveDuration(350);
        // Tints the hint's top compound drawable; mutate keeps the tint from spreading to other
        // users of the same drawable resource.
        Drawable cloudIcon = DrawableCompat.wrap(hintSearch.getCompoundDrawables()[1].mutate());
        DrawableCompat.setTint(cloudIcon, activity.getResources().getColor(R.color.archive_primary));
        return rootView;
    }

    @Override
    protected void onAttach(@NonNull View view) {
        super.onAttach(view);
        if (items.size() > 0) {
            hintSearch.setVisibility(View.GONE);
        }
        // Refreshes the adapter with the list a show-all instance received through setItems.
        if (showAllMode) {
            adapter.notifyDataSetChanged();
        }
        // Observed on the main thread because updateEmptyState touches views; each emission
        // rechecks the account count.
        subscription = CloudAccountManager.getInstance(activity).getTokenStream().observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribeOn(SchedulerProvider.getInstance().computationScheduler()).subscribe(new io.reactivex.functions.Consumer<SessionHolder>() {
            @Override
            public void accept(SessionHolder holder) throws Exception {
                updateEmptyState();
            }
        });

        // Runs once right away, so the state is correct before any emission arrives.
        updateEmptyState();
    }

    @Override
    protected void onDetach(@NonNull View view) {
        super.onDetach(view);
        if (subscription != null) {
            // Ends the token stream subscription opened in onAttach, so a detached view is not
            // updated.
            subscription.dispose();
        }
    }

    @Override
    public void onNamedItemAction(String actionId, int result, ArchiveEntry selectedItem, String destinationFolder) {
        // Called back by the folder picker; only result code 1 downloads, passing the action id,
        // the item, its session and the chosen folder to the presenter.
        if (result == 1) {
            SearchResultItem cloudServiceObject = (SearchResultItem) selectedItem;
            getPresenter().downloadFile(actionId, cloudServiceObject, cloudServiceObject.getAccountInfo(), destinationFolder);
        }

    }

    @Override
    public void onFileClick(ArchiveEntry item, int position) {
        FileTypeChecker checker = FileTypeChecker.getInstance();
        SearchResultItem searchItem = (SearchResultItem) item;
        // Downloadable files open directly, images in the gallery and other files through
        // playCloudFile. Any other item shows the action menu instead.
        if (checker.isDownloadable(item, searchItem.getAccountInfo())) {
            if (item.getSource() != null && TransferUtils.isImageExtension(item.getSource())) {
                GalleryImagesViewController galleryImagesViewController = new GalleryImagesViewController(searchItem.getAccountInfo(), item, null, 2, null);
                // The gallery starts from this single search item, so it is told to fetch and
                // given the cloud object.
                galleryImagesViewController.setNeedsFetch(true);
                galleryImagesViewController.setCloudFile((CloudServiceObject) item.getModel());
                getParentController().getRouter().pushController(RouterTransaction.with(galleryImagesViewController).pushChangeHandler(new SlideChangeHandler()).popChangeHandler(new SlideChangeHandler()).tag("gallery_images"));
            } else {
                playCloudFile(searchItem);
            }
        } else {
            showItemActions(searchItem, position);
        }
    }

    /**
     * Same routing as onMenuClick but with no case for id 25, so that menu entry does nothing
     * here.
     */
    private void showItemActions(SearchResultItem item, int position) {
        ((AdvancedSearchViewController) getParentController()).showCloudFileMenu(item, position, menuItem -> {
            switch (menuItem.getIdItem()) {
                case 7:
                    openFolderSelector(item);
                    break;
                case 23:
                    deleteItem(item);
                    break;
                case 24:
                    openCloudFolder(item);
                    break;
                default:
                    break;
            }
        });
    }

    private void openCloudFolder(SearchResultItem item) {
        // The item's parent folder is built by TransferUtils and opened with a forced reload; its
        // path also tags the transaction.
        CloudServiceObject folder = TransferUtils.toParentFolderObject(item);
        ArchiveCloudFolderViewController cloudFolder = new ArchiveCloudFolderViewController(item.getAccountInfo(), folder.getPath(), folder);
        cloudFolder.setForceReload(true);
        getParentController().getRouter().pushController(
                RouterTransaction.with(cloudFolder).pushChangeHandler(new SlideChangeHandler()).popChangeHandler(new SlideChangeHandler()).tag(folder.getPath())
        );
    }

    /**
     * Maps the picker index to an account type: 0 gives 1, 1 gives 3, 2 gives 2, in the order of
     * showAddAccountDialog's list. Any other index leaves type 0 and an empty service name. Each
     * login gets a fresh random UUID, and of the listener's callbacks only session errors report
     * anything to the user.
     */
    private void connectCloudAccount(int selection) {
        int typeAccount = 0;
        String cloudServiceName = "";
        // account type codes: 1 Dropbox, 3 Google Drive, 2 OneDrive
        switch (selection) {
            case 0:
                typeAccount = 1;
                cloudServiceName = activity.getString(R.string.dropbox_label);
                break;
            case 1:
                typeAccount = 3;
                cloudServiceName = activity.getString(R.string.google_drive_label);
                break;
            case 2:
                typeAccount = 2;
                cloudServiceName = activity.getString(R.string.onedrive_label);
                break;
        }
        getPresenter().selectService(cloudServiceName);
        try {
            SessionListener listener = new SessionListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSessionError(ProgressState state) {
                    Toasty.custom(activity, activity.getString(R.string.error_configure_cloud_service), null, activity.getResources().getColor(R.color.white), activity.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();

                }

                @Override
                public void onAccessTokenReceived(AccessServiceTokenData tokenData) {

                }
            };

            String uuid = UUID.randomUUID().toString();
            CloudAccountManager.getInstance(activity).startLogin(uuid, typeAccount, listener);

        } catch (Exception e) {
            // Anything thrown while starting the login is shown in a long toast with the exception
            // message.
            Toast.makeText(getActivity(), "Error get token: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void showAddAccountDialog() {
        // The order here must match the cases in connectCloudAccount, since the chosen index is
        // passed straight to it.
        List<String> items = new ArrayList<>();
        items.add(activity.getString(R.string.dropbox_label));
        items.add(activity.getString(R.string.google_drive_label));
        items.add(activity.getString(R.string.onedrive_label));
        showListDialog(activity, R.string.select_type_account_add_title, R.string.select_type_account_add_content, R.color.archive_primary, R.string.add, items, (dialog, v, which, text) -> {
            connectCloudAccount(which);
            return true;
        });

    }

    @Override
    public void onMenuClick(ArchiveEntry item, int position) {
        AdvancedSearchViewController controller = (AdvancedSearchViewController) getParentController();

        // Menu ids 24, 7 and 23 match showItemActions; 25 adds the item to a playlist.
        controller.showCloudFileMenu(item, position, menuItem -> {
            //pannello per la gestione dei file da cloud
            switch (menuItem.getIdItem()) {
                case 24:
                    openCloudFolder((SearchResultItem) item);
                    break;
                case 7:
                    openFolderSelector(item);
                    break;
                case 23:
                    deleteItem((SearchResultItem) item);
                    break;
                case 25:
                    showAddToPlaylistDialog((SearchResultItem) item);
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void onPlaylistChecked(Boolean inPlaylist) {
        String message = null;
        // inPlaylist is unboxed, so it must not be null; true shows the added message, false the
        // generic error.
        if (inPlaylist) {
            message = activity.getString(R.string.track_added_in_playlist);
        } else {
            message = activity.getString(R.string.error_operation);
        }
        Toasty.custom(activity, message, null, activity.getResources().getColor(R.color.white), activity.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
    }

    /**
     * Offers existing playlists as a single choice, or only a way to create one when there are
     * none.
     */
    private void showAddToPlaylistDialog(SearchResultItem item) {
        List<PlayListGroupEntry> playlists = getPresenter().getPlaylists();
        List<String> items = new ArrayList<>();
        // Names keep the order of playlists, so a chosen position indexes playlists directly.
        for (PlayListGroupEntry entry : playlists) {
            items.add(entry.getNamePlayList());

        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        // With playlists the neutral button creates a new one; with none, the positive button
        // creates one and the list is empty.
        if (items.size() > 0) {
            builder.content(R.string.select_playlist_to_add);
            builder.neutralColor(activity.getResources().getColor(R.color.playlist_primary_dark));
            builder.neutralText(R.string.create_playlist);
            builder.positiveText(R.string.add);
            builder.onNeutral((dialog, which) -> showCreatePlaylistDialog(item));
            builder.positiveColor(activity.getResources().getColor(R.color.playlist_primary));

        } else {
            builder.content(R.string.no_playlist_to_add);
            builder.positiveText(R.string.create_playlist);
            builder.positiveColor(activity.getResources().getColor(R.color.playlist_primary));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                    showCreatePlaylistDialog(item);
                }
            });
        }
        builder.negativeText(R.string.cancel);
        builder.negativeColor(activity.getResources().getColor(R.color.negative_dialog_color));
        builder.title(R.string.add_to_playlist);
        builder.items(items);
        builder.titleColor(activity.getResources().getColor(R.color.playlist_primary));
        // -1 starts with nothing selected, and a position below 0 returns false. Otherwise the
        // playlist at that position gets the item, for example position 1 picks the second name
        // shown.
        builder.itemsCallbackSingleChoice(-1, (dialog, itemView, position, charSequence) -> {
            if (position < 0) {
                return false;
            } else {
                PlayListGroupEntry playlist = playlists.get(position);
                getPresenter().addToPlaylist(item, playlist);
            }
            return true;

        });
        builder.show();


    }

    @Override
    public void onPlaylistAdded() {
        Toasty.custom(activity, activity.getString(R.string.track_added_in_playlist), null, activity.getResources().getColor(R.color.white), activity.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();

    }

    @Override
    public void onPlaylistAddFailed() {
        Toasty.custom(activity, activity.getString(R.string.error_operation), null, activity.getResources().getColor(R.color.white), activity.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();

    }

    @Override
    public void hideFooter() {
        // Hides the same progress wheel as hideSearchProgress.
        pwLoadCloudsElements.setVisibility(View.GONE);
    }

    private void deleteItem(SearchResultItem item) {
        // Reached from menu id 23; the item goes to the presenter's startTask.
        getPresenter().startTask(item);
    }

    public void setPendingReload(boolean pendingReload) {
        // Read by the reload observer on the next page emission of ONE_VALUE.
        this.pendingReload = pendingReload;
    }

    public void search(String query) {
        // Bumping the generation makes addSearchResult drop any block still being built for the
        // previous query.
        searchGeneration++;
        accountResults.clear();
        items.clear();
        adapter.notifyDataSetChanged();

        this.query = query;
        // The query is stored before the search starts, so a later reloadResults reruns it.
        getPresenter().searchAll(query, true);
    }

    @Override
    public void onSelectionUpdated(int selected, HashMap items) {

    }

    @Override
    public void onSelectionChanged() {

    }

    @Override
    public void onItemsChanged() {

    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void onFolderClick(ArchiveEntry item, int position) {

    }

    @Override
    public void showAllElements(CloudServiceSession account) {
        // Opens a new instance of this controller in show-all mode, listing every file of one
        // account's stored result.
        CloudArchivesSearchAdvancedViewController viewController = new CloudArchivesSearchAdvancedViewController();
        viewController.setShowAllMode(true);
        List<SearchResultItem> resultItems = new ArrayList<>();
        // Precondition: the account has a stored result; show-all rows are only built with the
        // session of a result already stored.
        SearchResult result = accountResults.get(account.getUserInfo().getAccount_id());
        for (CloudServiceObject item : result.getListModel().getCloudObjects()) {
            SearchResultItem searchItem = new SearchResultItem();
            // Type 2 objects are skipped as in addSearchResult, but here there is no two-row cap,
            // no header and no empty row.
            if (item.getType() == 2) {
                continue;
            }
            searchItem.setObject(item);
            searchItem.setServiceAccount(result.getService());
            searchItem.setAccountInfo(result.getAccount());
            searchItem.setPosition(2);
            bindCloudObject(searchItem.getModel(), searchItem);
            resultItems.add(searchItem);
        }

        // Filled before the push, so the new instance's adapter starts with these rows.
        viewController.setItems(resultItems);
        // Pushed on this controller's own router, while the other screens here use the parent's
        // router.
        getRouter().pushController(RouterTransaction.with(viewController).pushChangeHandler(new VerticalChangeHandler()).popChangeHandler(new VerticalChangeHandler()).tag("show_all_elements_advanced_search_cloud"));
    }

    /**
     * Private but called on the new instance in showAllElements; it must be set before that
     * instance's view is created.
     */
    private void setShowAllMode(boolean showAllMode) {
        this.showAllMode = showAllMode;
    }

    /**
     * Fills the list in place so the adapter built later in onCreateView uses it.
     */
    private void setItems(List<SearchResultItem> resultItems) {
        items.clear();
        items.addAll(resultItems);
    }

    /**
     * Title gets the file extension, subtitle the name, and the date line the formatted date and
     * size.
     */
    private void bindCloudObject(CloudServiceObject object, CloudArchiveItem item) {
        item.setObject(object);
        String source = TransferUtils.getFileExtension(object.getName(), object.getMimeType());
        item.setTitle(source);
        String name = object.getName();
        item.setSubtitle(name);
        String date = object.getModifiedAt();
        if (date != null) {
            // Date and size are joined as "formatted date - size"; without a modified date only
            // the size shows.
            item.setDate(DateFormatter.formatDate(date).concat(" - ").concat(TransferUtils.formatFileSize(object.getSize(), true)));
        } else {
            item.setDate(TransferUtils.formatFileSize(object.getSize(), true));
        }
        // A thumbnail is set only for a non-empty URL; otherwise the item keeps its existing one.
        if (object.getUrlThumbFile() != null && object.getUrlThumbFile().length() > 0) {
            item.setThumbnail(object.getUrlThumbFile());
        }

    }
}
