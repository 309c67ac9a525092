package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;

import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Turns media recorded in the file metadata archive into local playlist tracks.
 */
class LocalTracksPresenter extends MvpBasePresenter<LocalTracksView> {


    private FileMetadataArchiveDao archive;
    private Disposable disposable;
    boolean loading;

    public LocalTracksPresenter() {
        this.archive = FileMetadataArchiveDao.getInstance();

    }

    private Single<List<FileMetadataArchive>> loadArchive() {
        return Single.create(source -> source.onSuccess(archive.findAllMedia()));
    }

    /**
     * Disposes the running load together with detachView().
     */
    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        if (disposable != null) {
            disposable.dispose();
        }
        loading = false;
    }

    public void loadLocalTracks() {
        // Only one load runs at a time. A call made during a load is ignored.
        if (loading) {
            return;
        }
        if (getView() != null) {
            getView().showLoading();
        }
        loading = true;
        disposable = loadArchive().delay(600, TimeUnit.MILLISECONDS)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .map(metadataArchives -> {
                    List<PlaylistTrackItem> ret = new ArrayList<>();

                    for (FileMetadataArchive fileMetadataArchive : metadataArchives) {
                        File file = new File(fileMetadataArchive.getPathFile());
                        // Archive entries whose file no longer exists on disk are skipped.
                        if (!file.exists()) {
                            continue;
                        }
                        PlaylistTrackItem track = new PlaylistTrackItem();
                        // Source type 2 marks a local track. Cloud tracks use 1.
                        track.setSourceType(2);
                        track.setLocalFile(fileMetadataArchive);
                        track.setSize(fileMetadataArchive.getSizeFile());
                        // The file name doubles as the track id.
                        track.setId(fileMetadataArchive.getNameFile());
                        track.setLastModified(fileMetadataArchive.getLastModified());
                        // FLAC is excluded using the archive's extension field, not the path.
                        if (!TransferUtils.isFlacExtension(fileMetadataArchive.getExtensionFile())) {
                            ret.add(track);
                        }
                    }
                    // Sorted by file name ignoring case, the same key used as the id.
                    Collections.sort(ret, new FileNameComparator(this));
                    return ret;
                })
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((list, throwable) -> {


                    // Reset before anything else, so the next loadLocalTracks is not blocked.
                    loading = false;
                    if (getView() != null) {
                        getView().hideLoading();
                        getView().showTracks(list);
                    }
                });


    }
}
