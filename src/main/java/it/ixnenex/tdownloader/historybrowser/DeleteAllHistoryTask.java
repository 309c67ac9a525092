/*
 * Runs a wipe of the whole history on the shared HistoryRepository through the RxBackgroundLoader
 * contract; any execute parameters are ignored.
 */
package it.ixnenex.tdownloader.historybrowser;

import io.reactivex.Single;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;

public class DeleteAllHistoryTask extends RxBackgroundLoader {

    HistoryRepository repository;

    public DeleteAllHistoryTask(HistoryRepository repo) {
        this.repository = repo;
    }

    @Override
    protected Single createSource(Object... params) {
        return repository.clearHistory();
    }
}
