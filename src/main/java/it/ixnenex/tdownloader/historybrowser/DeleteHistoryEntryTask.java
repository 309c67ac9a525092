/*
 * Wraps HistoryRepository.deleteEntry in an RxBackgroundLoader, so a single history entry is
 * removed in the background and the repository result is handed back to the caller's callback.
 */
package it.ixnenex.tdownloader.historybrowser;

import io.reactivex.Single;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;
import it.ixnenex.tdownloader.model.HistoryEntry;

public class DeleteHistoryEntryTask extends RxBackgroundLoader {

    private HistoryRepository repository;

    public DeleteHistoryEntryTask(HistoryRepository repository) {
        this.repository = repository;
    }

    @Override
    protected Single createSource(Object... params) {
        // params[0] must be a HistoryEntry: with no arguments this throws
        // ArrayIndexOutOfBoundsException, and with another type it throws ClassCastException.
        HistoryEntry e = (HistoryEntry) params[0];
        return repository.deleteEntry(e);
    }
}
