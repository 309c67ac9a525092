/*
 * Background task that, once its Single is subscribed, cancels everything in two download managers
 * and then emits true. It ignores any arguments passed to createSource.
 */
package it.ixnenex.tdownloader.transferfiles;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.Single;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;
import it.ixnenex.tdownloader.download.DownloadManager;

public class ClearStoresTask extends RxBackgroundLoader {
    DownloadManager itemStore;
    it.ixnenex.transfer.DownloadManager segmentStore;

    public ClearStoresTask(DownloadManager itemDownloadStore, it.ixnenex.transfer.DownloadManager segmentTransferStore) {
        this.itemStore = itemDownloadStore;
        this.segmentStore = segmentTransferStore;
    }

    @Override
    protected Single createSource(Object... args) {
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                // The item store is cancelled before the segment store. An exception from either
                // call escapes subscribe and Single.create turns it into onError, so true is
                // emitted only after both calls return.
                itemStore.cancelAll();
                segmentStore.cancelAll();
                emitter.onSuccess(true);
            }
        });
    }
}
