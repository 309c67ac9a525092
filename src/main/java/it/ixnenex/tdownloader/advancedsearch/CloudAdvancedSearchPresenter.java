/*
 * Searches every stored cloud account for shared links matching a query and streams one
 * SearchResult per account to a CloudAdvancedSearchView; it also starts downloads and adds cloud
 * files to playlists. searchAll fans out over the sessions from CloudAccountManager, publishes
 * each result on the main thread scheduler as its account answers, and clears the searching flag
 * once all have completed. startTask begins a public-folder download whose updates reach
 * taskListener, and the busy flag refuses new tasks until that listener shows an error or a
 * finished file. The disposable keeps the current search subscription so the next search can
 * cancel it.
 */
package it.ixnenex.tdownloader.advancedsearch;

import android.util.Log;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.ObservableSource;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.archive.CloudArchiveItem;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.playlists.PlayListRepository;
import it.ixnenex.tdownloader.download.ConsumerHelper;
import it.ixnenex.tdownloader.download.DownloadFinisher;
import it.ixnenex.tdownloader.download2.FileExtensionUtils;
import it.ixnenex.tdownloader.download2.MediaDownloadHelper;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.download.DownloadTask;
import it.ixnenex.core.TransferTask;

import java.io.File;
import java.util.List;

class CloudAdvancedSearchPresenter extends MvpBasePresenter<CloudAdvancedSearchView> {

    /**
     * searching guards searchAll and busy guards startTask; each is set before work starts and
     * reset only in the paths noted below.
     */
    private boolean searching, busy;
    /**
     * Set by the onSubscribe callback of the latest searchAll and disposed when the next search
     * starts.
     */
    private io.reactivex.disposables.Disposable disposable;

    /**
     * Only records the label with the analytics tracker; nothing else changes here.
     */
    public void selectService(String label) {
        AnalyticsTracker.getInstance(TDownloadedApplication.getInstance()
                .getApplicationContext()).logNewCloudAccountCreation(label);
    }

    /**
     * Errors are only logged, so the view gets no failure callback on this path.
     */
    public void addToPlaylist(SearchResultItem searchResultItem, PlayListGroupEntry playListGroupEntry) {
        MediaDownloadHelper.createTrackFromCloudObject(searchResultItem.getModel(),
                searchResultItem.getAccountInfo(), playListGroupEntry)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((result) -> {
                    if (getView() != null)
                        getView().onPlaylistChecked(result);
                }, throwable -> Log.d("cloudpresenter", "playlist track error: " + throwable));
    }

    /**
     * showDownloadStarted is shown before the hand-off. onDownloadQueued comes from the callback
     * passed to startDownloadToAmerigo.
     */
    public void downloadFile(String fileName, CloudArchiveItem cloudArchiveItem,
                             CloudServiceSession client, String appPathForDownload) {
        if (getView() != null)
            getView().showDownloadStarted();
        MediaDownloadHelper.startDownloadToAmerigo(fileName, cloudArchiveItem, client,
                CloudAccountManager.getInstance(TDownloadedApplication.getInstance().getApplicationContext()),
                () -> {
                    if (getView() != null)
                        getView().onDownloadQueued();
                },
                appPathForDownload);
    }

    public void addFileToPlaylist(String playlistName, SearchResultItem searchResultItem) {
        buildAddFileToPlaylist(playlistName, searchResultItem.getModel(), searchResultItem.getAccountInfo())
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((aBoolean, throwable) -> {
                    if (getView() != null) {
                        if (throwable != null) {
                            getView().onPlaylistAddFailed();
                        } else {
                            getView().onPlaylistAdded();
                        }
                    }
                });
    }

    Single<Boolean> buildAddFileToPlaylist(String playlistName, CloudServiceObject object,
                                      CloudServiceSession session) {
        // The named group is resolved first, then the cloud object becomes a track in it using the
        // given session; a lookup error skips track creation.
        return MediaDownloadHelper.findPlayListGroup(playlistName)
                .flatMap(playListGroupEntry -> MediaDownloadHelper.createTrackFromCloudObject(object, session, playListGroupEntry));
    }

    public List<PlayListGroupEntry> getPlaylists() {
        return PlayListRepository.getInstance().getPlayLists();
    }

    /**
     * Returns at once while a task runs. busy is cleared only when taskListener sees status 1006
     * or when the DownloadFinisher reports finished or failed; any other status leaves it set.
     */
    public void startTask(SearchResultItem searchResultItem) {
        if (busy) return;
        busy = true;
        if (getView() != null)
            getView().showLoading();
        MediaDownloadHelper.startDownloadToPublicFolder(searchResultItem,
                searchResultItem.getAccountInfo(), taskListener);
    }

