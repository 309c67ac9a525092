/*
 * Connects HistoryGroupsView to two background tasks: loadGroups runs the grouped-history query
 * and deleteHistory wipes all history. Each task reports through a BiConsumer in which a null
 * throwable means success. Every call on the view is guarded by isViewAttached, so a result that
 * arrives while no view is attached is dropped. A detach that is not forever cancels both tasks,
 * and a forever detach leaves them untouched.
 */
package it.ixnenex.tdownloader.historybrowser;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.functions.BiConsumer;

import it.ixnenex.tdownloader.model.GroupDateHistory;

import java.util.List;

public class HistoryGroupsPresenter extends MvpBasePresenter<HistoryGroupsView> {

    private LoadHistoryGroupsTask groupsLoader;
    private DeleteAllHistoryTask deleteTask;

    public HistoryGroupsPresenter(LoadHistoryGroupsTask groupsLoader, DeleteAllHistoryTask deleteTask) {
        this.groupsLoader = groupsLoader;
        this.deleteTask = deleteTask;
    }

    @Override
    public void detachView(boolean forever) {
        super.detachView(forever);
        if(!forever) {
            // Each task is null-checked before cancel, so detaching works even if a task was never
            // supplied.
            if(groupsLoader != null)
                groupsLoader.cancel();
            if(deleteTask != null)
                deleteTask.cancel();
        }
    }

    @Override
    public void attachView(HistoryGroupsView view) {
        super.attachView(view);
    }

    public void deleteHistory() {
        deleteTask.execute(new BiConsumer<Boolean, Throwable>() {
            @Override
            public void accept(Boolean aBoolean, Throwable throwable) throws Exception {
                // A null throwable means success. Each view call is guarded by isViewAttached(), so a result is
                // dropped when isViewAttached() returns false.
                if(throwable == null) {
                    if (isViewAttached())
                        getView().showHistoryCleared();
                } else {
                    if (isViewAttached())
                        getView().showDeleteError();
                }
            }
        });
    }

    public void loadGroups() {
        // The raw Single from LoadHistoryGroupsTask is consumed as a List<GroupDateHistory>, so
        // the repository query must emit that type.
        groupsLoader.execute(new BiConsumer<List<GroupDateHistory>, Throwable>() {
            @Override
            public void accept(List<GroupDateHistory> groupDateHistories, Throwable throwable) throws Exception {
                if(throwable!=null) {
                    if (isViewAttached())
                        getView().showLoadError();
                } else {
                    // An empty result goes to showEmptyState instead of showGroups, so this
                    // presenter never passes an empty list to showGroups.
                    if(groupDateHistories.size() == 0) {
                        if (isViewAttached()) {
                            getView().showEmptyState();
                        }
                    } else {
                        if (isViewAttached())
                            getView().showGroups(groupDateHistories);
                    }
                }
            }
        });
    }
}
