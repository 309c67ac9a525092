/*
 * Turns a set of picked tracks into playlist entries, stores them in a playlist and reports the
 * outcome to the attached view. addTracks uses the loading flag to block overlapping saves, shows
 * progress, and subscribes to saveTracks on the computation scheduler, with the result observed on
 * the main-thread scheduler. saveTracks builds one PlayListTrackEntry per item, copies metadata
 * according to the item's source type and emits the boolean returned by
 * PlayListRepository.addTracks. The single callback clears loading, hides progress and shows
 * success only when there was no error and the result is true.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.functions.BiConsumer;
import io.reactivex.Single;

import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;
import it.ixnenex.tdownloader.model.PlaylistTrackMetadataMediaStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class PlaylistAddTracksPresenter extends MvpBasePresenter<PickTracksView> {

    /**
     * Repository singleton taken at construction and used from the background thread inside
     * saveTracks.
     */
    private final PlayListRepository dataManager;

    /**
     * Set to true when a save starts and cleared in the result callback.
     */
    private boolean loading;

    public PlaylistAddTracksPresenter() {
        this.dataManager = PlayListRepository.getInstance();
    }

    /**
     * The work sits inside Single.create, so it runs on the subscribe scheduler, and an exception
     * thrown in the lambda reaches the subscriber as an error. Entries are appended in HashSet
     * iteration order, which the set does not tie to the order items were picked.
     */
    private Single<Boolean> saveTracks(final String idPlayList, final HashSet<PlaylistTrackItem> musicFiles) {
        return Single.create(emitter -> {
            ArrayList<PlayListTrackEntry> playListTrackEntries = new ArrayList<>();
            PlayListTrackEntry playListTrackEntry;
            for (PlaylistTrackItem itemMetadata : musicFiles) {
                playListTrackEntry = new PlayListTrackEntry();
                // A fresh random id per entry, so saving the same item twice creates two separate
                // entries.
                playListTrackEntry.setId(UUID.randomUUID().toString());
                playListTrackEntry.setSourceType(itemMetadata.getSourceType());
                // source type 2 is an archived file, 3 a media store file
                switch (playListTrackEntry.getSourceType()) {
                    case 2:
                        // The archived item's local file object is stored as is, and its file name
                        // becomes the track title.
                        playListTrackEntry.setFileMetadataArchive(itemMetadata.getLocalFile());
                        playListTrackEntry.setTitleTrack(itemMetadata.getLocalFile().getNameFile());
                        break;

                    case 3:
                        // Media-store metadata is copied field by field into a new object owned by
                        // the entry.
                        PlaylistTrackMetadataMediaStore m = new PlaylistTrackMetadataMediaStore();
                        m.setSize(itemMetadata.getSource().getSize());
                        m.setTitle(itemMetadata.getSource().getTitle());
                        m.setMimeType(itemMetadata.getSource().getMimeType());
                        m.setUrlFile(itemMetadata.getSource().getUrl());
                        m.setAlbum(itemMetadata.getSource().getAlbum());
                        m.setArtist(itemMetadata.getSource().getArtist());
                        m.setDuration(itemMetadata.getSource().getDuration());
                        m.setLastModified(itemMetadata.getSource().getDateModified());
                        // The thumbnail string is set only when the source has a URI and is
                        // otherwise left unset.
                        if (itemMetadata.getSource().getUri() != null)
                            m.setUrlThumbString(itemMetadata.getSource().getUri().toString());

                        playListTrackEntry.setFileMediaStorage(m);
                        playListTrackEntry.setTitleTrack(itemMetadata.getSource().getTitle());
                        break;
                }
                // Items of any other source type are still added, carrying only an id and a source
                // type.
                playListTrackEntries.add(playListTrackEntry);
            }

            // The repository's boolean result becomes the value the Single emits.
            emitter.onSuccess(dataManager.addTracks(idPlayList, playListTrackEntries));
        });
    }

    public void addTracks(final String idPlayList, final HashSet<PlaylistTrackItem> musicFiles) {
        if (loading)
            return;

        loading = true;
        if (getView() != null)
            getView().showLoading();
        saveTracks(idPlayList, musicFiles)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new BiConsumer<Boolean, Throwable>() {
                    @Override
                    public void accept(Boolean aBoolean, Throwable throwable) throws Exception {
                        // This is cleared before the getView() check, so a later addTracks can run even
                        // when getView() returns null here.
                        loading = false;
                        if (getView() != null) {
                            getView().hideLoading();
                            // On error aBoolean is null, but the && stops before unboxing it. A
                            // false result also leads to showError.
                            if (throwable == null && aBoolean)
                                getView().onSuccess();
                            else getView().showError();

                        }
                    }
                });
    }
}
