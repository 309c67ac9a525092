package it.ixnenex.tdownloader.playlists;

import android.content.Context;

import e.d.a.a.a;

import i.a.g0.g_2;
import i.a.z;

import it.ixnenex.AnalyticsTracker;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;

import java.util.Collections;
import java.util.List;

/**
 * Presenter for the list of playlist groups. Each public method wraps one repository call and
 * reports to GroupView, checking for a view before each callback.
 */
public class GroupPresenter extends a<GroupView> {

    private final PlayListRepository repository = PlayListRepository.getInstance();
    private boolean loading;

    /**
     * Runs repository.createPlayList with the given id and emits what it returns.
     */
    private z<PlayListGroupEntry> fetchGroup(String groupId) {

        return z.e(emitter -> emitter.onSuccess(repository.createPlayList(groupId)));

    }

    /**
     * Runs repository.deletePlayList. deleteGroup reports the returned flag.
     */
    private z<Boolean> groupExists(String groupId) {

        return z.e(emitter -> emitter.onSuccess(repository.deletePlayList(groupId)));

    }

    /**
     * Runs repository.copyPlayList with the group id and the new name.
     */
    private z<Boolean> updateGroupRequest(final PlayListGroupEntry grp, String nameAlbum) {

        return z.e(emitter -> emitter.onSuccess(repository.copyPlayList(grp.getId(), nameAlbum)));

    }

    private z<List<PlayListGroupEntry>> fetchGroups() {

        return z.e(emitter -> emitter.onSuccess(repository.getPlayLists()));

    }

    private z<Boolean> renameGroupRequest(String newName, String groupId) {

        return z.e(emitter -> emitter.onSuccess(repository.renamePlayList(newName, groupId)));

    }

    public void openGroup(String groupId) {

        if (c() != null) c().showProgress();

        fetchGroup(groupId)
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .z((playListGroupEntry, throwable) -> {

                    if (c() != null) c().hideProgress();

                    if (throwable != null) {

                        if (c() != null) c().showLoadError();

                    } else {

                        if (c() != null) c().showGroup(playListGroupEntry);

                    }

                });

    }

    /**
     * A false result shows showGroupDeleteError and true shows showGroupDeleteSuccess.
     */
    public void deleteGroup(final PlayListGroupEntry grp) {

        if (c() != null) c().showProgress();

        groupExists(grp.getId())
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .A(new g_2<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (c() != null) c().hideProgress();

                        if (c() != null) {

                            if (!aBoolean) c().showGroupDeleteError();
                            else c().showGroupDeleteSuccess();

                        }

                    }

                });

    }

    /**
     * A false result shows showUpdateError and true shows showUpdateSuccess.
     */
    public void updateGroup(final PlayListGroupEntry grp, final String newName) {

        if (c() != null) c().showProgress();

        updateGroupRequest(grp, newName)
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .A(new g_2<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (c() != null) c().hideProgress();

                        if (c() != null) {

                            if (!aBoolean) c().showUpdateError();
                            else c().showUpdateSuccess();

                        }

                    }

                });

    }

    /**
     * The name comes first here, matching the argument order of renamePlayList.
     */
    public void renameGroup(String newName, PlayListGroupEntry groupToRename) {

        if (c() != null) c().showProgress();

        renameGroupRequest(newName, groupToRename.getId())
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .A(new g_2<Boolean>() {

                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        if (c() != null) c().hideProgress();

                        if (c() != null) {

                            if (!aBoolean) c().showRenameError();
                            else c().showRenameSuccess();

                        }

                    }

                });

    }

    /**
     * Only refreshes the analytics tracker. It runs synchronously and makes no view callback.
     */
    public void refreshMediaIndex() {

        Context context = TDownloadedApplication.getInstance().getApplicationContext();
        AnalyticsTracker.getInstance(context).refresh();

    }

    /**
     * The loading flag drops overlapping loads. It is cleared in the final callback whether the
     * load succeeded or failed.
     */
    public void loadGroups() {

        if (loading) return;

        if (c() != null) c().showProgress();

        loading = true;

        fetchGroups()
                .t(result -> {

                    // Sorts the repository's list in place, by lowercased name, before it reaches
                    // the main thread.
                    Collections.sort(result, new PlayListNameComparator());
                    return result;

                })
                .D(SchedulerProvider.getInstance().computationScheduler())
                .u(SchedulerProvider.getInstance().mainThreadScheduler())
                .z((playListGroupEntries, throwable) -> {

                    if (c() != null) c().hideProgress();

                    loading = false;

                    if (throwable != null) {

                        if (c() != null) c().showLoadGroupsError();

                    } else {

                        if (c() != null) c().showGroups(playListGroupEntries);

                    }

                });

    }

}
