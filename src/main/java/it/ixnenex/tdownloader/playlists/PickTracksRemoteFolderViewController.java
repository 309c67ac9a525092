/*
 * Shows one folder of a cloud account as a checkable list of tracks inside the picker run by
 * PickTracksRemoteRootViewController, and lets the user search it or open deeper folders. On
 * attach it asks the CloudFolderPresenter for the first page of folderPath, unless items already
 * holds data. The presenter answers through showFolder, showLoading, hideLoading and showError.
 * Text typed in the search box goes through searchSubject, which waits 300 ms and keeps only the
 * newest query, then replaces items with either the folder's first page or the matches under
 * rootObject. Tapping an item pushes a new instance for that item's path, which gets the same
 * three HashSet instances and the same target controller. Checkbox changes at any depth therefore
 * reach the root's updateSelection.
 */
package it.ixnenex.tdownloader.playlists;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluelinelabs.conductor.RouterTransaction;
import com.pnikosis.materialishprogress.ProgressWheel;

import es.dmoral.toasty.Toasty;

import io.reactivex.subjects.PublishSubject;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import it.ixnenex.amerigo.R;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.animation.OvershootItemAnimator;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.playlists.catalog.PlaylistChooseRemoteAdapter;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PickTracksRemoteFolderViewController extends BaseController implements
        CloudFolderView, PlaylistChooseRemoteAdapter.RemoteChooseListener {

    /**
     * Page length sent with every folder request: the first load, load-more, swipe refresh and the
     * search reset to an empty query.
     */
    private static final int PAGE_SIZE = 50;

    @BindView(R.id.sw_archive_files)
    SwipeRefreshLayout swArchiveFiles;

    @BindView(R.id.pw_load_more_elements)
    ProgressWheel pwLoadMoreElements;

    @BindView(R.id.et_search)
    AppCompatEditText etSearch;

    @BindView(R.id.ll_search)
    LinearLayout llSearch;

    @BindView(R.id.rv_choose_track)
    RecyclerView rvChooseTrack;

    /**
     * Backing list handed to the adapter in onCreateView; every change to it is followed by an
     * adapter notification.
     */
    private List<PlaylistTrackItem> items = new ArrayList<>();

    private PlaylistChooseRemoteAdapter adapter;
    private View rootView;
    private Activity activity;

    /**
     * Session used to build the presenter and the adapter's HTTP client, and passed on to child
     * folders.
     */
    private CloudServiceSession provider;

    private String folderPath;
    /**
     * Continuation value taken from the last page whose isFound() was true, and sent back on
     * load-more. It is null when the last plain page had no more data.
     */
    private String searchQuery;

    /**
     * Subscription to the search pipeline, made in onAttach and disposed in onDetach, so one
     * pipeline is live per attachment.
     */
    private Disposable searchDisposable;
    private PublishSubject<String> searchSubject = PublishSubject.create();


    /**
     * These three sets are the root controller's own instances, passed down unchanged to every
     * child, so all levels read and write the same selection state.
     */
    private HashSet<String> excludedPaths;
    private HashSet<PlaylistTrackItem> selectedItems;
    private HashSet<String> initialPaths;

    private ContextThemeWrapper themeWrapper;
    /**
     * Cloud object for this folder, used as the scope of text searches; the root controller passes
     * null for the top level.
     */
    private CloudServiceObject rootObject;

    /**
     * No-argument construction leaves the provider, the path and the shared sets null.
     */
    public PickTracksRemoteFolderViewController() {
    }

    public PickTracksRemoteFolderViewController(CloudServiceSession provider, String path,
                                                HashSet<String> excludedPaths, HashSet<PlaylistTrackItem> selectedItems, HashSet<String> initialPaths,
                                                CloudServiceObject rootObject) {
        this.provider = provider;
        this.folderPath = path;
        this.excludedPaths = excludedPaths;
        this.selectedItems = selectedItems;
        this.initialPaths = initialPaths;
        this.rootObject = rootObject;
    }

    protected int getLayoutId() {
        return R.layout.pick_tracks_remote_folder_controller_layout;
    }

    @Override
    public CloudFolderPresenter getPresenter() {
        return (CloudFolderPresenter) super.getPresenter();
    }

    /**
     * The presenter calls this with each loaded page; search tells apart a fresh list (null) from
     * a continuation that is appended.
     */
    @Override
    public void showFolder(MediaScanResult page, String search) {
        searchQuery = search;

        // Fresh load: the empty-folder message follows this page alone, and the page replaces
        // whatever the list held.
        if (search == null) {

            if (page.getTracks().size() == 0) {
                if (tvMessageAlert != null) {
                    tvMessageAlert.setVisibility(View.VISIBLE);
                    tvMessageAlert.setText(R.string.no_data_in_folder);
                }
            } else {
                if (tvMessageAlert != null) {
                    tvMessageAlert.setVisibility(View.GONE);
                }
            }

            // An empty list can take a range insert, so the item animator runs; a refill of a
            // filled list (e.g. after swipe refresh) needs a full change notification.
            if (items.size() == 0) {
                // first load: the list was empty
                items.addAll(page.getTracks());
                adapter.notifyItemRangeInserted(0, items.size());
            } else {
                items.clear();
                items.addAll(page.getTracks());
                adapter.notifyDataSetChanged();
            }

            // isFound() decides both whether the adapter may ask for more and whether a
            // continuation query is stored; clearing the requested flag lets the next scroll
            // request go out.
            adapter.setCanLoadMore(page.isFound());
            adapter.setLoadMoreRequested(false);

            // searchQuery was set to null above, so a page without more data leaves later loadMore
            // calls with a null query.
            if (page.isFound()) {
                searchQuery = page.getQuery();
            }

        } else {
            // Continuation page: the new query is kept for the next request, and the tracks are
            // appended after the current ones rather than replacing them.
            searchQuery = page.getQuery();

            adapter.setCanLoadMore(page.isFound());
            adapter.setLoadMoreRequested(false);

            items.addAll(page.getTracks());
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Sends whatever showFolder last stored in searchQuery. While the search box has text the list
     * holds search results, which have no further folder pages, so nothing is requested.
     */
    @Override
    public void onLoadMoreRequested() {
        if (etSearch.getText() != null && etSearch.getText().length() > 0) {
            // Resets the adapter's requested flag as showFolder does, so the request that was just
            // ignored does not stay pending.
            adapter.setLoadMoreRequested(false);
            return;
        }
        getPresenter().loadFolder(folderPath, PAGE_SIZE, searchQuery);
    }

    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        return new CloudFolderPresenter(provider);
    }

    @Override
    public void onItemClick(PlaylistTrackItem item, int adapterPosition) {
        // The child gets the tapped object both as its path and as its search scope, plus the
        // shared sets. The path is also the transaction tag.
        PickTracksRemoteFolderViewController controller = new PickTracksRemoteFolderViewController(provider, item.getCloudObject().getPath(), excludedPaths, selectedItems, initialPaths, item.getCloudObject());

        // Handing on the root as target lets onItemCheckedChanged in the child cast it to
        // PickTracksRemoteRootViewController.
        controller.setTargetController(getTargetController());

        getRouter().pushController(RouterTransaction.with(controller)
                .pushChangeHandler(new SlideChangeHandler())
                .popChangeHandler(new SlideChangeHandler())
                .tag(item.getCloudObject().getPath()));
    }

    @Override
    public void hideLoading() {
        // Hides every indicator whichever one showLoading turned on; progressOperation and
        // tvMessageAlert are inherited from BaseController and may be null.
        if (progressOperation != null) {
            progressOperation.setVisibility(View.GONE);
        }

        pwLoadMoreElements.setVisibility(View.GONE);

        if (swArchiveFiles != null) {
            swArchiveFiles.setRefreshing(false);
        }

    }

    @Override
    public void showLoading() {
        // When swArchiveFiles.isRefreshing() is true, nothing more is shown.
        if (swArchiveFiles != null && swArchiveFiles.isRefreshing()) {
            return;
        }

        // With no continuation query this is a first load: the full progress view appears only
        // while the list is empty. With a query it is paging, so only the small load-more wheel
        // shows.
        if (searchQuery == null) {
            if (progressOperation != null) {
                if (items.size() == 0) {
                    if (swArchiveFiles != null && !swArchiveFiles.isRefreshing()) {
                        progressOperation.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            pwLoadMoreElements.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showError() {
        // Needs activity, which is set in onCreateView, so an error before the view exists would
        // fail here.
        Toasty.custom(activity, activity.getString(R.string.error_load_data), null, activity.getResources().getColor(R.color.white), activity.getResources().getColor(R.color.archive_primary_dark), 0, false, true).show();
    }

    @Override
    protected void onAttach(View view) {

        super.onAttach(view);

        // A reattach with data already present, such as coming back from a child folder, keeps the
        // list and scroll state instead of reloading.
        if (items.size() == 0)
            getPresenter().loadFolder(folderPath, PAGE_SIZE, null);

        // debounce on the computation scheduler means a burst of keystrokes such as "a", "ab",
        // "abc" produces one query, "abc", 300 ms after the last one. switchMap drops the result
        // of an older query that is still running, and results are delivered on the main thread
        // for the adapter.
        searchDisposable = searchSubject.debounce(300, TimeUnit.MILLISECONDS,
                SchedulerProvider.getInstance().computationScheduler()).switchMap(new Function<String, ObservableSource<List<PlaylistTrackItem>>>() {
            @Override
            public ObservableSource<List<PlaylistTrackItem>> apply(String query) throws Exception {
                // Clearing the box restores the folder's first page; a failure completes empty, so
                // the list is left as it was.
                if (query.length() == 0) {
                    return getPresenter().getFolderPage(folderPath, PAGE_SIZE, null).toObservable().flatMap(new Function<MediaScanResult, ObservableSource<List<PlaylistTrackItem>>>() {
                        @Override
                        public ObservableSource<List<PlaylistTrackItem>> apply(MediaScanResult mediaScanResult) throws Exception {
                            return Observable.just(mediaScanResult.getTracks());
                        }
                    }).onErrorResumeNext(Observable.<List<PlaylistTrackItem>>empty());
                } else {
                    // A failed search turns into an empty model, so the list is cleared instead of
                    // the pipeline ending.
                    return getPresenter().getListInFolder(rootObject, query).onErrorReturnItem(new CloudServiceListInFolderModel()).toObservable().flatMap(new Function<CloudServiceListInFolderModel, ObservableSource<List<PlaylistTrackItem>>>() {
                        @Override
                        public ObservableSource<List<PlaylistTrackItem>> apply(CloudServiceListInFolderModel cloudServiceListInFolderModel) throws Exception {
                            ArrayList<PlaylistTrackItem> result = new ArrayList<>();

                            for (CloudServiceObject object : cloudServiceListInFolderModel.getCloudObjects()) {
                                PlaylistTrackItem pItem = new PlaylistTrackItem();

                                // Type 2 objects are dropped. Type 1 objects get position 2 and
                                // stay only if the extension from name and MIME type is audio or
                                // video. Every other type gets position 1 and is kept.
                                if (object.getType() == 2) {
                                    continue;
                                } else if (object.getType() == 1) {
                                    pItem.setPosition(2);

                                    // admit only audio and video files
                                    String extension = TransferUtils.getFileExtension(object.getName(), object.getMimeType());

                                    if (!TransferUtils.isAudioExtension(extension) && (!TransferUtils.isVideoExtension(extension))) {
                                        continue;
                                    }

                                } else {
                                    pItem.setPosition(1);
                                }

                                // Every search result gets source type 1 and carries its cloud
                                // object, as folder pages do, so onItemClick and the adapter can
                                // use getCloudObject().
                                pItem.setSourceType(1);

                                pItem.setCloudObject(object);

                                result.add(pItem);
                            }

                            return Observable.just(result);
                        }
                    });
                }
            }
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new Consumer<List<PlaylistTrackItem>>() {
                    @Override
                    public void accept(List<PlaylistTrackItem> playlistTrackItems) throws Exception {
                        // Search output always replaces the list instead of merging, which is why
                        // onLoadMoreRequested ignores requests while the box has text.
                        items.clear();
                        items.addAll(playlistTrackItems);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Views are inflated with the playlist theme through a cloned inflater, so the theme
        // reaches this layout only.
        themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Playlist_Files_Theme);

        // Keeps the view when the controller is detached, so the list and adapter survive a child
        // folder being pushed on top.
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);

        rootView = inflater.cloneInContext(themeWrapper).inflate(getLayoutId(), container, false);
        activity = getActivity();

        // Binding must come before any use of the annotated fields below.
        ButterKnife.bind(this, rootView);

        rvChooseTrack.setLayoutManager(new LinearLayoutManager(activity));
        try {
            // The adapter receives the same items list and shared sets, plus this controller for
            // clicks, checks and load-more.
            adapter = new PlaylistChooseRemoteAdapter(activity, items, CloudAccountManager.getInstance(activity).getClient(provider).getHttpClient(), this, excludedPaths, selectedItems, initialPaths);
        } catch (Exception e) {
            e.printStackTrace();
            // With the account not available, the list still shows, and thumbnails load without it.
            adapter = new PlaylistChooseRemoteAdapter(activity, items, new okhttp3.OkHttpClient(), this, excludedPaths, selectedItems, initialPaths);
        }

        rvChooseTrack.setAdapter(adapter);

        // Change and move durations are set on the new animator, so setItemAnimator must run
        // first.
        rvChooseTrack.setItemAnimator(new OvershootItemAnimator(new OvershootInterpolator()));
        rvChooseTrack.getItemAnimator().setChangeDuration(250);
        rvChooseTrack.getItemAnimator().setMoveDuration(350);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Every edit sends the whole current text, including "" when the box is cleared,
                // which the pipeline treats as a reset.
                searchSubject.onNext(editable.toString());
            }
        });

        if (swArchiveFiles != null) {
            swArchiveFiles.setColorSchemeResources(R.color.playlist_primary, R.color.playlist_primary_dark);
            // A pull reloads from the first page with no query; since items is not empty,
            // showFolder replaces the list.
            swArchiveFiles.setOnRefreshListener(() -> getPresenter().loadFolder(folderPath, PAGE_SIZE, null));
        }

        if (progressOperation != null) {
            progressOperation.setBarColor(activity.getResources().getColor(R.color.playlist_primary));
        }

        return rootView;
    }

    @Override
    protected void onDetach(View view) {
        super.onDetach(view);

        // Ends the search subscription made in onAttach, so a pending result cannot reach a
        // detached view.
        if (searchDisposable != null)
            searchDisposable.dispose();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onItemCheckedChanged(PlaylistTrackItem item, boolean checked) {
        // The target set by the root or copied down in onItemClick is cast to the root controller,
        // and the change is forwarded to updateSelection.
        if (getTargetController() != null) {
            ((PickTracksRemoteRootViewController) getTargetController()).updateSelection(item, checked);
        }
    }
}
