/*
 * Drives the playlist-group screen. Each public action shows progress, runs one PlayListRepository
 * call wrapped in a Single on the computation scheduler, then on the main thread hides progress
 * and reports success or failure to the view. The view is looked up again before every callback
 * because it may detach while the work runs; a detached view simply gets nothing. Only loadGroups
 * guards against overlapping calls, through the loading flag, and it sorts the list before
 * delivery. onGroupCreated touches no view and only refreshes the analytics tracker.
 */
package it.ixnenex.tdownloader.playlists;

import android.content.Context;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;

import java.util.Collections;
import java.util.List;

public class GroupPresenter extends MvpBasePresenter<GroupView> {

    /**
     * Every request below goes through this instance on a computation thread.
     */
    private final PlayListRepository repository = PlayListRepository.getInstance();
    /**
     * True from the start of loadGroups until its result or error arrives; only that callback
     * clears it.
     */
    private boolean loading;

    /**
     * Emits the entry returned by repository.createPlayList for the id. An exception thrown by the
     * repository inside Single.create reaches the subscriber as an error, and RxJava 2 also turns
     * a null result into an error.
     */
    private Single<PlayListGroupEntry> fetchGroup(String groupId) {

        return Single.create(emitter -> emitter.onSuccess(repository.createPlayList(groupId)));

    }

    /**
     * Emits the Boolean returned by repository.deletePlayList; deleteGroup shows the delete error
     * when it is false.
     */
    private Single<Boolean> groupExists(String groupId) {

        return Single.create(emitter -> emitter.onSuccess(repository.deletePlayList(groupId)));

    }

    /**
     * Emits the result of repository.copyPlayList from the group's id to nameAlbum; duplicateGroup
     * uses it.
     */
    private Single<Boolean> updateGroupRequest(final PlayListGroupEntry grp, String nameAlbum) {

        return Single.create(emitter -> emitter.onSuccess(repository.copyPlayList(grp.getId(), nameAlbum)));

    }

    private Single<List<PlayListGroupEntry>> fetchGroups() {

        return Single.create(emitter -> emitter.onSuccess(repository.getPlayLists()));

    }

    /**
     * Passes the new name first and the id second, the order renamePlayList takes.
     */
    private Single<Boolean> renameGroupRequest(String newName, String groupId) {

        return Single.create(emitter -> emitter.onSuccess(repository.renamePlayList(newName, groupId)));

    }

    public void createGroup(String groupId) {

        if (getView() != null) getView().showProgress();

        // The two-argument callback receives either the entry or the throwable, so the throwable
        // check picks the branch.
        fetchGroup(groupId)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((playListGroupEntry, throwable) -> {

                    if (getView() != null) getView().hideProgress();

                    if (throwable != null) {

                        if (getView() != null) getView().showLoadError();

                    } else {

                        if (getView() != null) getView().showGroup(playListGroupEntry);

                    }

                });

    }

    /**
     * Shows showGroupDeleteError both for a false result and for an exception, so the view cannot
     * tell the two apart.
     */
    public void deleteGroup(final PlayListGroupEntry grp) {

        if (getView() != null) getView().showProgress();

        groupExists(grp.getId())
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new Consumer<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (getView() != null) getView().hideProgress();

                        if (getView() != null) {

                            if (!aBoolean) getView().showGroupDeleteError();
                            else getView().showGroupDeleteSuccess();

                        }

                    }

                }, throwable -> {

                    if (getView() != null) getView().hideProgress();

                    if (getView() != null) getView().showGroupDeleteError();

                });

    }

    /**
     * Copies grp under newName; a false result and an exception both end in showUpdateError.
     */
    public void duplicateGroup(final PlayListGroupEntry grp, final String newName) {

        if (getView() != null) getView().showProgress();

        updateGroupRequest(grp, newName)
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new Consumer<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (getView() != null) getView().hideProgress();

                        if (getView() != null) {

                            if (!aBoolean) getView().showUpdateError();
                            else getView().showUpdateSuccess();

                        }

                    }

                }, throwable -> {

                    if (getView() != null) getView().hideProgress();

                    if (getView() != null) getView().showUpdateError();

                });

    }

    /**
     * A false result and an exception both end in showRenameError; only true gives
     * showRenameSuccess.
     */
    public void renameGroup(String newName, PlayListGroupEntry groupToRename) {

        if (getView() != null) getView().showProgress();

        renameGroupRequest(newName, groupToRename.getId())
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new Consumer<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (getView() != null) getView().hideProgress();

                        if (getView() != null) {

                            if (!aBoolean) getView().showRenameError();
                            else getView().showRenameSuccess();

                        }

                    }

                }, throwable -> {

                    if (getView() != null) getView().hideProgress();

                    if (getView() != null) getView().showRenameError();

                });

    }

    /**
     * Runs on the calling thread and uses the application context, so it works with or without an
     * attached view.
     */
    public void onGroupCreated() {

        Context context = TDownloadedApplication.getInstance().getApplicationContext();
        AnalyticsTracker.getInstance(context).refresh();

    }

    public void loadGroups() {

        // A second call while a load is in flight returns at once, without showing progress or
        // queuing another load.
        if (loading) return;

        if (getView() != null) getView().showProgress();

        loading = true;

        fetchGroups()
                .map(result -> {

                    // Sorts the repository's list in place, on the same computation thread as the
                    // fetch, by lowercase name; names "beta" and "Alpha" come out as Alpha, beta.
                    Collections.sort(result, new PlayListNameComparator());
                    return result;

                })
                .subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe((playListGroupEntries, throwable) -> {

                    if (getView() != null) getView().hideProgress();

                    // Cleared before the view checks, so the presenter can load again even when
                    // the view has detached.
                    loading = false;

                    if (throwable != null) {

                        if (getView() != null) getView().showLoadGroupsError();

                    } else {

                        if (getView() != null) getView().showGroups(playListGroupEntries);

                    }

                });

    }

}
