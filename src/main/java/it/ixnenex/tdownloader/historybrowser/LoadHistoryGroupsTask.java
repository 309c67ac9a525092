package it.ixnenex.tdownloader.historybrowser;

import i.a.z;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;

/**
 * Loads the date groups from the repository and ignores any parameters.
 */
public class LoadHistoryGroupsTask extends RxBackgroundLoader {

    private HistoryRepository repository;

    public LoadHistoryGroupsTask(HistoryRepository repo) {
        this.repository = repo;
    }

    @Override
    protected z createSource(Object... params) {
        return repository.fetchGroupedHistory();
    }
}
