/*
 * Drives the screen for the tracks of one playlist group. Each action wraps a PlayListRepository
 * call in a Single, runs it on the computation scheduler and reports to the view on the main
 * thread; most subscriptions go into the shared CompositeDisposable so detachView can cancel them.
 * Batch actions split a list into one repository call per track, turn any false result into an
 * error, and report once after all tracks finish. reorderTracks is not added to that set, and
 * getAllGroups runs synchronously on the caller's thread.
 */
package it.ixnenex.tdownloader.playlists;

import android.annotation.SuppressLint;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import io.realm.Sort;

import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GroupTrackPresenter extends MvpBasePresenter<GroupTrackView> {

    /**
     * Set by cleanGroupTracks and cleared on detach. While a clean is running, further calls return
     * at once without showing progress.
     */
    private boolean loading;
    private final PlayListRepository repository = PlayListRepository.getInstance();
    /**
     * Holds the live subscriptions. detachView calls clear rather than dispose, so the container
     * stays usable and actions after a reattach can still add to it.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();


    /**
     * Emits the Boolean from repository.moveTrack for the track, the target group id and the album
     * name.
     */
    private Single<Boolean> insertTrackIntoGroup(PlayListTrackEntry trackEntry, String groupId, String albumName) {

        return Single.create(emitter -> emitter.onSuccess(repository.moveTrack(trackEntry, groupId, albumName)));

    }

    private Single<PlayListGroupEntry> loadGroupSorted(String groupId, int sortPref) {

        // Sort type

        Sort sort = Sort.ASCENDING;
        // Only 1 selects descending order; 0, 2 or any other value keeps ascending.
        if (sortPref == 1) sort = Sort.DESCENDING;

        // Copied into an effectively final local because the lambda below cannot capture the
        // reassigned sort.
        Sort finalSort = sort;
        return Single.create(emitter -> emitter.onSuccess(repository.sortTracks(groupId, finalSort)));

    }

    /**
     * Passes the zero-based from and to positions straight to repository.swapTracks.
     */
    private Single<Boolean> reorderTracksSingle(PlayListGroupEntry playlistGroupEntry, int fromPositionZeroIndex, int toPositionZeroIndex) {

        return Single.create(emitter -> emitter.onSuccess(repository.swapTracks(playlistGroupEntry, fromPositionZeroIndex, toPositionZeroIndex)));

    }


    /**
     * Persists the entry through repository.saveTrack, so the caller must change its fields first,
     * as renameTrack does.
     */
    private Single<Boolean> saveTrackTitle(PlayListTrackEntry trackItem) {

        return Single.create(emitter -> emitter.onSuccess(repository.saveTrack(trackItem)));

    }

    /**
     * Emits the result of repository.copyTrackToPlaylist for the track and group id; both remove
     * methods go through here.
     */
    private Single<Boolean> deleteTrackEntry(PlayListTrackEntry trackEntry, String groupId) {

        return Single.create(emitter -> emitter.onSuccess(repository.copyTrackToPlaylist(trackEntry, groupId)));

    }

    /**
     * Emits the result of repository.removeTrack for the track id and group id; both attach
     * methods go through here.
     */
    private Single<Boolean> linkTrackToGroupId(String trackId, String groupId) {

        return Single.create(emitter -> emitter.onSuccess(repository.removeTrack(trackId, groupId)));

    }

    /**
     * Loads the group without sorting; cleanGroupTracks edits its track list.
     */
    private Single<PlayListGroupEntry> loadGroup(String groupId) {

        return Single.create(emitter -> emitter.onSuccess(repository.getPlayList(groupId)));

    }

    /**
     * Sends one track to group under groupName; the outcome reaches the view only if it is still
     * attached.
     */
    public void addTrackToGroup(PlayListTrackEntry trackToAdd, PlayListGroupEntry group, String groupName) {

        if (getView() != null) getView().showProgress();


        disposables.add(insertTrackIntoGroup(trackToAdd, group.getId(), groupName)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new Consumer<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (getView() != null) getView().hideProgress();

                        if (getView() != null) {

                            if (!aBoolean) getView().showAddTrackError();
                            else getView().showAddTrackSuccess();

                        }

                    }

                }));

    }

    @SuppressLint("CheckResult")
    public void addTracksToGroup(final ArrayList<PlayListTrackEntry> playlistTracks,
                                 final PlayListGroupEntry targetAlbum, final String groupName) {

        if (getView() != null) getView().showProgress();

        // fromArray emits the whole ArrayList as one item, and flatMapIterable splits it into
        // single tracks, so three tracks give three moveTrack calls.
        disposables.add(Observable.fromArray(playlistTracks)
                .flatMapIterable(new Function<ArrayList<PlayListTrackEntry>, Iterable<PlayListTrackEntry>>() {

                    @Override
                    public Iterable<PlayListTrackEntry> apply(final ArrayList<PlayListTrackEntry> playlistTracks) {
                        return playlistTracks;
                    }

                })
                .flatMap(new Function<PlayListTrackEntry, ObservableSource<Boolean>>() {

                    @Override
                    public ObservableSource<Boolean> apply(PlayListTrackEntry pt) throws Exception {
                        // The inner Singles have no scheduler of their own, so each moveTrack runs
                        // in turn on the computation thread as flatMap subscribes to it.
                        return insertTrackIntoGroup(pt, targetAlbum.getId(), groupName).toObservable()
                                .map(new Function<Boolean, Boolean>() {
                                    @Override
                                    public Boolean apply(final Boolean success) throws Exception {
                                        // A false result becomes an exception that fails the whole
                                        // batch; tracks already moved stay moved and the remaining
                                        // tracks are not processed.
                                        if (!success) {
                                            throw new Exception();
                                        } else {
                                            return Boolean.TRUE;
                                        }
                                    }
                                });
                    }

                })
                .toList()
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(results -> {

                    // Reached only after every track succeeded; an empty list also lands here,
                    // because toList then emits an empty list.
                    if (getView() != null) getView().hideProgress();

                    if (getView() != null) getView().showAddTracksSuccess();

                }, throwable -> {

                    // Any failed or throwing track ends the batch here with one error for the
                    // whole batch.
                    if (getView() != null) getView().hideProgress();

                    if (getView() != null) getView().showAddTracksError();

                }));

    }

    /**
     * sort is a preference value passed to loadGroupSorted, where 1 means descending.
     */
    public void openGroup(String groupId, int sort) {

        disposables.add(loadGroupSorted(groupId,
                sort)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .doOnSubscribe(trackEntries -> {

                    // doOnSubscribe sits below subscribeOn, so this runs on the thread that called
                    // openGroup, before the query starts.
                    if (getView() != null) getView().showProgress();

                })
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((playListGroupEntry, throwable) -> {

                    // One view check covers hide, error and show; if the view has detached, the
                    // result is dropped.
                    if (getView() != null) {

                        getView().hideProgress();

                        if (throwable != null) {

                            getView().showLoadError();

                        } else {

                            getView().showGroup(playListGroupEntry);

                        }

                    }

                }));

    }

    /**
     * Calls repository.removeTrack once per track with groupId; as in addTracksToGroup, any false
     * result fails the whole batch.
     */
    public void attachTracksToGroup(String groupId, ArrayList<PlayListTrackEntry> playlistTracks) {

        if (getView() != null) getView().showProgress();

        disposables.add(Observable.fromArray(playlistTracks)
                .flatMapIterable(tracks -> tracks)
                .flatMap(new Function<PlayListTrackEntry, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(PlayListTrackEntry pt) throws Exception {
                        return linkTrackToGroupId(pt.getId(), groupId).toObservable().map(new Function<Boolean, Boolean>() {

                            @Override
                            public Boolean apply(final Boolean success) throws Exception {
                                if (!success) {
                                    throw new Exception();
                                } else {
                                    return Boolean.TRUE;
                                }
                            }

                        });
                    }
                })
                .toList()
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(results -> {

                    if (getView() != null) getView().hideProgress();

                    if (getView() != null) getView().showAttachSuccess();

                }, throwable -> {

                    if (getView() != null) getView().hideProgress();

                    if (getView() != null) getView().showAttachError();

                }));


    }

    public void renameTrack(PlayListTrackEntry trackItem, String newTitle) {

        // The title is set on the passed entry before the save runs, so the caller's object
        // changes whatever the save returns.
        trackItem.setTitleTrack(newTitle);
        disposables.add(saveTrackTitle(trackItem)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(aBoolean -> {

                    // Fires for both true and false from saveTrack.
                    if (getView() != null) getView().showRenamed();

                }));

    }

    public void reorderTracks(PlayListGroupEntry playlistGroupEntry, int from, int to) {

        // Not added to disposables, so detachView does not cancel it, and its Boolean result is
        // discarded.
        reorderTracksSingle(playlistGroupEntry, from, to)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe();

    }

    public void cleanGroupTracks(String groupId) {

        if (loading) return;

        loading = true;

        if (getView() != null) getView().showProgress();

        disposables.add(loadGroup(groupId)
                .flatMap(playListEntry -> {

                    // Edits the loaded entry's own track list on the computation thread, before
                    // the entry is emitted.
                    Iterator<PlayListTrackEntry> iterator = playListEntry.getTrackEntryList().iterator();

                    while (iterator.hasNext()) {

                        PlayListTrackEntry track = iterator.next();

                        // Drop tracks of source type 2 that no longer have file metadata
                        if (track.getSourceType() == 2 && track.getFileMetadataArchive() == null) {

                            // Removing through the iterator keeps the loop valid; the repository
                            // call then drops the same track from the stored group.
                            iterator.remove();
                            PlayListRepository.getInstance().removeTrack(track.getId(), groupId);

                        }
                    }

                    // The edited entry is wrapped again so flatMap can pass it on; the delay that
                    // follows holds the result 600 ms before delivery.
                    return Single.just(playListEntry);

                })
                .delay(600, TimeUnit.MILLISECONDS)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((playListGroupEntry, throwable) -> {

                    // Cleared before the isViewAttached() check so a later call can start again even when no
                    // view callback runs.
                    loading = false;

                    // If the view has detached, neither the cleaned group nor the error is shown.
                    if (isViewAttached()) {

                        if (getView() != null) getView().hideProgress();

                        if (throwable != null) {

                            if (getView() != null) getView().showCleanError();

                        } else {

                            if (getView() != null) getView().showCleanedGroup(playListGroupEntry);


                        }

                    }

                }));

    }

    /**
     * Cancels pending work and resets loading, so a clean interrupted by a detach can be started
     * again.
     */
    @Override
    public void detachView(boolean vm) {

        if (disposables != null && !disposables.isDisposed()) {

            disposables.clear();

        }

        loading = false;

    }

    /**
     * Runs copyTrackToPlaylist through deleteTrackEntry for one track and reports
     * showRemoveSuccess or showRemoveError.
     */
    public void removeTrackFromGroup(PlayListTrackEntry trackItem, PlayListGroupEntry group) {

        if (getView() != null) getView().showProgress();

        disposables.add(deleteTrackEntry(trackItem, group.getId())
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new Consumer<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (getView() != null) getView().hideProgress();

                        if (getView() != null) {

                            if (!aBoolean) getView().showRemoveError();
                            else getView().showRemoveSuccess();

                        }

                    }

                }));

    }

    /**
     * Same batch pattern as addTracksToGroup, with copyTrackToPlaylist for each track: one false
     * or exception ends in showRemoveTracksError, and an empty list ends in
     * showRemoveTracksSuccess.
     */
    @SuppressLint("CheckResult")
    public void removeTracksFromGroup(final ArrayList<PlayListTrackEntry> tracksToRemove,
                                      final PlayListGroupEntry currentAlbum) {

        if (getView() != null) getView().showProgress();

        disposables.add(Observable.fromArray(tracksToRemove)
                .flatMapIterable(tracks -> tracks)
                .flatMap(new Function<PlayListTrackEntry, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(PlayListTrackEntry pt) throws Exception {
                        return deleteTrackEntry(pt, currentAlbum.getId()).toObservable().map(new Function<Boolean, Boolean>() {

                            @Override
                            public Boolean apply(final Boolean success) throws Exception {

                                if (!success) {

                                    throw new Exception();

                                } else {

                                    return Boolean.TRUE;

                                }

                            }

                        });
                    }
                })

                .toList()
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(results -> {

                    if (getView() != null) getView().hideProgress();

                    if (getView() != null) getView().showRemoveTracksSuccess();

                }, throwable -> {

                    if (getView() != null) getView().hideProgress();

                    if (getView() != null) getView().showRemoveTracksError();

                }));

    }


    /**
     * Single-track form of attachTracksToGroup; a false result gives showAttachError.
     */
    public void attachTrackToGroup(PlayListTrackEntry ptm, PlayListGroupEntry group) {

        if (getView() != null) getView().showProgress();

        disposables.add(linkTrackToGroupId(ptm.getId(), group.getId())
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new Consumer<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (getView() != null) getView().hideProgress();

                        if (getView() != null) {

                            if (!aBoolean) getView().showAttachError();
                            else getView().showAttachSuccess();

                        }

                    }

                }));

    }

    /**
     * Reads the repository directly on the caller's thread, with no scheduler and no view
     * callbacks.
     */
    public List<PlayListGroupEntry> getAllGroups() {
        return repository.getPlayLists();
    }

}
