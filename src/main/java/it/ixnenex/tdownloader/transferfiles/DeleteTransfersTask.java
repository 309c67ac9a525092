package it.ixnenex.tdownloader.transferfiles;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;
import it.ixnenex.tdownloader.download.DownloadManager;
import it.ixnenex.tdownloader.download.DownloadTask2;
import it.ixnenex.transfer.RequestManager;
import it.ixnenex.auth.service.CloudServiceRequest;

import java.util.List;

/**
 * Elimina dai repository di dettaglio i trasferimenti passati come lista di input 
 */
public class DeleteTransfersTask extends RxBackgroundLoader
{
    private DownloadManager downloadRepository;
    private RequestManager uploadRepository;
    
    public DeleteTransfersTask(DownloadManager downloadRepository, RequestManager uploadRepository)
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
                    // params[0] must be a List of TransferEntry. A missing or wrong argument
                    // throws inside the try and is emitted as an error.
                    List<TransferEntry> entries = (List<TransferEntry>) params[0];
                    for (TransferEntry entry: entries)
                    {
                        // Entries whose model is neither type are skipped without error.
                        if (entry.getModel() instanceof DownloadTask2)
                        {
                            downloadRepository.delete((DownloadTask2) entry.getModel());
                        }
                        else if (entry.getModel() instanceof CloudServiceRequest)
                        {
                            uploadRepository.delete((CloudServiceRequest) entry.getModel());
                        }
                    }
                    // The task emits true only after every delete has run. The first delete that
                    // throws stops the loop, and earlier deletions stay done.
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
