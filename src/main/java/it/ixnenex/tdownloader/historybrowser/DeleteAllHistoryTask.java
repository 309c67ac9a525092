package it.ixnenex.tdownloader.historybrowser;

import i.a.z;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;

/**
 * Clears the whole history and takes no parameters.
 */
public class DeleteAllHistoryTask extends RxBackgroundLoader {

    HistoryRepository repository;

    public DeleteAllHistoryTask(HistoryRepository repo) {
        this.repository = repo;
    }

    @Override
    protected z createSource(Object... params) {
        return repository.clearHistory();
    }
}
