/*
 * Background task that walks a list of transfer entries, calls resumeItem on the store matching
 * each model's type, then emits true. Any exception stops the walk and is emitted as an error
 * instead.
 */
package it.ixnenex.tdownloader.transferfiles;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.Single;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.download.DownloadInfo;
import it.ixnenex.auth.service.CloudServiceCredentials;

import java.util.List;

public class RemoveSelectedTask extends RxBackgroundLoader {
    DownloadManager itemStore;
    it.ixnenex.transfer.DownloadManager segmentStore;

    public RemoveSelectedTask(DownloadManager itemDownloadStore, it.ixnenex.transfer.DownloadManager segmentTransferStore) {
        this.itemStore = itemDownloadStore;
        this.segmentStore = segmentTransferStore;
    }

    @Override
    protected Single createSource(Object... args) {
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                try {
                    // If args[0] is missing or is not a List, the failure is caught below like any
                    // other exception.
                    List<TransferEntry> entries = (List<TransferEntry>) args[0];
                    for (TransferEntry entry : entries) {
                        // DownloadInfo goes to the item store and CloudServiceCredentials to the
                        // segment store. Entries with any other model type are skipped.
                        if(entry.getModel() instanceof DownloadInfo) {
                            itemStore.resumeItem((DownloadInfo)entry.getModel());
                        } else if(entry.getModel() instanceof CloudServiceCredentials){
                            segmentStore.resumeItem((CloudServiceCredentials)entry.getModel());
                        }
                    }
                    emitter.onSuccess(true);
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }
}
