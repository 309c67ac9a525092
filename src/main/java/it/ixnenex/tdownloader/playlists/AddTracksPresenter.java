/*
 * Turns track selections into playlist entries and reports which cloud paths a playlist already
 * holds, feeding both results to an AddTracksView. loadAddedPaths gathers the cloud paths of
 * existing entries so the view can mark them. addTracks builds fresh entries from the selected
 * items and hands them all to PlayListRepository in one call. The adding flag is the only shared
 * state: it blocks a second addTracks until the first one's callback runs. Every view call is
 * skipped when no view is attached.
 */
package it.ixnenex.tdownloader.playlists;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;
import it.ixnenex.tdownloader.model.PlaylistTrackMetadataCloudObject;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

class AddTracksPresenter extends MvpBasePresenter<AddTracksView> {

    /**
     * Set when an add starts and cleared in its result callback, which runs on the main-thread
     * scheduler.
     */
    private boolean adding;

    /**
     * Only entries with source type 1 contribute, and each of those needs non-null cloud metadata;
     * duplicate paths collapse into one set element, and an empty list yields an empty set.
     */
    private Single<HashSet<String>> collectCloudPaths(List<PlayListTrackEntry> tracks) {
        return Single.create(source -> {
            HashSet<String> alreadyPlayed = new HashSet<>();
            for (PlayListTrackEntry entry : tracks) {
                if (entry.getSourceType() == 1) {
                    alreadyPlayed.add(entry.getFileCloudMetadata().getPathCloudObject());
                }
            }
            source.onSuccess(alreadyPlayed);
        });
    }

    private Single<Boolean> buildPlaylistTracks(String idPlaylist, HashSet<PlaylistTrackItem> tracksSelectedSet, CloudServiceSession account) {
        // HashSet iteration has no fixed order, so the entries reach the repository in an order
        // unrelated to how the user selected them.
        return Single.create(source -> {
            ArrayList<PlayListTrackEntry> tracks = new ArrayList<>();

            for (PlaylistTrackItem tobeAdded : tracksSelectedSet) {
                PlayListTrackEntry entry = new PlayListTrackEntry();
                // Every entry gets a new random id, so adding the same item twice produces two
                // distinct entries.
                entry.setId(UUID.randomUUID().toString());
                entry.setSourceType(tobeAdded.getSourceType());
                // Only source type 1 gets a title and cloud metadata; other types carry just their
                // id and source type.
                if (entry.getSourceType() == 1) {
                    entry.setTitleTrack(tobeAdded.getCloudObject().getName());
                    PlaylistTrackMetadataCloudObject cloudMeta = new PlaylistTrackMetadataCloudObject();
                    cloudMeta.setCloudMimeType(tobeAdded.getCloudObject().getMimeType());
                    cloudMeta.setIdCloudFile(tobeAdded.getCloudObject().getId());
                    cloudMeta.setPathCloudObject(tobeAdded.getCloudObject().getPath());
                    cloudMeta.setUrlStreamFileCloud(tobeAdded.getCloudObject().getUrlShowOrStream());
                    // Account name and cloud type come from the session passed in, not from the
                    // item, so all entries of one call share them.
                    cloudMeta.setAccountCloudName(account.getAccountId());
                    cloudMeta.setCloudType(account.getStatus());
                    cloudMeta.setUrlThumbFileCloud(tobeAdded.getCloudObject().getUrlThumbFile());
                    entry.setFileCloudMetadata(cloudMeta);
                }
                tracks.add(entry);
            }
            // The repository's boolean becomes the Single's value; addTracks reports false to the
            // view as an error, just like a thrown exception.
            source.onSuccess(PlayListRepository.getInstance().addTracks(idPlaylist, tracks));
        });

    }

    public void loadAddedPaths(List<PlayListTrackEntry> tracks) {

        collectCloudPaths(tracks)
                .observeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new Consumer<HashSet<String>>() {

                    @Override
                    public void accept(HashSet<String> alreadyAdded) throws Exception {
                        if (getView() != null) {
                            getView().showPathsAdded(alreadyAdded);
                        }
                    }
                });

    }

    public void addTracks(String idPlaylist, HashSet<PlaylistTrackItem> tracksSelectedSet, CloudServiceSession account) {
        // A call made while an add is still running is dropped without any view callback.
        if (adding) {
            return;
        }
        adding = true;
        if (getView() != null) {
            getView().showLoading();
        }
        buildPlaylistTracks(idPlaylist, tracksSelectedSet, account)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new BiConsumer<Boolean, Throwable>() {
                    @Override
                    public void accept(Boolean success, Throwable throwable) throws Exception {
                        adding = false;
                        if (getView() != null) {
                            getView().hideLoading();
                            // throwable is checked first because on failure success is null, and
                            // unboxing it in !success would throw inside the callback.
                            if (throwable != null || !success) {
                                getView().showError();
                            } else {
                                getView().onSuccess();
                            }
                        }
                    }
                });

    }


}
