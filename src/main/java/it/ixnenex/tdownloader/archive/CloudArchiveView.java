/*
 * Contract the cloud archive screen offers its presenter. It covers refresh, loading, empty, error
 * and retry states, dialogs and selection, and list edits: show, replace, add, remove and update
 * at a position. It also has result callbacks for load, refresh, search, copy, move and download.
 * A few methods work in the other direction and supply data to the caller: the current object, the
 * filter text and the search subject.
 */
package it.ixnenex.tdownloader.archive;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import io.reactivex.subjects.PublishSubject;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface CloudArchiveView extends MvpView {
    void setRefreshing(Boolean refreshing);

    void showContent();

    void showEmpty();

    void hideEmptyView();

    void hideContent();

    void handleError(Throwable e);

    void showToast();

    void showWelcome();

    void notifyDataChanged();

    void showDialog(ArchiveSection section, String type);

    void hideDialog();

    void onObjectDeleted(CloudServiceObject object);

    void showNotification();

    void showSelected(ArchiveEntry option);

    void showLoading();

    void showRetry();

    void clearSelection();

    void closeDialog();

    void showNoNetwork();

    void hideLoading();

    void showDetails(ArchiveSection object);

    void showOptions(ArchiveEntry option);

    void updateItem(ArchiveEntry item, int position);

    void refreshAll();

    void updateTitle();

    void onObjectSelected(CloudServiceObject section);

    CloudServiceObject getCurrentObject();

    void closeView();

    void showPlaylistUpdated();

    void onItemsCopyFailed(List<CloudServiceObject> objects, Throwable error);

    void onItemsMoveFailed(List<CloudServiceObject> objects, Throwable error);

    /**
     * The caller subscribes to this subject to receive the search strings the view emits.
     */
    PublishSubject<String> getSearchObservable();

    void showFailure(Throwable error);

    /**
     * This and the other result callbacks receive the objects and the error together in a single
     * call.
     */
    void onObjectsLoaded(List<CloudServiceObject> objects, Throwable error);

    void showItems(ArrayList<CloudArchiveItem> objects);

    String getFilterText();

    void replaceItems(ArrayList<CloudArchiveItem> items);

    void onSearchResults(List<CloudServiceObject> objects, Throwable throwable);

    void removeItem(CloudArchiveItem item);

    void addItem(CloudArchiveItem item);

    void onRefreshed(List<CloudServiceObject> objects, Throwable error);

    void addItems(ArrayList<CloudArchiveItem> objects);

    void onFileDownloaded(File file, String error);

}
