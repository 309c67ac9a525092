/*
 * Wraps HistoryRepository.fetchGroupedHistory in an RxBackgroundLoader, so HistoryGroupsPresenter
 * can load history grouped by day in the background; any execute parameters are ignored.
 */
package it.ixnenex.tdownloader.historybrowser;

import io.reactivex.Single;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;

public class LoadHistoryGroupsTask extends RxBackgroundLoader {

    private HistoryRepository repository;

    public LoadHistoryGroupsTask(HistoryRepository repo) {
        this.repository = repo;
    }

    @Override
    protected Single createSource(Object... params) {
        return repository.fetchGroupedHistory();
    }
}
