package it.ixnenex.tdownloader.historybrowser;

import e.d.a.a.a;

import i.a.g0.b;

import it.ixnenex.tdownloader.model.GroupDateHistory;

import java.util.List;

/**
 * Drives the date-group screen and owns the load and delete-all tasks.
 */
public class HistoryGroupsPresenter extends a<HistoryGroupsView> {

    private LoadHistoryGroupsTask groupsLoader;
    private DeleteAllHistoryTask deleteTask;

    public HistoryGroupsPresenter(LoadHistoryGroupsTask groupsLoader, DeleteAllHistoryTask deleteTask) {
        this.groupsLoader = groupsLoader;
        this.deleteTask = deleteTask;
    }

    /**
     * When forever is false, both tasks are cancelled. When true, only the superclass call runs.
     */
    @Override
    public void a(boolean forever) {
        super.a(forever);
        if(!forever) {
            if(groupsLoader != null)
                groupsLoader.cancel();
            if(deleteTask != null)
                deleteTask.cancel();
        }
    }

    @Override
    public void b(HistoryGroupsView view) {
        super.b(view);
    }

    public void deleteHistory() {
        deleteTask.execute(new b<Boolean, Throwable>() {
            @Override
            public void accept(Boolean aBoolean, Throwable throwable) throws Exception {
                // A null throwable means success. Each view call is guarded by d(), so a result is
                // dropped when d() returns false.
                if(throwable == null) {
                    if (d())
                        c().showHistoryCleared();
                } else {
                    if (d())
                        c().showDeleteError();
                }
            }
        });
    }

    public void loadGroups() {
        groupsLoader.execute(new b<List<GroupDateHistory>, Throwable>() {
            @Override
            public void accept(List<GroupDateHistory> groupDateHistories, Throwable throwable) throws Exception {
                if(throwable!=null) {
                    if (d())
                        c().showLoadError();
                } else {
                    // An empty list goes to showEmptyState, so showGroups never gets an empty list
                    // from here.
                    if(groupDateHistories.size() == 0) {
                        if (d()) {
                            c().showEmptyState();
                        }
                    } else {
                        if (d())
                            c().showGroups(groupDateHistories);
                    }
                }
            }
        });
    }
}
