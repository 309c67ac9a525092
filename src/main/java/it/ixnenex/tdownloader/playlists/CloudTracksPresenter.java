/*
 * Scans media with MediaScanner and shows the playable items to a CloudTracksView as one list.
 * loadTracks waits 600 ms before subscribing, keeps video and non-FLAC audio, sorts by id ignoring
 * case and delivers on the main thread. The loading flag and the stored Disposable let detachView
 * cancel a running scan and allow a fresh one.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.disposables.Disposable;

import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

class CloudTracksPresenter extends MvpBasePresenter<CloudTracksView> {

    private MediaScanner trackSource;
    private Disposable disposable;
    private boolean loading;

    public CloudTracksPresenter() {
        this.trackSource = new MediaScanner();
    }

    /**
     * Disposes the running scan together with detachView(), so its result is not delivered afterwards.
     */
    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        if (disposable != null) {
            disposable.dispose();
        }
        // Reset because a disposed scan never reaches its callback, which would otherwise leave
        // loading true and block every later loadTracks.
        loading = false;
    }

    public void loadTracks() {
        if (loading) {
            return;
        }
        loading = true;

        if (getView() != null) {
            getView().showLoading();
        }

        ArrayList<PlaylistTrackItem> list = new ArrayList<>();
        disposable = trackSource.scanMedia()
                .delaySubscription(600, TimeUnit.MILLISECONDS)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .filter(item -> {
                    MediaFileInfo info = item.getSource();
                    String mime = info.getMimeType();
                    String path = info.getPath();
                    if (TransferUtils.isVideoMime(mime)) {
                        return true;
                    }
                    if (TransferUtils.isAudioMime(mime) && !TransferUtils.isFlacExtension(path)) {
                        return true;
                    }
                    return false;
                })
                .toSortedList((f, s) -> f.getId().toLowerCase().compareTo(s.getId().toLowerCase()))
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((list1, throwable) -> {
                    loading = false;
                    if (getView() != null) {
                        getView().hideLoading();
                        if(throwable != null){
                            // Any failure in scanning, filtering or sorting is shown as a network
                            // error.
                            getView().showNetworkError();
                        } else {
                            getView().showTracks(list1);
                        }
                    }
                });
    }
}
