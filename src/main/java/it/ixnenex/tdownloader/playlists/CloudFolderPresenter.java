/*
 * Lists one page of a cloud folder through the client for a single cloud session and converts it
 * into a MediaScanResult of PlaylistTrackItems. fetchFolderPage does the listing and the
 * filtering. loadFolder runs it on the computation scheduler and delivers either the page or an
 * error to the CloudFolderView on the main thread. getFolderPage returns the same Single for
 * callers that subscribe themselves. The client is fetched once in the constructor, and the
 * loading flag limits loadFolder to one request at a time.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.Single;

import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.cloudmanagercore.CloudService;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceListInFolderModel;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.util.ArrayList;
import java.util.List;

class CloudFolderPresenter extends MvpBasePresenter<CloudFolderView> {

    private boolean loading;

    private final CloudServiceSession cloudAccount;
    /**
     * Stays null when getClient throws; because every use sits inside Single.defer, the resulting
     * NullPointerException reaches subscribers as an error instead of escaping from the call.
     */
    private CloudService cloudService;

    public CloudFolderPresenter(CloudServiceSession cloudAccount) {
        this.cloudAccount = cloudAccount;
        CloudAccountManager manager = CloudAccountManager.getInstance(TDownloadedApplication.getInstance().getApplicationContext());
        try {
            cloudService = manager.getClient(this.cloudAccount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Single<MediaScanResult> fetchFolderPage(String pathFolder, int pageLimit, String dataForContinue) {
        // Deferring makes the client call happen at subscription, on whatever scheduler the caller
        // chose, and each subscription makes a new request.
        return Single.defer(() -> cloudService.getListImagesInFolder(pathFolder, pageLimit, dataForContinue))
                .map(listInFolderModel -> {
                    MediaScanResult pageResult = new MediaScanResult();
                    List<PlaylistTrackItem> tracks = new ArrayList<>();
                    // The continuation token from this page is stored as the query and the
                    // has-more flag as found, so a caller can request the next page with that
                    // token.
                    pageResult.setQuery(listInFolderModel.getDataForContinue());
                    pageResult.setFound(listInFolderModel.isHasMore());


                    for (CloudServiceObject cloudObject : listInFolderModel.getCloudObjects()) {
                        PlaylistTrackItem trackItem = new PlaylistTrackItem();
                        trackItem.setSourceType(1);
                        trackItem.setCloudObject(cloudObject);
                        // Objects of type 1 are checked by extension and get position 2; any other
                        // type is kept without a check and gets position 1.
                        if (cloudObject.getType() == 1) {
                            trackItem.setPosition(2);
                            String ext = TransferUtils.getFileExtension(cloudObject.getName(), cloudObject.getMimeType());
                            // skip files that are neither non-FLAC audio nor video
                            if ((!TransferUtils.isAudioExtension(ext)
                                    || TransferUtils.isAudioExtension(ext) && TransferUtils.isFlacExtension(ext))
                                    && !TransferUtils.isVideoExtension(ext)) {
                                // For example, an extension rated FLAC and not video is skipped
                                // whichever way isAudioExtension rates it, while any extension
                                // rated video is kept.
                                continue;
                            }
                        } else {
                            trackItem.setPosition(1);
                        }
                        tracks.add(trackItem);
                    }
                    pageResult.setTracks(tracks);
                    return pageResult;
                });
    }

    public void loadFolder(String pathFolder, int pageLimit, String dataForContinue) {
        // A call made while a page is loading is dropped: it only hides the loading indicator and
        // starts no request.
        if (loading) {
            if (getView() != null) {
                getView().hideLoading();
            }
            return;
        }
        loading = true;
        if (getView() != null) {
            getView().showLoading();
        }
        fetchFolderPage(pathFolder, pageLimit, dataForContinue)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((mediaScanResult, throwable) -> {
                    // Cleared before any view check, so a result that arrives with no view
                    // attached still unblocks the next loadFolder.
                    loading = false;
                    if (getView() != null) {
                        getView().hideLoading();
                    }
                    if (throwable != null) {
                        if (getView() != null) {
                            getView().showError();
                        }
                    } else {
                        if (getView() != null) {
                            // The token that was passed in goes to the view, not the new one; the
                            // new token travels inside the result as its query.
                            getView().showFolder(mediaScanResult, dataForContinue);
                        }
                    }
                });
    }


    public Single<MediaScanResult> getFolderPage(String pathFolder, int pageLimit, String dataForContinue) {
        return fetchFolderPage(pathFolder, pageLimit, dataForContinue);
    }

    /**
     * Forwards to the account client's searchWithText when subscribed, so a missing client arrives
     * as an error.
     */
    public Single<CloudServiceListInFolderModel> getListInFolder(CloudServiceObject object, String filterMimeType) {
        return Single.defer(() -> cloudService.searchWithText(object, filterMimeType));
    }
}