    /**
     * force bypasses the searching guard: searchAll(q, false) during a search returns at once,
     * while searchAll(q, true) disposes the old subscription, dropping its pending results, and
     * starts over.
     */
    public void searchAll(final String query, boolean force) {
        if (!force) {
            if (searching) {
                return;
            }
        }
        searching = true;
        if (disposable != null) disposable.dispose();

        CloudAccountManager accountManager = CloudAccountManager.getInstance(
                TDownloadedApplication.getInstance().getApplicationContext());

        // With no accounts, searching is cleared at once and no stream is built, so neither
        // showSearchStarted nor the completion callbacks fire.
        if (accountManager.getAccountCount() == 0) {
            if (getView() != null)
                getView().showNoAccounts();
            searching = false;
            return;
        }
        if (getView() != null)
            getView().showSearchStarted();

        // search every account in parallel; a failing account yields an error result instead of ending the stream
        accountManager.getAccounts()
                .toObservable()
                .flatMapIterable(sessions -> sessions)
                .flatMap(new Function<CloudServiceSession, ObservableSource<SearchResult>>() {
                    @Override
                    public ObservableSource<SearchResult> apply(CloudServiceSession cloudServiceSession) throws Exception {
                        Log.d("searchAdvanced", "account: " + cloudServiceSession.getAccount().getAccount_id());
                        return accountManager.getClient(cloudServiceSession)
                                .getSharedLinks(query).onErrorReturn(throwable -> {
                                    // The substitute is a new model with only the error flag set;
                                    // the map below turns it into a SearchResult with success
                                    // false.
                                    CloudServiceListInFolderModel listInFolderModel = new CloudServiceListInFolderModel();
                                    listInFolderModel.setHasDataError(true);
                                    return listInFolderModel;
                                }).map(listInFolderModel -> {
                                    SearchResult searchResult = new SearchResult();
                                    // Both branches fill the same account, model and service; only
                                    // the success flag differs.
                                    if (listInFolderModel.isHasDataError()) {
                                        searchResult.setSuccess(false);
                                        searchResult.setListModel(listInFolderModel);
                                        searchResult.setAccount(cloudServiceSession);
                                        searchResult.setService(accountManager.getClient(cloudServiceSession));
                                        return searchResult;
                                    }
                                    searchResult.setSuccess(true);
                                    searchResult.setListModel(listInFolderModel);
                                    searchResult.setAccount(cloudServiceSession);
                                    searchResult.setService(accountManager.getClient(cloudServiceSession));
                                    return searchResult;
                                }).toObservable().subscribeOn(SchedulerProvider.getInstance().computationScheduler());
                    }
                })
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(searchResult -> {
                    if (getView() != null)
                        getView().addSearchResult(searchResult);
                }, throwable -> {
                    Log.d("searchAdvanced", "error: " + throwable);
                }, () -> {
                    searching = false;
                    Log.d("searchAdvanced", "end all searches");
                    if (getView() != null) {
                        getView().hideSearchProgress();
                        getView().hideFooter();
                    }
                }, subscription -> disposable = subscription);
    }

    /**
     * Receives updates for tasks started by startTask. Each view update is wrapped in a
     * Completable run on the main thread scheduler, so busy and the view change there whatever
     * thread delivers the update.
     */
    private Consumer<TransferTask> taskListener = new Consumer<TransferTask>() {
        @Override
        public void accept(TransferTask transferTask) throws Exception {
            Log.d("cloudpresenter", "task updates: " + transferTask.getItem().getState());
            // Status 1006 clears busy and shows the download error; status 1005 hands the file to
            // a DownloadFinisher; any other status is only logged.
            if (transferTask.getStatus() == 1006) {
                io.reactivex.Completable.fromAction(() -> {
                    busy = false;
                    if (getView() != null) {
                        getView().hideLoading();
                        getView().showDownloadError();
                    }
                }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                        .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                        .subscribe();
            } else if (transferTask.getStatus() == 1005) {
                DownloadTask downloadTask = (DownloadTask) transferTask;
                // When the cloud name has no extension, one is derived from the name and MIME type
                // and appended: a name "song" with derived extension "mp3" becomes "song.mp3".
                boolean hasExt = FileExtensionUtils.hasExtension(downloadTask.getCloudObject().getName());
                String fileName = downloadTask.getCloudObject().getName();
                if (!hasExt) {
                    fileName = fileName.concat(".").concat(
                        TransferUtils.getFileExtension(downloadTask.getCloudObject().getName(),
                            downloadTask.getCloudObject().getMimeType()));
                }
                // The second argument joins the task's file name and URL with a slash, e.g. "a"
                // and "b" give "a/b"; the downloaded file's parent directory and the shared
                // ConsumerHelper are also passed.
                DownloadFinisher downloadFinisher = new DownloadFinisher(transferTask,
                        downloadTask.getFileName().concat("/").concat(downloadTask.getUrl()),
                        downloadTask.getFile().getParentFile().getAbsolutePath(),
                    fileName, fileName, downloadTask.getCloudObject().getMimeType(),
                        TransferUtils.getFileExtension(downloadTask.getCloudObject().getName(), downloadTask.getCloudObject().getMimeType()),
                        ConsumerHelper.getInstance());
                // Attached before start; both outcomes clear busy and hide the loading view, then
                // show either the file with its MIME type or the error.
                downloadFinisher.setListener(new DownloadFinisher.FinishListener() {
                    @Override
                    public void onFinished(File file, String mime) {
                        io.reactivex.Completable.fromAction(() -> {
                            busy = false;
                            if (getView() != null) {
                                getView().hideLoading();
                                getView().showDownloadedFile(file, mime);
                            }
                        }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                                .subscribe();
                    }

                    @Override
                    public void onFailed() {
                        io.reactivex.Completable.fromAction(() -> {
                            busy = false;
                            if (getView() != null) {
                                getView().hideLoading();
                                getView().showDownloadError();
                            }
                        }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                                .subscribe();
                    }
                });
                downloadFinisher.start();
            }
        }
    };

}
