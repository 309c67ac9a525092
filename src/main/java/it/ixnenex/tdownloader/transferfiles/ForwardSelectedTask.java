/*
 * Background task that takes a list of transfer entries and keeps those whose model state equals
 * 1005. It removes each kept model from the manager that handles its type, then emits the kept
 * entries. Entries in any other state are untouched and left out of the result.
 */
package it.ixnenex.tdownloader.transferfiles;

import io.reactivex.Single;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.download.DownloadInfo;
import it.ixnenex.download.M3u8DownloadTask;
import it.ixnenex.auth.service.CloudServiceCredentials;

import java.util.ArrayList;
import java.util.List;

public class ForwardSelectedTask extends RxBackgroundLoader {
    private DownloadManager itemStore;
    private final it.ixnenex.transfer.DownloadManager segmentStore;

    public ForwardSelectedTask(DownloadManager itemDownloadStore, it.ixnenex.transfer.DownloadManager segmentTransferStore) {
        this.itemStore = itemDownloadStore;
        this.segmentStore = segmentTransferStore;
    }

    @Override
    protected Single createSource(Object... args) {
        return Single.create(emitter -> {
            ArrayList<TransferEntry> responseEntries = new ArrayList<>();
            // args[0] must be a List of TransferEntry. A missing or wrong argument throws inside
            // the emitter body and surfaces as onError.
            List<TransferEntry> entries = (List<TransferEntry>) args[0];
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getModel().getState() == 1005) {
                    responseEntries.add(entries.get(i));
                    // DownloadInfo models go to the item store, while M3u8DownloadTask and
                    // CloudServiceCredentials go to the segment store. A model of any other type
                    // is still returned but is removed from neither store.
                    if(entries.get(i).getModel() instanceof DownloadInfo) {
                        itemStore.removeItem((DownloadInfo)entries.get(i).getModel());
                    } else if(entries.get(i).getModel() instanceof M3u8DownloadTask){
                        segmentStore.removeItem((M3u8DownloadTask)entries.get(i).getModel());
                    } else if(entries.get(i).getModel() instanceof CloudServiceCredentials){
                        segmentStore.removeItem((CloudServiceCredentials)entries.get(i).getModel());
                    }
                }
            }
            emitter.onSuccess(responseEntries);
        });
    }
}
