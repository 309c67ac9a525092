package it.ixnenex.tdownloader.historybrowser;

import e.d.a.a.c_2;

import it.ixnenex.tdownloader.model.GroupDateHistory;

import java.util.List;

/**
 * Callbacks driven by HistoryGroupsPresenter and implemented by the date-group screen.
 */
public interface HistoryGroupsView extends c_2 {

    void showLoadError();

    void showDeleteError();

    void showGroups(List<GroupDateHistory> groups);

    void showEmptyState();

    void showHistoryCleared();
}
