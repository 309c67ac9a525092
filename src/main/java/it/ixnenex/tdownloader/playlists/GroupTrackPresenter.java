package it.ixnenex.tdownloader.playlists;

import android.annotation.SuppressLint;

import e.d.a.a.a;

import i.a.g0.g_2;
import i.a.g0.o;
import i.a.q;
import i.a.v;
import i.a.z;

import io.realm.Sort;

import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Presenter for one playlist group's tracks. Each operation wraps a single repository call and
 * reports the outcome through GroupTrackView callbacks, checking for a view before each call.
 */
public class GroupTrackPresenter extends a<GroupTrackView> {

    /**
     * Set only by cleanGroupTracks. While a clean is running, further calls return at once without
     * showing progress.
     */
    private boolean loading;
    private final PlayListRepository repository = PlayListRepository.getInstance();
    private i.a.f0.a disposables = new i.a.f0.a();


    /**
     * The repository's boolean becomes the emitted value, so a false result reaches callers as a
     * normal value, not as an error.
     */
    private z<Boolean> insertTrackIntoGroup(PlayListTrackEntry trackEntry, String groupId, String albumName) {

        return z.e(emitter -> emitter.onSuccess(repository.moveTrack(trackEntry, groupId, albumName)));

    }

    /**
     * Only a sortPref of 1 sorts descending. Every other value, including 0 and negatives, sorts
     * ascending.
     */
    private z<PlayListGroupEntry> loadGroupSorted(String groupId, int sortPref) {

        // Sort type

        Sort sort = Sort.ASCENDING;
        if (sortPref == 1) sort = Sort.DESCENDING;

        // Copied into an effectively final local because the lambda cannot capture the reassigned
        // sort.
        Sort finalSort = sort;
        return z.e(emitter -> emitter.onSuccess(repository.sortTracks(groupId, finalSort)));

    }

    private z<Boolean> reorderTracksSingle(PlayListGroupEntry playlistGroupEntry, int fromPositionZeroIndex, int toPositionZeroIndex) {

        return z.e(emitter -> emitter.onSuccess(repository.swapTracks(playlistGroupEntry, fromPositionZeroIndex, toPositionZeroIndex)));

    }


    private z<Boolean> saveTrackTitle(PlayListTrackEntry trackItem) {

        return z.e(emitter -> emitter.onSuccess(repository.saveTrack(trackItem)));

    }

    /**
     * Runs repository.copyTrackToPlaylist with the track and group id. Both remove methods go
     * through here.
     */
    private z<Boolean> deleteTrackEntry(PlayListTrackEntry trackEntry, String groupId) {

        return z.e(emitter -> emitter.onSuccess(repository.copyTrackToPlaylist(trackEntry, groupId)));

    }

    /**
     * Runs repository.removeTrack with the track id and group id. Both attach methods go through
     * here.
     */
    private z<Boolean> linkTrackToGroupId(String trackId, String groupId) {

        return z.e(emitter -> emitter.onSuccess(repository.removeTrack(trackId, groupId)));

    }

    private z<PlayListGroupEntry> loadGroup(String groupId) {

        return z.e(emitter -> emitter.onSuccess(repository.getPlayList(groupId)));

    }

