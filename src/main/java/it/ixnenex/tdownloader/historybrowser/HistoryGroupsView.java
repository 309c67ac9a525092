/*
 * Declares the callbacks HistoryGroupsPresenter uses to show loaded groups, the empty state, a
 * completed clear, or a load or delete error.
 */
package it.ixnenex.tdownloader.historybrowser;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import it.ixnenex.tdownloader.model.GroupDateHistory;

import java.util.List;

public interface HistoryGroupsView extends MvpView {

    void showLoadError();

    void showDeleteError();

    void showGroups(List<GroupDateHistory> groups);

    void showEmptyState();

    void showHistoryCleared();
}
