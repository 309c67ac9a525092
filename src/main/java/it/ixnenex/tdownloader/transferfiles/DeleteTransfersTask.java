/*
 * Removes a batch of transfer entries from two repositories when the Single is subscribed, and
 * emits true once every entry has been visited. Each entry's model picks its repository by runtime
 * type: a DownloadInfo goes to the download repository and a CloudServiceCredentials to the upload
 * repository. The first exception stops the loop and becomes the Single's error.
 */
package it.ixnenex.tdownloader.transferfiles;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.download.DownloadInfo;
import it.ixnenex.auth.service.CloudServiceCredentials;

import java.util.List;

/**
 * Elimina dai repository di dettaglio i trasferimenti passati come lista di input 
 */
public class DeleteTransfersTask extends RxBackgroundLoader
{
    private DownloadManager downloadRepository;
    private it.ixnenex.transfer.DownloadManager uploadRepository;
    
    public DeleteTransfersTask(DownloadManager downloadRepository, it.ixnenex.transfer.DownloadManager uploadRepository)
    {
        super();
        this.downloadRepository = downloadRepository;
        this.uploadRepository = uploadRepository;
    }
    
    /** {@inheritDoc} */
    
    @Override
    protected Single createSource(final Object... params)
    {
        return Single.create(new SingleOnSubscribe<Boolean>()
        {
            /** {@inheritDoc} */
            @Override
            public void subscribe(SingleEmitter emitter) throws Exception
            {
                try
                {
                    // params[0] must be a List of TransferEntry. A missing argument, a non-list
                    // value or a non-entry element throws inside the try, so the caller gets it
                    // through onError.
                    List<TransferEntry> entries = (List<TransferEntry>) params[0];
                    for (TransferEntry entry: entries)
                    {
                        // Models of any other type are skipped without error, so one entry of an
                        // unknown kind never fails the batch.
                        if (entry.getModel() instanceof DownloadInfo)
                        {
                            downloadRepository.removeItem((DownloadInfo) entry.getModel());
                        }
                        else if (entry.getModel() instanceof CloudServiceCredentials)
                        {
                            uploadRepository.removeItem((CloudServiceCredentials) entry.getModel());
                        }
                    }
                    // Removals done before a later one throws are not undone, and success is
                    // emitted only after the whole list has been walked.
                    emitter.onSuccess(true);
                }
                catch (Exception error)
                {
                    emitter.onError(error);
                }
            }
        });
    }
}