    /**
     * A false result shows showAddTrackError and true shows showAddTrackSuccess. Progress is
     * hidden before either message.
     */
    public void addTrackToGroup(PlayListTrackEntry trackToAdd, PlayListGroupEntry group, String groupName) {

        if (c() != null) c().showProgress();


        disposables.b(insertTrackIntoGroup(trackToAdd, group.getId(), groupName)
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .A(new g_2<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (c() != null) c().hideProgress();

                        if (c() != null) {

                            if (!aBoolean) c().showAddTrackError();
                            else c().showAddTrackSuccess();

                        }

                    }

                }));

    }

    /**
     * One insert runs per track. Any insert returning false becomes an exception, so the whole
     * batch reports showAddTracksError. An empty list still reports success.
     */
    @SuppressLint("CheckResult")
    public void addTracksToGroup(final ArrayList<PlayListTrackEntry> playlistTracks,
                                 final PlayListGroupEntry targetAlbum, final String groupName) {

        if (c() != null) c().showProgress();

        // fromArray emits the whole list as one item, and flatMapIterable then splits it into
        // single tracks.
        disposables.b(q.fromArray(playlistTracks)
                .flatMapIterable(new o<ArrayList<PlayListTrackEntry>, Iterable<PlayListTrackEntry>>() {

                    @Override
                    public Iterable<PlayListTrackEntry> apply(final ArrayList<PlayListTrackEntry> playlistTracks) {
                        return playlistTracks;
                    }

                })
                .flatMap(new o<PlayListTrackEntry, v<Boolean>>() {

                    @Override
                    public v<Boolean> apply(PlayListTrackEntry pt) throws Exception {
                        return insertTrackIntoGroup(pt, targetAlbum.getId(), groupName).H()
                                .map(new o<Boolean, Boolean>() {
                                    @Override
                                    public Boolean apply(final Boolean success) throws Exception {
                                        // Turning false into an error makes toList fail instead of
                                        // collecting a false value.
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
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .B(results -> {

                    if (c() != null) c().hideProgress();

                    if (c() != null) c().showAddTracksSuccess();

                }, throwable -> {

                    if (c() != null) c().hideProgress();

                    if (c() != null) c().showAddTracksError();

                }));

    }

    /**
     * Only a sort of 1 is descending. If there is no view when the result arrives, neither the
     * group nor the error is shown.
     */
    public void openGroup(String groupId, int sort) {

        disposables.b(loadGroupSorted(groupId,
                sort)
                .k(trackEntries -> {

                    if (c() != null) c().showProgress();

                })
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .z((playListGroupEntry, throwable) -> {

                    if (c() != null) {

                        c().hideProgress();

                        if (throwable != null) {

                            c().showLoadError();

                        } else {

                            c().showGroup(playListGroupEntry);

                        }

                    }

                }));

    }

    /**
     * Same batch rule as addTracksToGroup. Any false from removeTrack fails the batch with
     * showAttachError, and an empty list reports success.
     */
    public void attachTracksToGroup(String groupId, ArrayList<PlayListTrackEntry> playlistTracks) {

        if (c() != null) c().showProgress();

        disposables.b(q.fromArray(playlistTracks)
                .flatMapIterable(tracks -> tracks)
                .flatMap(new o<PlayListTrackEntry, v<Boolean>>() {
                    @Override
                    public v<Boolean> apply(PlayListTrackEntry pt) throws Exception {
                        return linkTrackToGroupId(pt.getId(), groupId).H().map(new o<Boolean, Boolean>() {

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
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .B(results -> {

                    if (c() != null) c().hideProgress();

                    if (c() != null) c().showAttachSuccess();

                }, throwable -> {

                    if (c() != null) c().hideProgress();

                    if (c() != null) c().showAttachError();

                }));


    }

    /**
     * The new title is set on the caller's entry before saving, so the object holds it even if the
     * save returns false. showRenamed runs whatever flag comes back.
     */
    public void renameTrack(PlayListTrackEntry trackItem, String newTitle) {

        trackItem.setTitleTrack(newTitle);
        disposables.b(saveTrackTitle(trackItem)
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .A(aBoolean -> {

                    if (c() != null) c().showRenamed();

                }));

    }

    /**
     * No view callback follows the swap, and its boolean is not reported.
     */
    public void reorderTracks(PlayListGroupEntry playlistGroupEntry, int from, int to) {

        reorderTracksSingle(playlistGroupEntry, from, to)
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .y();

    }

    /**
     * Removes tracks of source type 2 that have no archive metadata. The loading flag blocks
     * overlapping runs and is cleared in the final callback on success and on error.
     */
    public void cleanGroupTracks(String groupId) {

        if (loading) return;

        loading = true;

        if (c() != null) c().showProgress();

        disposables.b(loadGroup(groupId)
                .o(playListEntry -> {

                    Iterator<PlayListTrackEntry> iterator = playListEntry.getTrackEntryList().iterator();

                    while (iterator.hasNext()) {

                        PlayListTrackEntry track = iterator.next();

                        // Drop tracks of source type 2 that no longer have file metadata
                        if (track.getSourceType() == 2 && track.getFileMetadataArchive() == null) {

                            // Removing through the iterator keeps the ongoing loop valid. The
                            // repository removal follows for the same track and group.
                            iterator.remove();
                            PlayListRepository.getInstance().removeTrack(track.getId(), groupId);

                        }
                    }

                    // Emits the same group object with the matching tracks already dropped from
                    // its list.
                    return z.s(playListEntry);

                })
                .f(600, TimeUnit.MILLISECONDS)
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .z((playListGroupEntry, throwable) -> {

                    // Cleared before the d() check so a later call can start again even when no
                    // view callback runs.
                    loading = false;

                    if (d()) {

                        if (c() != null) c().hideProgress();

                        if (throwable != null) {

                            if (c() != null) c().showCleanError();

                        } else {

                            if (c() != null) c().showCleanedGroup(playListGroupEntry);


                        }

                    }

                }));

    }

    /**
     * The vm argument is not read. The container is touched only while it is not already disposed.
     */
    @Override
    public void a(boolean vm) {

        if (disposables != null && !disposables.isDisposed()) {

            disposables.d();

        }

    }

    /**
     * A false result shows showRemoveError and true shows showRemoveSuccess.
     */
    public void removeTrackFromGroup(PlayListTrackEntry trackItem, PlayListGroupEntry group) {

        if (c() != null) c().showProgress();

        disposables.b(deleteTrackEntry(trackItem, group.getId())
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .A(new g_2<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (c() != null) c().hideProgress();

                        if (c() != null) {

                            if (!aBoolean) c().showRemoveError();
                            else c().showRemoveSuccess();

                        }

                    }

                }));

    }

    /**
     * Same batch rule as the add methods. Any false fails the batch with showRemoveTracksError,
     * and an empty list reports success.
     */
    @SuppressLint("CheckResult")
    public void removeTracksFromGroup(final ArrayList<PlayListTrackEntry> tracksToRemove,
                                      final PlayListGroupEntry currentAlbum) {

        if (c() != null) c().showProgress();

        disposables.b(q.fromArray(tracksToRemove)
                .flatMapIterable(tracks -> tracks)
                .flatMap(new o<PlayListTrackEntry, v<Boolean>>() {
                    @Override
                    public v<Boolean> apply(PlayListTrackEntry pt) throws Exception {
                        return deleteTrackEntry(pt, currentAlbum.getId()).H().map(new o<Boolean, Boolean>() {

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
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .B(results -> {

                    if (c() != null) c().hideProgress();

                    if (c() != null) c().showRemoveTracksSuccess();

                }, throwable -> {

                    if (c() != null) c().hideProgress();

                    if (c() != null) c().showRemoveTracksError();

                }));

    }


    /**
     * A false result shows showAttachError and true shows showAttachSuccess.
     */
    public void attachTrackToGroup(PlayListTrackEntry ptm, PlayListGroupEntry group) {

        if (c() != null) c().showProgress();

        disposables.b(linkTrackToGroupId(ptm.getId(), group.getId())
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .A(new g_2<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (c() != null) c().hideProgress();

                        if (c() != null) {

                            if (!aBoolean) c().showAttachError();
                            else c().showAttachSuccess();

                        }

                    }

                }));

    }

    /**
     * Runs on the caller's thread with no scheduler switch, unlike the other operations.
     */
    public List<PlayListGroupEntry> getAllGroups() {
        return repository.getPlayLists();
    }

}
